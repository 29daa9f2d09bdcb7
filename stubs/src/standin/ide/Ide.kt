// The stand-in IDE program: opens a project folder with the plugin of META-INF/plugin.xml and runs typed commands
// on it, as a user would in the IDE (see README). Before each command it waits until the background work is done.
package standin.ide

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionSession
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.injection.MultiHostInjector
import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalVirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTargetProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.parentsOfType
import com.intellij.testFramework.LightVirtualFile
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.github.authentication.accounts.GHAccountManager
import java.nio.file.Path

class Ide(projectDir: Path) : AutoCloseable {
  val project = ProjectManager.getInstance().openProject(projectDir)
  private val app = ApplicationManager.getApplication()
  private var completion: Triple<PsiFile, Int, List<Pair<LookupElement, String>>>? = null
  private var problems: Pair<PsiFile, List<ProblemDescriptor>>? = null

  /** Runs one command line and returns what it prints. */
  fun run(line: String): String {
    val args = line.trim().split(Regex("\\s+"))
    app.waitForIdle()
    return try {
      when (args[0]) {
        "complete" -> complete(psi(args[1]), args[2])
        "choose" -> choose(args[1].toInt())
        "doc" -> doc(psi(args[1]), args[2])
        "inspect" -> inspect(psi(args[1]))
        "fix" -> fix(args[1].toInt(), args[2].toInt())
        "create" -> app.runWriteAction {
          val parent = file(args[1].trimEnd('/').substringBeforeLast('/', ""))
          val name = args[1].trimEnd('/').substringAfterLast('/')
          if (args[1].endsWith("/")) parent.createChildDirectory(this, name) else parent.createChildData(this, name)
          "ok"
        }
        "delete" -> app.runWriteAction { file(args[1]).delete(this); "ok" }
        "rename" -> app.runWriteAction { file(args[1]).rename(this, args[2]); "ok" }
        "move" -> app.runWriteAction { file(args[1]).move(this, file(args[2])); "ok" }
        "copy" -> app.runWriteAction { file(args[1]).let { it.copy(this, file(args[2]), it.name) }; "ok" }
        "login" -> service<GHAccountManager>().login(args[1]).let { "logged in" }
        "logout" -> service<GHAccountManager>().logout().let { "logged out" }
        else -> "unknown command: ${args[0]}"
      }
    }
    catch (e: Exception) {
      "error: $e"
    }
  }

  override fun close() {
    app.waitForIdle()
    ProjectManager.getInstance().closeProject(project)
  }

  private fun file(path: String): LocalVirtualFile =
    VirtualFileManager.getInstance().findFile(Path.of(project.basePath, path)) ?: throw IllegalArgumentException("no such file: $path")

  /** The file, opened in the editor (the daemon analyses it) once the background work is done. */
  private fun psi(path: String): PsiFile {
    val file = file(path)
    DaemonCodeAnalyzer.getInstance(project).open(file)
    app.waitForIdle()
    return PsiManager.getInstance(project).findFile(file) ?: throw IllegalArgumentException("not a YAML file: $path")
  }

  private fun offset(file: PsiFile, position: String): Int {
    val (line, column) = position.split(':').map { it.toInt() }
    val lines = file.text.split('\n')
    require(line in 1..lines.size && column in 1..lines[line - 1].length + 1) { "no position $position" }
    return lines.take(line - 1).sumOf { it.length + 1 } + column - 1
  }

  private fun position(file: PsiFile, offset: Int): String {
    val before = file.text.substring(0, offset)
    return "${before.count { it == '\n' } + 1}:${offset - before.lastIndexOf('\n')}"
  }

  private fun complete(file: PsiFile, position: String): String {
    val offset = offset(file, position)
    val items = app.runReadAction {
      val text = file.text.substring(0, offset) + DUMMY_IDENTIFIER + file.text.substring(offset)
      val copy = PsiManager.createFile(project, LightVirtualFile(file.name, file.language, text))!!
      val leaf = copy.findElementAt(offset) ?: return@runReadAction emptyList()
      val session = CompletionSession()
      val result = CompletionResultSet(PrefixMatcher(text.substring(leaf.startOffset, offset)), session)
      // Only the contributors declared in plugin.xml run, in file order, and their language
      // attribute is ignored, so each one is asked about every file; the IDE filters contributors
      // by language and also runs its own and other plugins' contributors.
      for (contributor in Plugin.instances("completion.contributor", "implementationClass", CompletionContributor::class.java)) {
        if (!session.isStopped) contributor.fillCompletionVariants(CompletionParameters(leaf), result)
      }
      // Items are ordered only by priority, highest first, then by lookup string; the IDE orders
      // them with its relevance weighers instead.
      session.items.sortedWith(compareBy({ -it.first.priority }, { it.first.lookupString }))
    }
    completion = Triple(file, offset, items)
    if (items.isEmpty()) return "no completions"
    return items.withIndex().joinToString("\n") { (i, item) ->
      val p = item.first.presentation
      "${i + 1}. ${p.presentableText}" + (p.typeText?.trim()?.replace(Regex("\\s+"), " ")?.takeIf { it.isNotEmpty() }?.let { "  ($it)" } ?: "") +
      (if (p.isBold) "  [bold]" else "") + (if (p.isStrikeout) "  [struck out]" else "")
    }
  }

