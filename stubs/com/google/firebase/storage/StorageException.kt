// Stand-in for Firebase Storage's StorageException, with the error codes the app checks.
package com.google.firebase.storage

import com.google.firebase.FirebaseException

class StorageException internal constructor(message: String, val errorCode: Int) : FirebaseException(message) {
    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}
