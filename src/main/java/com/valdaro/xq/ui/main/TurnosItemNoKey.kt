package com.valdaro.xq.ui.main

// Default content type: every item gets none.
object TurnosItemNoKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type lets this stand in for any nullable-result lambda.
     */
    override fun invoke(item: Any?): Nothing? = null
}
