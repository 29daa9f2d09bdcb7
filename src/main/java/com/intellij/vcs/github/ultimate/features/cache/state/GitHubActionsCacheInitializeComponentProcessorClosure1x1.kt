package com.intellij.vcs.github.ultimate.features.cache.state

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor

// Looks for a '.github' folder; stops at the first one
internal class GitHubActionsCacheInitializeComponentProcessorClosure1x1 : Processor<VirtualFile> {
  var isFound = false
    private set

  override fun process(file: VirtualFile): Boolean {
    // Any directory passed in counts as found; returning false stops the walk.
    if (file.isDirectory) isFound = true
    return !isFound
  }
}
