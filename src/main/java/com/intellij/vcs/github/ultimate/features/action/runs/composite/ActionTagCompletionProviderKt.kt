/*
 * Declares a module-internal logger named after ActionTagCompletionProvider.
 */
package com.intellij.vcs.github.ultimate.features.action.runs.composite

import com.intellij.openapi.diagnostic.Logger

internal val LOG: Logger = Logger.getInstance(ActionTagCompletionProvider::class.java)
