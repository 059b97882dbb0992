/*
 * Immutable value holding a server URL, user name and password.
 */
package com.belrozo.tv

data class XtreamCredentials(val serverUrl: String, val username: String, val password: String)
