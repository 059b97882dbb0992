package com.belrozo.tv

/**
 * Stateless, so one shared instance can serve every grid.
 */
private object PosterGridNullType : (Any?) -> Any? {
    // Default content type: every item gets the same (null) type.
    override fun invoke(item: Any?): Any? = null
}
