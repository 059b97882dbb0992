/*
 * Lists the four modes that filterLibrary applies to a catalog sequence.
 */
package com.belrozo.tv

enum class LibraryFilter { ALL, FAVORITES, RECENT, RECENT_VIEWED }
