// Stand-in for Firebase Auth ActionCodeSettings: where a verification mail's link returns to.
package com.google.firebase.auth

class ActionCodeSettings private constructor(val url: String?) {
    class Builder {
        private var url: String? = null

        fun setUrl(url: String): Builder = apply { this.url = url }

        fun build(): ActionCodeSettings = ActionCodeSettings(url)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
