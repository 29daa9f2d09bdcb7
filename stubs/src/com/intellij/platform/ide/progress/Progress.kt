// Stand-in for the IntelliJ Platform's modal progress: runs the block and waits for it.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Project and title are ignored; the platform shows the title in a modal progress dialog.
 */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
