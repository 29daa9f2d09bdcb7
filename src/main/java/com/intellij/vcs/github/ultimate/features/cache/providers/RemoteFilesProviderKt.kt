/*
 * Holds a package-wide logger and a download timeout read from the registry.
 */
@file:JvmName("RemoteFilesProviderKt")

package com.intellij.vcs.github.ultimate.features.cache.providers

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.registry.Registry

internal val LOG = logger<GitHubRemoteFilesProviderImpl>()
/**
 * Re-read on each access, never cached.
 */
internal val DOWNLOAD_TIMEOUT: Long get() = Registry.intValue("github.remote.files.download.timeout.ms").toLong()
