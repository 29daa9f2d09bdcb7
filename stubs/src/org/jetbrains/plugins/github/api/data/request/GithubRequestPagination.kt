// Stand-in for the GitHub plugin's paging parameters of REST list requests.
package org.jetbrains.plugins.github.api.data.request

class GithubRequestPagination(val pageNumber: Int = 0, val pageSize: Int = 0, val pagesLimit: Int = 0, val since: String? = null) {
  companion object {
    val DEFAULT = GithubRequestPagination()
  }
}
