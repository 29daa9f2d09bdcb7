/*
 * Drives the plugin end to end: each test opens a copy of the example workspace through ide, sends
 * text commands such as complete, choose, doc, inspect, fix, create and rename, and checks the
 * returned text or the workflow file afterwards. Item and problem numbers are looked up with item
 * and problem rather than written in. Problems are read again after each fix, because a fix can
 * renumber them. Tests that need other server data copy stubs/data, start their own server and
 * stop it in finally.
 */
package com.intellij.vcs.github.ultimate.features

import com.intellij.openapi.components.service
import com.intellij.vcs.github.ultimate.features.cache.state.GitHubActionsCache
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.github.GitHubServer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** One test a job of the plugin, through the stand-in IDE's commands on the example workspace. */
class JobsTest : IdeTestSupport() {
  @Test
  fun `uses completion lists local and remote action names and the refresh item`() = ide { ide ->
    val names = ide.run("complete $CI 25:15").lines().map { it.substringAfter(". ") }
    // Each completion line loses its "N. " numbering before the check, and the refresh entry is
    // matched together with its bold marker.
    assertTrue(names.containsAll(listOf("./.github/actions/hello", "actions/checkout", "actions/setup-node", "Refresh actions catalog  [bold]")), "$names")
    assertFalse("actions/toolkit" in names, "a repository without an action file is no action")
  }

  @Test
  fun `completion after the at sign lists the versions, all of them when there are many`() {
    // The copy gets 998 extra directories under actions/checkout, and with v3 and v4 that makes
    // 1000 versions, every one of which must be listed.
    val data = copy(Path.of("stubs/data"), tmp.resolve("data"))
    repeat(998) { Files.createDirectories(data.resolve("actions/checkout/w$it")) }
    val many = GitHubServer(data, 0).also { it.start() }
    try {
      val versions = ide(apiUrl = many.baseUrl) { it.run("complete $CI 16:32") }
      assertTrue("1. actions/checkout@v3\n2. actions/checkout@v4" in versions, versions)
      assertEquals(1000, versions.lines().count { "actions/checkout@" in it })
    }
    finally {
      many.stop()
    }
  }

  @Test
  fun `completion under with lists the inputs and puts the chosen one on a new deeper line`() = ide { ide ->
    val checkoutInputs = ide.run("complete $CI 18:11")
    // The inputs offered here must follow the referenced version's metadata, so sparse-checkout is
    // expected and lfs is not.
    assertTrue("sparse-checkout" in checkoutInputs && "lfs" !in checkoutInputs, "v4's inputs: $checkoutInputs")
    val inputs = ide.run("complete $CI 15:15")
    // The item text shows the default in square brackets, then the description in parentheses;
    // shout carries the strike-out marker and who-to-greet carries the bold one.
    assertTrue("greeting  ([Hello] The greeting to use)" in inputs, inputs)
    assertTrue(Regex("shout .*\\[struck out]").containsMatchIn(inputs), inputs)
    assertTrue("who-to-greet  (Who to greet)  [bold]" in inputs, inputs)
    ide.run("choose ${item(inputs, "who-to-greet")}")
    // Indices 14 and 15 are the step's with line and the chosen input, which goes on a new line
    // two spaces deeper.
    assertEquals(listOf("        with: ", "          who-to-greet: "), ide.text().lines().subList(14, 16))
  }

  @Test
  fun `the refresh item restores the typed text and rescans the catalog past the TTL`() = ide { ide ->
    val cache = ide.project.service<GitHubActionsCache>()
    val before = ide.text()
    val items = ide.run("complete $CI 19:24")
    // By now a scan time has been recorded, above 0, so a plain refresh within the TTL returns no
    // job.
    val scannedAt = cache.lastOrgScanAt
    assertTrue(scannedAt > 0 && cache.refreshCache() == null, "a second refresh within the TTL skips the remote scan")
    // Choosing the refresh item forces a scan past the TTL, yet the file text must end up
    // unchanged and the scan time must grow.
    ide.run("choose ${item(items, "Refresh actions catalog")}")
    ide.run("complete $CI 25:15")
    assertEquals(before, ide.text())
    assertTrue(cache.lastOrgScanAt > scannedAt, "the forced scan ran")
  }

  @Test
  fun `quick documentation of actions, inputs and context variables`() = ide { ide ->
    assertEquals("Greets someone and tells the time", ide.run("doc $CI 10:15"))
    assertEquals("The greeting to use", ide.run("doc $CI 12:12"))
    assertEquals("Checkout a Git repository at a particular version", ide.run("doc $CI 16:20"))
    assertEquals("The commit SHA that triggered the workflow.", ide.run("doc $CI 24:41"))
    assertTrue(ide.run("doc $CI 24:61").startsWith("The operating system of the runner"))
    assertEquals("no documentation", ide.run("doc $CI 24:16"))
  }

