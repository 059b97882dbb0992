package com.belrozo.tv

/** The newest release the backend offers. */
data class AppUpdate(val versionCode: Int, val versionName: String, val sha256: String)
