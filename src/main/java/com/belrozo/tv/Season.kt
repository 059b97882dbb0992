package com.belrozo.tv

/** Season of a series. */
data class Season(val number: Int, val name: String, val cover: String?)
