// Stand-in for the IntelliJ Platform's project structure: the project folder is its one content root.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.file.Path

class ProjectRootManager(private val project: Project) {
  /**
   * The platform collects every module's content roots; here the array is empty if the project
   * folder is not found.
   */
  val contentRoots: Array<VirtualFile>
    get() = listOfNotNull(VirtualFileManager.getInstance().findFile(Path.of(project.basePath))).toTypedArray()
  val contentRootUrls: List<String> get() = listOf(VfsUtil.pathToUrl(project.basePath))

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectRootManager = project.getService(ProjectRootManager::class.java)
  }
}

class ProjectFileIndex(private val project: Project) {
  fun getContentRootForFile(file: VirtualFile): VirtualFile? =
    ProjectRootManager.getInstance(project).contentRoots.firstOrNull { VfsUtil.getRelativePath(file, it) != null }

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
  }
}
