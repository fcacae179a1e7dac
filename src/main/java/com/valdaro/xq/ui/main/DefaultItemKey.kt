/*
 * Supplies an item key lambda that returns null for any item.
 */
package com.valdaro.xq.ui.main

private val DefaultItemKey: (Any?) -> Any? = { null }
