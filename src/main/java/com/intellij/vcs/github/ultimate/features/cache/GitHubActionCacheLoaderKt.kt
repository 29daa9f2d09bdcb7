package com.intellij.vcs.github.ultimate.features.cache

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer

/**
 * Runs the analysis of the open files again, so that they see the reloaded action data.
 */
internal fun GitHubActionCacheLoader.refreshOpenFiles() = DaemonCodeAnalyzer.getInstance(project).restart()
