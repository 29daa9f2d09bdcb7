// Stand-in for the GitHub plugin's server and repository paths.
package org.jetbrains.plugins.github.api

data class GithubServerPath(val host: String) {
  fun toUrl(): String = "https://$host"

  /**
   * Only this stub reads the github.api.url property.
   */
  internal fun toApiUrl(): String =
    System.getProperty("github.api.url")?.trimEnd('/') ?: if (host == "github.com") "https://api.github.com" else "https://$host/api/v3"

  override fun toString(): String = host

  companion object {
    val DEFAULT_SERVER = GithubServerPath("github.com")
  }
}

data class GHRepositoryPath(val owner: String, val repository: String) {
  override fun toString(): String = "$owner/$repository"
}

data class GHRepositoryCoordinates(val serverPath: GithubServerPath, val repositoryPath: GHRepositoryPath)
