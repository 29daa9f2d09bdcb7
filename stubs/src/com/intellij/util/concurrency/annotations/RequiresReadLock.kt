// Stand-in for the IntelliJ Platform's threading annotation.
package com.intellij.util.concurrency.annotations

annotation class RequiresReadLock
