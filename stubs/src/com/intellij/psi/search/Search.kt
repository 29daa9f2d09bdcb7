// Stand-in for the IntelliJ Platform's search scopes and file name index (a walk of the content roots).
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor

abstract class GlobalSearchScope(val project: Project?) {
  abstract fun contains(file: VirtualFile): Boolean

  companion object {
    @JvmStatic fun projectScope(project: Project): GlobalSearchScope =
      GlobalSearchScopes.directoriesScope(project, true, *ProjectRootManager.getInstance(project).contentRoots)
  }
}

object GlobalSearchScopes {
  @JvmStatic
  fun directoriesScope(project: Project, withSubdirectories: Boolean, vararg directories: VirtualFile): GlobalSearchScope =
    object : GlobalSearchScope(project) {
      override fun contains(file: VirtualFile) = directories.any {
        VfsUtil.getRelativePath(file, it)?.let { path -> path.isNotEmpty() && (withSubdirectories || '/' !in path) } == true
      }
    }
}

object FilenameIndex {
  /** Runs the processor on the files (and, with [includeDirectories], folders) of this name in the scope, until it returns false. */
  @JvmStatic
  fun processFilesByName(name: String, includeDirectories: Boolean, scope: GlobalSearchScope, processor: Processor<in VirtualFile>): Boolean =
    process(scope, processor) { it.name == name && (includeDirectories || !it.isDirectory) }

  /**
   * idFilter is ignored here, unlike the platform index, which uses it to narrow the files.
   */
  @JvmStatic
  fun processFilesByNames(names: Set<String>, caseSensitively: Boolean, scope: GlobalSearchScope, idFilter: Any?,
                          processor: Processor<in VirtualFile>): Boolean =
    process(scope, processor) { file -> !file.isDirectory && names.any { it.equals(file.name, ignoreCase = !caseSensitively) } }

  private fun process(scope: GlobalSearchScope, processor: Processor<in VirtualFile>, accept: (VirtualFile) -> Boolean): Boolean {
    fun walk(file: VirtualFile): Boolean {
      if (accept(file) && scope.contains(file) && !processor.process(file)) return false
      // Only folders named .git are skipped; excluded folders are walked, which the platform index
      // leaves out.
      return file.children.filter { it.name != ".git" }.all(::walk)
    }
    return ProjectRootManager.getInstance(scope.project!!).contentRoots.all(::walk)
  }
}
