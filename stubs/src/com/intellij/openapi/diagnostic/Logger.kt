// Stand-in for the IntelliJ Platform's logger: lines to standard error; debug lines only with -Didea.log.debug=true.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") == "true"

  fun debug(message: String?) = debug(message, null)
  fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) log("DEBUG", message, t) }
  fun info(message: String?) = log("INFO", message, null)
  /**
   * Logs only the message; the platform's info(Throwable) also logs the throwable.
   */
  fun info(t: Throwable) = log("INFO", t.message, null)
  fun info(message: String?, t: Throwable?) = log("INFO", message, t)
  fun warn(message: String?) = log("WARN", message, null)
  fun warn(message: String?, t: Throwable?) = log("WARN", message, t)
  fun warnWithDebug(message: String?, t: Throwable) {
    warn(message)
    debug(message, t)
  }

  private fun log(level: String, message: String?, t: Throwable?) {
    System.err.println("[$level] $name: $message" + (t?.let { ": $it" } ?: ""))
    if (t != null && isDebugEnabled) t.printStackTrace()
  }

  companion object {
    @JvmStatic fun getInstance(category: Class<*>) = Logger("#" + category.name)
    @JvmStatic fun getInstance(category: String) = Logger(category)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/**
 * The category is always #file here; the platform's fileLogger names the calling file's class.
 */
fun fileLogger(): Logger = Logger.getInstance("#file")

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}
