package com.intellij.vcs.github.ultimate.features

import com.intellij.openapi.components.service
import org.jetbrains.plugins.github.authentication.accounts.GHAccountManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.io.TempDir
import standin.github.GitHubServer
import standin.ide.Ide
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.readText

const val CI = ".github/workflows/ci.yml"

/** Runs the stand-in IDE in-process on a copy of the README's example workspace, against the replacement GitHub. */
abstract class IdeTestSupport {
  @TempDir
  lateinit var tmp: Path

  /**
   * Files.walk gives each folder before its contents, so folders exist before their files are
   * copied in; the root maps to [to] itself.
   */
  fun copy(from: Path, to: Path): Path {
    Files.walk(from).use { paths ->
      paths.forEach { Files.copy(it, to.resolve(from.relativize(it).toString()), StandardCopyOption.REPLACE_EXISTING) }
    }
    return to
  }

  fun workspace(): Path = copy(Path.of("example/workspace"), tmp.resolve("workspace"))

  /** Opens [workspace] (with a GitHub account when [token]), runs [block], and closes the project. */
  fun <T> ide(workspace: Path = workspace(), apiUrl: String = server.baseUrl, token: Boolean = true, block: (Ide) -> T): T {
    // Set before the IDE opens, so downloaded action files land under this test's own folder,
    // where the tests look for them.
    System.setProperty("idea.system.path", tmp.resolve("system").toString())
    System.setProperty("github.api.url", apiUrl)
    // The account manager is application-wide, so logging in or out on each run keeps one test's
    // account state out of the next.
    service<GHAccountManager>().run { if (token) login("token") else logout() }
    return Ide(workspace).use(block)
  }

  fun Ide.text(path: String = CI): String = Path.of(project.basePath, path).readText()

  /** The number of the problem at [position] in the output of `inspect`. */
  fun problem(inspection: String, position: String, message: String): Int =
    inspection.lines().first { it.matches(Regex("\\d+\\. $position .*$message.*")) }.substringBefore('.').toInt()

  /** The number of the completion item whose line starts with [text]. */
  fun item(completion: String, text: String): Int =
    completion.lines().first { it.substringAfter(". ").startsWith(text) }.substringBefore('.').toInt()

  companion object {
    lateinit var server: GitHubServer

    @BeforeAll
    @JvmStatic
    fun startServer() {
      // Port 0 lets the system pick a free port, which [server.baseUrl] carries.
      server = GitHubServer(Path.of("stubs/data"), 0).also { it.start() }
    }

    @AfterAll
    @JvmStatic
    fun stopServer() = server.stop()
  }
}
