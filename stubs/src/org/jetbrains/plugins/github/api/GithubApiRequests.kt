// Stand-in for the GitHub plugin's catalogue of REST requests.
package org.jetbrains.plugins.github.api

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URLEncoder
import org.jetbrains.plugins.github.api.data.*
import org.jetbrains.plugins.github.api.data.request.GithubRequestPagination
import org.jetbrains.plugins.github.api.util.GithubApiPagesLoader

object GithubApiRequests {
  private val mapper = ObjectMapper()
  private val nextLink = Regex("<([^>]*)>; rel=\"next\"")

  fun getBytes(url: String): GithubApiRequest<ByteArray> = GithubApiRequest(url) { it.body() }

  object Repos {
    object Content {
      fun get(server: GithubServerPath, username: String, repository: String, path: String, ref: String?): GithubApiRequest<GithubContent> =
        GithubApiRequest(url(server, "repos/$username/$repository/contents/$path", ref)) { content(mapper.readTree(it.body())) }

      fun list(serverPath: GithubServerPath, username: String, repository: String, path: String, ref: String?,
               pagination: GithubRequestPagination?): GithubApiRequest<GithubResponsePage<GithubContent>> =
        page(url(serverPath, "repos/$username/$repository/contents/$path", ref, pagination), ::content)
    }

    object Tags {
      fun pages(server: GithubServerPath, owner: String, repository: String): GithubApiPagesLoader.Request<GithubTag> =
        pages(url(server, "repos/$owner/$repository/tags"), null) { GithubTag(it.text("name")) }
    }
  }

  object Organisations {
    object Repos {
      fun pages(server: GithubServerPath, organisation: String, pagination: GithubRequestPagination?): GithubApiPagesLoader.Request<GithubRepo> =
        pages(url(server, "orgs/$organisation/repos", null, pagination), pagination) {
          // Only these four fields of each repository are read here, while the plugin's GithubRepo
          // carries many more fields of the response.
          GithubRepo(it.text("name"), it.text("full_name"), it.text("html_url"), it.path("owner").text("login"))
        }
    }
  }

  private fun url(server: GithubServerPath, path: String, ref: String? = null, p: GithubRequestPagination? = null): String {
    val query = listOfNotNull(ref?.let { "ref=" + URLEncoder.encode(it, Charsets.UTF_8) },
      p?.pageNumber?.takeIf { it > 0 }?.let { "page=$it" }, p?.pageSize?.takeIf { it > 0 }?.let { "per_page=$it" })
    return "${server.toApiUrl()}/$path" + query.joinToString("&", "?").removeSuffix("?")
  }

  private fun JsonNode.text(name: String) = path(name).asText()

  private fun content(n: JsonNode) =
    GithubContent(n.text("name"), n.text("path"), n.text("type"), n.text("url"), n.get("download_url")?.takeUnless { it.isNull }?.asText())

  private fun <T> page(url: String, item: (JsonNode) -> T) = GithubApiRequest(url) { response ->
    val next = response.headers().allValues("Link").firstNotNullOfOrNull { nextLink.find(it)?.groupValues?.get(1) }
    GithubResponsePage(mapper.readTree(response.body()).map(item), next)
  }

  private fun <T> pages(url: String, pagination: GithubRequestPagination?, item: (JsonNode) -> T) =
    GithubApiPagesLoader.Request(page(url, item), { page(it, item) }, pagination?.pagesLimit ?: 0)
}