  private fun choose(n: Int): String {
    val (file, offset, items) = completion ?: return "complete first"
    val (item, prefix) = items.getOrNull(n - 1) ?: return "no item $n"
    val document = file.document
    val start = offset - prefix.length
    return app.runWriteAction {
      document.replaceString(start, offset, item.lookupString)
      val length = document.textLength
      val editor = Editor(document)
      editor.caretModel.moveToOffset(start + item.lookupString.length)
      item.handleInsert(InsertionContext(editor, file, start, start + item.lookupString.length))
      // The document is written to disk at once, unlike the IDE, which saves changed documents
      // later.
      FileDocumentManager.saveDocument(file.virtualFile)
      completion = null
      val end = start + item.lookupString.length + document.textLength - length
      val text = document.text
      text.substring(text.lastIndexOf('\n', start - 1) + 1, text.indexOf('\n', end).let { if (it < 0) text.length else it })
    }
  }

  private fun doc(file: PsiFile, position: String): String {
    val offset = offset(file, position)
    val result = app.runReadAction {
      val (target, at) = injected(file, offset) ?: (file to offset)
      Plugin.instances("platform.backend.documentation.targetProvider", "implementation", DocumentationTargetProvider::class.java)
        .firstNotNullOfOrNull { it.documentationTargets(target, at).firstOrNull() }?.computeDocumentation()
    }
    val html = when (result) {
      is DocumentationResult.Documentation -> result.html
      is DocumentationResult.Async -> runBlocking { result.supplier() }?.html
      null -> null
    }
    return html ?: "no documentation"
  }

  /** The injected fragment that covers [offset], as a file of its language, and the offset in it. */
  private fun injected(file: PsiFile, offset: Int): Pair<PsiFile, Int>? {
    val leaf = file.findElementAt(offset) ?: return null
    for (host in leaf.parentsOfType<PsiElement>()) {
      for (injector in Plugin.instances("multiHostInjector", "implementation", MultiHostInjector::class.java)) {
        if (injector.elementsToInjectIn().none { it.isInstance(host) }) continue
        val registrar = MultiHostRegistrar()
        injector.getLanguagesToInject(registrar, host)
        for (place in registrar.places) {
          val range = place.rangeInsideHost.shiftRight(host.startOffset)
          if (!range.contains(offset)) continue
          // Only the one place that covers the offset becomes the fragment; the IDE joins all
          // places registered within one injection into a single injected file.
          val fragment = LightVirtualFile(file.name, place.language, range.substring(file.text))
          return PsiManager.createFile(project, fragment)!! to offset - range.startOffset
        }
      }
    }
    return null
  }

  private fun inspect(file: PsiFile): String {
    val found = app.runReadAction { ProblemsHolder.inspect(file) }
    problems = file to found
    if (found.isEmpty()) return "no problems"
    return found.withIndex().joinToString("\n") { (i, problem) ->
      "${i + 1}. ${position(file, problem.psiElement.startOffset)} ${problem.descriptionTemplate}" +
      problem.fixes.withIndex().joinToString("") { (j, fix) -> "\n   ${j + 1}) ${fix.getName()}" }
    }
  }

  private fun fix(p: Int, f: Int): String {
    val (file, found) = problems ?: return "inspect first"
    val problem = found.getOrNull(p - 1) ?: return "no problem $p"
    val fix = problem.fixes.getOrNull(f - 1) ?: return "no fix $f"
    if (fix.startInWriteAction()) app.runWriteAction { fix.applyFix(project, problem) } else fix.applyFix(project, problem)
    // As in choose, the file is saved at once, unlike the IDE.
    app.runWriteAction { FileDocumentManager.saveDocument(file.virtualFile) }
    problems = null
    return "applied: ${fix.getName()}"
  }

  private companion object {
    const val DUMMY_IDENTIFIER = "IntellijIdeaRulezzz "
  }
}
