/*
 * Three fixed tones, INFO, ERROR and PERFIL, usable in exhaustive when branches.
 */
package com.valdaro.xq.ui.main

internal enum class TonoAviso { INFO, ERROR, PERFIL }
