// The build's settings that the code reads, as the Android build would generate them.
package com.valdaro.xq

object BuildConfig {
    /** Where the backend's HTTP functions answer (region us-central1): here the backend stand-in on this machine. */
    const val BACKEND_BASE_URL = "http://localhost:5002/xq/us-central1"
}
