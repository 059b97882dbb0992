/*
 * A content-type function that returns null for every item it receives.
 */
package com.belrozo.tv

object PlaylistsPaneNoType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
