/*
 * Error handler that ignores the throwable and returns Unit, reporting nothing.
 */
package com.valdaro.xq.ui.main

internal suspend fun activeDeviceError(_unused: Throwable) = Unit
