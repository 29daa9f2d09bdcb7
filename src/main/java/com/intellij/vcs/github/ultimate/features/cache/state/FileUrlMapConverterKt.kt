@file:JvmName("FileUrlMapConverterKt")

package com.intellij.vcs.github.ultimate.features.cache.state

import com.intellij.openapi.diagnostic.logger
