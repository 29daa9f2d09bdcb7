// Stand-in for the GitHub plugin's REST data: repositories, contents, tags and list pages.
package org.jetbrains.plugins.github.api.data

class GithubRepo(val name: String, val fullName: String, val htmlUrl: String, val userName: String)

data class GithubContent(val name: String, val path: String, val type: String, val url: String, val downloadUrl: String?)

class GithubTag(val name: String)

class GithubResponsePage<T>(val items: List<T>, val nextLink: String?)
