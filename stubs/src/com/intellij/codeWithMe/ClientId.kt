// Stand-in for the IntelliJ Platform's client id (there is one, local client).
package com.intellij.codeWithMe

import kotlinx.coroutines.currentCoroutineContext
import kotlin.coroutines.CoroutineContext

object ClientId {
  val currentOrNull: ClientId? get() = null
  suspend fun coroutineContext(): CoroutineContext = currentCoroutineContext()
}
