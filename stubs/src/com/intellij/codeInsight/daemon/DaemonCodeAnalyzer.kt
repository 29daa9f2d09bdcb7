// Stand-in for the IntelliJ Platform's daemon: it runs the inspections on the project's open files in the
// background, again on each restart().
package com.intellij.codeInsight.daemon

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import kotlinx.coroutines.launch

class DaemonCodeAnalyzer(private val project: Project) {
  private val openFiles = LinkedHashSet<VirtualFile>()

  fun restart() {
    val files = synchronized(openFiles) { openFiles.toList() }
    project.coroutineScope.launch {
      // Only files that are still valid are inspected, and the problems found are dropped, unlike
      // the platform's daemon, which shows them as highlighting.
      readAction { files.filter { it.isValid }.forEach { file -> file.findPsiFile(project)?.let(ProblemsHolder::inspect) } }
    }
  }

  /** Opens the file in the editor (as the IDE does for the file that a command names): analysed from now on. */
  fun open(file: VirtualFile) {
    if (synchronized(openFiles) { openFiles.add(file) }) restart()
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): DaemonCodeAnalyzer = project.getService(DaemonCodeAnalyzer::class.java)
  }
}
