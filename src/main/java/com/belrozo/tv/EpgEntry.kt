/*
 * Holds one timed entry: start, end, title and an optional description.
 */
package com.belrozo.tv

data class EpgEntry(val start: Long, val end: Long, val title: String, val description: String?)