  @Test
  fun `missing required inputs are reported and added, into with or a new with block`() = ide { ide ->
    var problems = ide.run("inspect $CI")
    // First node-version goes into the existing with of the setup-node step, then who-to-greet
    // goes to the local step, which has no with yet.
    ide.run("fix ${problem(problems, "19:9", "node-version of action 'actions/setup-node@v4' missing")} 1")
    problems = ide.run("inspect $CI")
    ide.run("fix ${problem(problems, "13:9", "who-to-greet")} 1")
    problems = ide.run("inspect $CI")
    assertEquals("applied: Reload action", ide.run("fix ${problem(problems, "10:9", "who-to-greet")} 2"))
    val lines = ide.text().lines()
    // A new with block was made under the local step, and it holds the input with an empty value.
    assertEquals(listOf("      - uses: ./.github/actions/hello", "        with:", "          who-to-greet: ''"), lines.subList(12, 15))
    assertTrue(lines.subList(20, 25).contains("          node-version: ''"), "${lines.subList(20, 25)}")
  }

  @Test
  fun `undefined inputs are reported and removed`() = ide { ide ->
    val problems = ide.run("inspect $CI")
    assertFalse("'cache'" in problems || "'fetch-depth'" in problems || "'environment'" in problems, problems)
    ide.run("fix ${problem(problems, "22:11", "Parameter 'colour' is not defined")} 1")
    assertFalse("colour" in ide.text())
    assertEquals("applied: Reload action", ide.run("fix ${problem(ide.run("inspect $CI"), "10:9", "who-to-greet")} 2"))
  }

  @Test
  fun `inputs of actions whose files could not be read are not reported`() {
    val workspace = workspace()
    // Swapping greeting for colour gives the local action an undefined input, while the API URL
    // used below leaves the remote action files unread.
    workspace.resolve(CI).run { writeText(readText().replace("greeting: Hi", "colour: Hi")) }
    ide(workspace, apiUrl = "http://127.0.0.1:9") { ide ->
      val problems = ide.run("inspect $CI")
      // problem calls first, which throws when no line matches, so these bare calls assert that
      // both local problems are reported.
      problem(problems, "12:11", "Parameter 'colour' is not defined")
      problem(problems, "13:9", "who-to-greet")
      assertFalse("'cache'" in problems || "'fetch-depth'" in problems || "actions/setup-node" in problems, problems)
    }
  }

  @Test
  fun `the catalog is kept across restarts and downloaded files are used without GitHub`() {
    val workspace = workspace()
    // The first session downloads what it needs into tmp/system, the system path that ide sets.
    // The second session can then answer only from what the first one kept.
    ide(workspace) { it.run("doc $CI 31:10") }
    ide(workspace, apiUrl = "http://127.0.0.1:9") { ide ->
      assertTrue("actions/setup-node" in ide.run("complete $CI 25:15"))
      assertEquals("Environment to deploy to", ide.run("doc $CI 33:8"))
      assertEquals("Setup a Node.js environment", ide.run("doc $CI 19:20"))
    }
    assertTrue(Files.exists(tmp.resolve("system/github-actions/cache/octo/workflows/.github/workflows/main/build.yml")))
  }

  @Test
  fun `without a token the organization scan is skipped but referenced actions download`() = ide(token = false) { ide ->
    assertEquals("1. actions/checkout@v4", ide.run("complete $CI 16:32").lines().first(), "only the downloaded version")
    assertTrue("node-version" in ide.run("inspect $CI"))
  }

  @Test
  fun `no scan without a github folder`() {
    val workspace = Files.createDirectories(tmp.resolve("plain"))
    ide(workspace) { ide ->
      ide.run("create README.md")
      // With no .github folder, creating a file starts no scan, so the scan time stays 0.
      assertEquals(0L, ide.project.service<GitHubActionsCache>().lastOrgScanAt)
    }
  }

  @Test
  fun `local action files created, copied, renamed and deleted in the IDE reload their actions`() = ide { ide ->
    assertEquals("ok", ide.run("create action.yml"), "outside .github")
    ide.run("create .github/actions/new/")
    ide.run("create .github/actions/new/action.yml")
    ide.run("create .github/actions/copy/")
    ide.run("copy .github/actions/hello/action.yml .github/actions/copy")
    val names = ide.run("complete $CI 25:15")
    assertTrue("./.github/actions/new" in names && "./.github/actions/copy" in names, names)
    // After the rename, the action still offers who-to-greet, since action.yaml is one of its file
    // names; after the delete, nothing is offered.
    ide.run("rename .github/actions/hello/action.yml action.yaml")
    assertTrue("who-to-greet" in ide.run("complete $CI 15:15"))
    ide.run("delete .github/actions/hello/action.yaml")
    assertEquals("no completions", ide.run("complete $CI 15:15"))
  }
}
