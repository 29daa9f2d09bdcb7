// The start of the stand-in IDE program: `Main PROJECT_DIR`, then one command a line on standard input.
package standin.ide

import java.nio.file.Path

fun main(args: Array<String>) {
  require(args.size == 1) { "usage: Main PROJECT_DIR" }
  Ide(Path.of(args[0])).use { ide ->
    println("opened ${ide.project.basePath}")
    generateSequence(::readLine).filter { it.isNotBlank() && !it.startsWith("#") }.forEach { println(ide.run(it)) }
  }
}
