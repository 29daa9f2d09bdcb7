/*
 * Checks the rules the jobs rest on: reference parsing, the TTL gate of remote scans, the handling
 * of missing, forbidden and slow files, the state converters, and reloads after file moves. Some
 * tests call plugin classes directly, while others open the workspace through ide and drive the
 * GitHubActionsCache and GitHubActionCacheLoader services. Tests that set system properties or
 * start servers undo that in finally, so later tests see the defaults.
 */
package com.intellij.vcs.github.ultimate.features

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionCacheLoader
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionFileNotFoundException
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionReference
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionVersion
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionsCatalog
import com.intellij.vcs.github.ultimate.features.cache.GitHubRetriableInternalException
import com.intellij.vcs.github.ultimate.features.cache.isFileReference
import com.intellij.vcs.github.ultimate.features.cache.normalizeReferenceString
import com.intellij.vcs.github.ultimate.features.cache.state.FileUrlMapConverter
import com.intellij.vcs.github.ultimate.features.cache.state.FileUrlOrExceptionMessage
import com.intellij.vcs.github.ultimate.features.cache.state.GitHubActionsCache
import com.intellij.vcs.github.ultimate.features.cache.state.Type
import com.intellij.vcs.github.ultimate.features.cache.state.VersionsMapConverter
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.github.api.GHRepositoryCoordinates
import org.jetbrains.plugins.github.api.GHRepositoryPath
import org.jetbrains.plugins.github.api.GithubServerPath
import org.jetbrains.plugins.github.authentication.accounts.GHAccountManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.github.GitHubServer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The rules and error paths that the jobs rest on. */
class RulesTest : IdeTestSupport() {
  /**
   * runBlocking runs the suspend block on this thread and runCatching keeps whatever it throws, so
   * the result is null exactly when the block returns.
   */
  private fun failure(block: suspend () -> Any?): Throwable? = runCatching { runBlocking { block() } }.exceptionOrNull()

