package com.valdaro.xq.ui.main

/** Content type used for every attendance item: none. */
val AsistenciaNullContentType: (Any?) -> Nothing? = { null }
