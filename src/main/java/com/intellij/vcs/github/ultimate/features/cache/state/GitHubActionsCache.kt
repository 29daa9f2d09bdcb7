package com.intellij.vcs.github.ultimate.features.cache.state

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.registry.Registry
import java.util.concurrent.TimeUnit

internal val LOG = logger<GitHubActionsCache>()

private const val ORG_SCAN_TTL_REGISTRY_KEY = "github.actions.org.scan.ttl.hours"
private const val DEFAULT_ORG_SCAN_TTL_HOURS = 168

/**
 * Time-to-live of an organization scan in milliseconds, taken from the registry (never negative).
 */
internal fun orgScanTtlMs(): Long {
  val hours = Registry.intValue(ORG_SCAN_TTL_REGISTRY_KEY, DEFAULT_ORG_SCAN_TTL_HOURS).coerceAtLeast(0)
  return TimeUnit.HOURS.toMillis(hours.toLong())
}