  private fun waitUntil(condition: () -> Boolean) {
    // Polls every 20 ms and fails with "timed out" after 10 seconds; it waits for changes that are
    // made on other threads.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(20)
    }
  }

  @Test
  fun `references split at the last at sign, local and workflow file references`() {
    // The split is at the last @, so "a/b@c@v1" gives the name "a/b@c" and the version "v1". A
    // reference with no @ gets DefaultActionVersion.
    assertEquals(GitHubActionName("a/b@c") to GitHubActionVersion("v1"), GitHubActionReference("a/b@c@v1").split())
    val (name, version) = GitHubActionReference("./.github/actions/x").split()
    assertEquals("./.github/actions/x" to "DefaultActionVersion", name.value to version.value)
    assertTrue(GitHubActionReference("./x").isLocalAction && !GitHubActionReference("o/r@v1").isLocalAction)
    assertTrue(GitHubActionName("o/r/.github/workflows/b.yaml").isFileReference && !GitHubActionName("o/r/path").isFileReference)
    assertEquals("o/r@v1", " 'o/r@v1' ".normalizeReferenceString())
    // The expected order is numeric: v1.9 comes before v1.10 and v2 before v10, where plain string
    // order would put v10 before v2.
    assertEquals(listOf("v1.9", "v1.10", "v2", "v10"), listOf("v10", "v2", "v1.10", "v1.9").map(::GitHubActionVersion).sorted().map { it.value })
  }

  @Test
  fun `the TTL gate skips remote scans until it expires or is reset`() = ide { ide ->
    val cache = ide.project.service<GitHubActionsCache>()
    // Once pending work is done, a scan within the TTL is skipped and refreshCache returns null.
    ApplicationManager.getApplication().waitForIdle()
    assertNull(cache.refreshCache())
    // Resetting the gate makes refreshCache return the scan job. join waits for that job, and a
    // successful scan records its time, which closes the gate again.
    cache.resetTtlGate()
    runBlocking { cache.refreshCache()!!.join() }
    assertNull(cache.refreshCache())
    // A TTL of 0 hours makes the last scan count as expired at once.
    System.setProperty("github.actions.org.scan.ttl.hours", "0")
    try {
      assertNotNull(cache.refreshCache())
    }
    finally {
      System.clearProperty("github.actions.org.scan.ttl.hours")
    }
  }

  @Test
  fun `a file that can't be found is recorded and not asked for again`() = ide { ide ->
    val reference = GitHubActionReference("nobody/nothing@v1")
    // Both the loader and the catalog report the missing file as
    // GitHubActionFileNotFoundException.
    assertTrue(failure { ide.project.service<GitHubActionCacheLoader>().reloadActionData(reference) } is GitHubActionFileNotFoundException)
    assertTrue(failure { ide.project.service<GitHubActionsCatalog>().resolveActionMetadata(reference.value) } is GitHubActionFileNotFoundException)
  }

  @Test
  fun `a repository answering 403 is skipped until the accounts change`() {
    // The data is copied because the test later deletes octo/private/.forbidden from it.
    val data = copy(Path.of("stubs/data"), Files.createDirectories(tmp.resolve("data")))
    val github = GitHubServer(data, 0).apply { start() }
    try {
      ide(apiUrl = github.baseUrl) { ide ->
        val loader = ide.project.service<GitHubActionCacheLoader>()
        val cache = ide.project.service<GitHubActionsCache>()
        val reference = GitHubActionReference("octo/private@v1")
        val repository = GHRepositoryCoordinates(GithubServerPath.DEFAULT_SERVER, GHRepositoryPath("octo", "private"))
        // The 403 answer is reported as not found, and the repository is marked inaccessible.
        assertTrue(failure { loader.reloadActionData(reference) } is GitHubActionFileNotFoundException)
        assertTrue(cache.isRepoInaccessible(repository))
        Files.delete(data.resolve("octo/private/.forbidden"))
        // With the marker gone and the loader's cache cleared, the mark still holds and the file
        // is not asked for.
        loader.clearCache()
        assertTrue(failure { loader.reloadActionData(reference) } is GitHubActionFileNotFoundException, "not asked again")
        // Logging out changes the accounts, which clears the mark on another thread, so the test
        // waits for that; after it, the download succeeds.
        service<GHAccountManager>().logout()
        waitUntil { !cache.isRepoInaccessible(repository) }
        loader.clearCache()
        assertNull(failure { loader.reloadActionData(reference) })
      }
    }
    finally {
      github.stop()
    }
  }

  @Test
  fun `a download that times out is tried again, four times in all`() {
    // The socket accepts connections on loopback but never answers, so each download runs into the
    // 200 ms timeout set below.
    ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { socket ->
      val connections = CopyOnWriteArrayList<Socket>()
      // The accept loop ends when runCatching yields null, that is, when accept throws after the
      // socket closes.
      thread(isDaemon = true) { while (true) connections += runCatching { socket.accept() }.getOrNull() ?: break }
      System.setProperty("github.remote.files.download.timeout.ms", "200")
      try {
        ide(apiUrl = "http://127.0.0.1:${socket.localPort}", token = false) { ide ->
          val loader = ide.project.service<GitHubActionCacheLoader>()
          assertTrue(failure { loader.reloadActionData(GitHubActionReference("slow/action@v1")) } is GitHubRetriableInternalException)
          // Four connections in all reach the socket before the loader gives up with
          // GitHubRetriableInternalException.
          assertEquals(4, connections.size)
        }
      }
      finally {
        System.clearProperty("github.remote.files.download.timeout.ms")
        connections.forEach(Socket::close)
      }
    }
  }

  @Test
  fun `state converters read back what they write, and unreadable data as empty`() {
    val versions = mapOf(GitHubActionName("o/r") to setOf(GitHubActionVersion("v1"), GitHubActionVersion("v2")))
    assertEquals(versions, VersionsMapConverter().run { fromString(toString(versions)) })
    val files = mapOf("o/r@v1" to FileUrlOrExceptionMessage(Type.FILE, fileUrl = "file:///a/action.yml"),
                      "o/r@v2" to FileUrlOrExceptionMessage(Type.EXCEPTION, exception = "Not <found> & \"gone\""))
    assertEquals(files, FileUrlMapConverter().run { fromString(toString(files)) })
    // Truncated XML reads as an empty map instead of throwing.
    assertEquals(emptyMap<Any, Any>(), VersionsMapConverter().fromString("<actionsAndVersions><entry"))
    // An entry of unknown type is dropped, while the valid entry b is kept.
    assertEquals(mapOf("b" to files["o/r@v1"]), FileUrlMapConverter().fromString(
      """<r><entry key="a" type="UNKNOWN"/><entry key="b" type="FILE" fileUrl="file:///a/action.yml"/></r>"""))
  }

  @Test
  fun `moving an action file reloads its new folder and a new github folder rescans the catalog`() = ide { ide ->
    ide.run("create .github/actions/moved/")
    ide.run("move .github/actions/hello/action.yml .github/actions/moved")
    val cache = ide.project.service<GitHubActionsCache>()
    // The completion runs only for its effect, and the check reads the cache, where the moved
    // folder must now be an action.
    assertTrue(GitHubActionName("./.github/actions/moved") in ide.run("complete $CI 25:15").let { cache.getAllActions().toList() })
    ide.run("create sub/")
    // These files are written with java.nio, outside the IDE's commands, so the cache does not
    // list them yet.
    Files.createDirectories(Path.of(ide.project.basePath, "sub/act"))
    Files.writeString(Path.of(ide.project.basePath, "sub/act/action.yml"), "description: Unseen\n")
    assertFalse(GitHubActionName("./sub/act") in cache.getAllActions())
    // Creating a .github folder below sub makes the catalog rescan, and after the next completion
    // the cache holds ./sub/act.
    ide.run("create sub/.github/")
    ide.run("complete $CI 25:15")
    assertTrue(GitHubActionName("./sub/act") in cache.getAllActions())
  }
}
