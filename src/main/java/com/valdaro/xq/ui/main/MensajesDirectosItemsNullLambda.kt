package com.valdaro.xq.ui.main

// Default content type for list items: always null.
object MensajesDirectosItemsNullLambda : Function1<Any?, Void?> {
    /**
     * The Void? return type means null is the only possible result.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
