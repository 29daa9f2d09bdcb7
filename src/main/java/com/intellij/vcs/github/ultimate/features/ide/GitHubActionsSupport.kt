package com.intellij.vcs.github.ultimate.features.ide

import com.intellij.openapi.util.registry.Registry

/**
 * Whether the GitHub Actions support is on (registry key `github.actions.support.enabled`).
 */
fun githubActionsSupportEnabled(): Boolean = Registry.`is`("github.actions.support.enabled", true)
