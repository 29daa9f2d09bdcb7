// Stand-in for the GitHub plugin's REST request, its operation names and its executor.
package org.jetbrains.plugins.github.api

import java.net.URI
import java.net.http.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException

class GithubApiRequest<T>(val url: String, internal val reader: (HttpResponse<ByteArray>) -> T) {
  /**
   * Here withOperation and withOperationName ignore their argument and return the request
   * unchanged, while the plugin's request records the operation it is given.
   */
  fun withOperation(operation: GithubApiRequestOperation): GithubApiRequest<T> = this

  fun withOperationName(name: String): GithubApiRequest<T> = this
}

enum class GithubApiRequestOperation { RestGetRemoteWorkflowFile, RestGetRemoteActionsFile }

private val client = HttpClient.newHttpClient()

open class GithubApiRequestExecutor internal constructor(private val token: String?) {
  open fun <T> execute(request: GithubApiRequest<T>): T {
    val builder = HttpRequest.newBuilder(URI(request.url)).header("Accept", "application/vnd.github+json")
    if (token != null) builder.header("Authorization", "Bearer $token")
    val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
    val status = response.statusCode()
    if (status >= 400) throw GithubStatusCodeException("HTTP $status for ${request.url}", null, status)
    return request.reader(response)
  }

  class Factory {
    fun create(serverPath: GithubServerPath, token: String): GithubApiRequestExecutor = GithubApiRequestExecutor(token)

    fun create(): GithubApiRequestExecutor = GithubApiRequestExecutor(null)

    companion object {
      fun getInstance(): Factory = Factory()
    }
  }
}

suspend fun <T> GithubApiRequestExecutor.executeSuspend(request: GithubApiRequest<T>): T =
  runInterruptible(Dispatchers.IO) { execute(request) }
