// Stand-in for the IntelliJ Platform's application: application services, the one read-write lock, unit-test mode,
// the system folder, and read/write actions.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ThreadContextElement
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.coroutines.CoroutineContext

class Application {
  val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test") == "true"
  internal val lock = ReentrantReadWriteLock()
  /** Counts the background coroutines running right now, on any thread (the host waits for it to stay at 0). */
  val busy = BusyTracker()
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + busy)
  private val components = ComponentManager(null, coroutineScope)

  fun <T : Any> getService(serviceClass: Class<T>): T = components.getService(serviceClass)

  fun <T> runReadAction(action: () -> T): T = lock.read(action)
  fun <T> runWriteAction(action: () -> T): T = lock.write(action)

  /** Waits until no background coroutine has run for [quietMs], at most [timeoutMs]. */
  fun waitForIdle(quietMs: Long = 150, timeoutMs: Long = 60_000) {
    val deadline = System.currentTimeMillis() + timeoutMs
    var quietSince = System.currentTimeMillis()
    while (System.currentTimeMillis() < deadline) {
      if (busy.running.get() > 0) quietSince = System.currentTimeMillis()
      else if (System.currentTimeMillis() - quietSince >= quietMs) return
      Thread.sleep(10)
    }
  }

  class BusyTracker : ThreadContextElement<Unit> {
    val running = AtomicInteger()
    override val key: CoroutineContext.Key<*> get() = Key
    override fun updateThreadContext(context: CoroutineContext) { running.incrementAndGet() }
    override fun restoreThreadContext(context: CoroutineContext, oldState: Unit) { running.decrementAndGet() }
    companion object Key : CoroutineContext.Key<BusyTracker>
  }
}

object ApplicationManager {
  private val application = Application()
  @JvmStatic fun getApplication(): Application = application
}

object PathManager {
  @JvmStatic fun getSystemPath(): String =
    Paths.get(System.getProperty("idea.system.path") ?: (System.getProperty("java.io.tmpdir") + "/standin-ide/system"))
      .toAbsolutePath().toString()
}

suspend fun <T> readAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(action)

/**
 * The project is ignored and nothing waits for indexing, unlike the platform's smartReadAction,
 * which runs the action only in smart mode.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T =
  ApplicationManager.getApplication().runReadAction(action)

/**
 * Runs on the calling thread under the write lock, unlike the platform, which runs the write
 * action on the event dispatch thread.
 */
suspend fun <T> edtWriteAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(action)
