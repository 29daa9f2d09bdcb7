// Stand-in for GitHub's REST API: serves the repositories laid out as DATA_DIR/owner/repo/ref/... on 127.0.0.1.
package standin.github

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path

class GitHubServer(dataDir: Path, port: Int) {
  private class Reply(val status: Int, val body: ByteArray, val link: String? = null, val json: Boolean = true)

  private val root = dataDir.toAbsolutePath().normalize()
  private val mapper = ObjectMapper()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

  val port: Int get() = server.address.port
  val baseUrl: String get() = "http://127.0.0.1:$port"

  init {
    server.createContext("/") { ex -> ex.use { reply(it, try { route(it.requestURI) } catch (e: Exception) { error(500, e.toString()) }) } }
  }

  fun start() = server.start()

  fun stop() = server.stop(0)

  private fun reply(ex: HttpExchange, r: Reply) {
    if (r.link != null) ex.responseHeaders.add("Link", r.link)
    ex.responseHeaders.add("Content-Type", if (r.json) "application/json; charset=utf-8" else "application/octet-stream")
    ex.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
    ex.responseBody.write(r.body)
  }

  private fun error(status: Int, message: String) = Reply(status, mapper.writeValueAsBytes(mapOf("message" to message)))

  private fun children(dir: Path): List<Path> = Files.list(dir).use { s -> s.toList().sortedBy { it.fileName.toString() } }

  private fun route(uri: URI): Reply {
    val p = uri.path.split('/').filter { it.isNotEmpty() }
    val q = (uri.rawQuery ?: "").split('&').filter { '=' in it }
      .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    if (p.any { it == ".." || it == "." } || q["ref"]?.let { it.isEmpty() || '/' in it || it.startsWith(".") } == true) return error(404, "Not Found")
    if (p.size == 3 && p[0] == "orgs" && p[2] == "repos" && Files.isDirectory(root.resolve(p[1]))) {
      return page(uri, q, children(root.resolve(p[1])).filter { Files.isDirectory(it) }.map {
        val r = it.fileName.toString()
        node("name" to r, "full_name" to "${p[1]}/$r", "html_url" to "https://github.com/${p[1]}/$r").apply { set<JsonNode>("owner", node("login" to p[1])) }
      })
    }
    if (p.size >= 4 && (p[0] == "repos" || p[0] == "download")) {
      val (o, r) = p[1] to p[2]
      val repo = root.resolve(o).resolve(r)
      if (!Files.isDirectory(repo)) return error(404, "Not Found")
      if (Files.exists(repo.resolve(".forbidden"))) return error(403, "Resource not accessible by integration")
      if (p[0] == "download" && p.size >= 5) {
        val file = repo.resolve(p[3]).resolve(p.drop(4).joinToString("/"))
        if (Files.isRegularFile(file)) return Reply(200, Files.readAllBytes(file), json = false)
      }
      if (p[0] == "repos" && p.size == 4 && p[3] == "tags") {
        // Each tag has only a name; GitHub also gives its commit and archive URLs.
        return page(uri, q, children(repo).filter { Files.isDirectory(it) && it.fileName.toString() != "main" }.map { node("name" to it.fileName.toString()) })
      }
      if (p[0] == "repos" && p[3] == "contents") {
        // Falls back to main, where GitHub uses the repository's default branch.
        val ref = q["ref"] ?: "main"
        val path = p.drop(4).joinToString("/")
        val refDir = repo.resolve(ref)
        val target = refDir.resolve(path)
        fun item(f: Path): JsonNode {
          val rel = refDir.relativize(f).toString()
          val dir = Files.isDirectory(f)
          // Items carry no sha, size or base64 content, which GitHub's contents API returns.
          return node("name" to f.fileName.toString(), "path" to rel, "type" to if (dir) "dir" else "file",
                      "url" to "$baseUrl/repos/$o/$r/contents/$rel?ref=$ref", "download_url" to if (dir) null else "$baseUrl/download/$o/$r/$ref/$rel")
        }
        if (Files.isDirectory(refDir) && Files.isDirectory(target)) return page(uri, q, children(target).map(::item))
        if (Files.isDirectory(refDir) && Files.isRegularFile(target)) return Reply(200, mapper.writeValueAsBytes(item(target)))
      }
    }
    return error(404, "Not Found")
  }

  private fun node(vararg fields: Pair<String, String?>) = mapper.createObjectNode().apply { fields.forEach { (k, v) -> put(k, v) } }

  private fun page(uri: URI, q: Map<String, String>, items: List<JsonNode>): Reply {
    // No upper limit on per_page here, unlike GitHub's cap of 100.
    val per = q["per_page"]?.toIntOrNull()?.takeIf { it > 0 } ?: 30
    val page = q["page"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1
    val rest = q.filterKeys { it != "page" && it != "per_page" }.map { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}&" }
    // Only a next link is sent; GitHub also sends prev, first and last links.
    val link = if (page * per < items.size) "<$baseUrl${uri.rawPath}?${rest.joinToString("")}page=${page + 1}&per_page=$per>; rel=\"next\"" else null
    return Reply(200, mapper.writeValueAsBytes(mapper.createArrayNode().addAll(items.drop((page - 1) * per).take(per))), link)
  }
}

fun main(args: Array<String>) {
  val server = GitHubServer(Path.of(args[0]), args[1].toInt())
  server.start()
  println(server.baseUrl)
}
