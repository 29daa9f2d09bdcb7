// Stand-in for the GitHub plugin's loader of paged REST lists.
package org.jetbrains.plugins.github.api.util

import kotlinx.coroutines.flow.*
import org.jetbrains.plugins.github.api.*
import org.jetbrains.plugins.github.api.data.GithubResponsePage

object GithubApiPagesLoader {
  class Request<T>(val initial: GithubApiRequest<GithubResponsePage<T>>,
                   val next: (String) -> GithubApiRequest<GithubResponsePage<T>>,
                   val pagesLimit: Int = 0)

  fun <T> batchesFlow(executor: GithubApiRequestExecutor, request: Request<T>): Flow<List<T>> = flow {
    var next: GithubApiRequest<GithubResponsePage<T>>? = request.initial
    var loaded = 0
    while (next != null) {
      val page = executor.executeSuspend(next)
      emit(page.items)
      next = page.nextLink?.takeIf { request.pagesLimit <= 0 || ++loaded < request.pagesLimit }?.let(request.next)
    }
  }

  suspend fun <T> loadAll(executor: GithubApiRequestExecutor, request: Request<T>): List<T> =
    batchesFlow(executor, request).toList().flatten()
}
