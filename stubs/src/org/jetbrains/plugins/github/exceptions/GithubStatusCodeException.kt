// Stand-in for the GitHub plugin's exception for an HTTP error status.
package org.jetbrains.plugins.github.exceptions

import java.io.IOException

open class GithubStatusCodeException(message: String?, error: Any?, val statusCode: Int) : IOException(message)
