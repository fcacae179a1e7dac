package com.valdaro.xq.ui.main

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun MainScreenViewModel.refreshStorageQuota(delayBeforeRead: Long) {
    if (delayBeforeRead > 0L) delay(delayBeforeRead)
    // Any failure leaves the previous storageQuota unchanged and reports nothing.
    val result = runCatching { fetchStorageQuota() }
    if (result.isSuccess) {
        val quota = result.getOrThrow()
        _dashboardState.update { it.copy(storageQuota = quota) }
    }
}
