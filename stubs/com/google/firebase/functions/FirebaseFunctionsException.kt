// Stand-in for FirebaseFunctionsException: a callable's error with its code, message and details.
package com.google.firebase.functions

import com.google.firebase.FirebaseException

class FirebaseFunctionsException(message: String, val code: Code, val details: Any? = null) : FirebaseException(message) {
    enum class Code {
        INVALID_ARGUMENT,
        DEADLINE_EXCEEDED,
        NOT_FOUND,
        PERMISSION_DENIED,
        RESOURCE_EXHAUSTED,
        FAILED_PRECONDITION,
        INTERNAL,
        UNAVAILABLE,
        UNAUTHENTICATED,
        UNKNOWN,
    }
}
