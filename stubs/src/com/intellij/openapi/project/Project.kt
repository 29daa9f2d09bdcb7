// Stand-in for the IntelliJ Platform's project and project manager: a project is one folder, opened with its
// services, closed with its state saved and its coroutine scope cancelled.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import standin.ide.Plugin
import java.nio.file.Path

class Project internal constructor(val basePath: String) {
  private val appScope = ApplicationManager.getApplication().coroutineScope
  val coroutineScope = CoroutineScope(appScope.coroutineContext + SupervisorJob(appScope.coroutineContext[Job]))
  internal val components = ComponentManager(this, coroutineScope)

  fun <T : Any> getService(serviceClass: Class<T>): T = components.getService(serviceClass)
  override fun toString() = "Project($basePath)"
}

class ProjectManager {
  private val projects = mutableListOf<Project>()
  val openProjects: Array<Project> get() = synchronized(projects) { projects.toTypedArray() }

  /** Opens the folder as a project and starts its preloaded services. */
  fun openProject(folder: Path): Project {
    val project = Project(folder.toAbsolutePath().normalize().toString())
    synchronized(projects) { projects.add(project) }
    Plugin.extensions("projectService").filter { it["preload"] == "true" }.forEach {
      project.getService(Class.forName(it["serviceInterface"] ?: it["serviceImplementation"]))
    }
    return project
  }

  /** Saves the state of the project's services and cancels its background work. */
  fun closeProject(project: Project) {
    project.components.saveAll()
    project.coroutineScope.cancel()
    synchronized(projects) { projects.remove(project) }
  }

  companion object {
    private val instance = ProjectManager()
    @JvmStatic fun getInstance(): ProjectManager = instance
  }
}
