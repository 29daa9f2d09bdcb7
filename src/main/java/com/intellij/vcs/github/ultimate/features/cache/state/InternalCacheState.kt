package com.intellij.vcs.github.ultimate.features.cache.state

import com.intellij.util.xmlb.annotations.OptionTag
import com.intellij.util.xmlb.annotations.XMap
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionVersion

/**
 * What's saved in IDE caches. Should be serializable.
 */
class InternalCacheState(
  @field:XMap
  @field:OptionTag(converter = VersionsMapConverter::class)
  val actionsAndVersions: Map<GitHubActionName, Set<GitHubActionVersion>> = mapOf(),
  @field:XMap
  @field:OptionTag(converter = FileUrlMapConverter::class)
  val referenceAndResult: Map<String, FileUrlOrExceptionMessage> = mapOf(),
  // time of the last organization-wide scan
  var lastOrgScanAt: Long = 0L,
)
