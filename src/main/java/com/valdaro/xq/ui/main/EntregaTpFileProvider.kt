/*
 * Declares an app-specific FileProvider subclass that inherits all behaviour unchanged.
 */
package com.valdaro.xq.ui.main

import androidx.core.content.FileProvider

internal class EntregaTpFileProvider : FileProvider()
