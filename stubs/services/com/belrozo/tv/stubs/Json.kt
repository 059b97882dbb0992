// Plumbing of the test-side stand-ins (not a stand-in itself): a small JSON reader and writer, so
// the stand-in servers need only the JDK. Objects read as Map<String, Any?>, arrays as List<Any?>,
// whole numbers as Long, other numbers as Double.
package com.belrozo.tv.stubs

internal object Json {
    fun parse(text: String): Any? = Reader(text).run {
        val value = value()
        skipSpace()
        require(at == text.length) { "JSON: unexpected text at $at" }
        value
    }

    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is String -> quote(value, out)
            is Boolean -> out.append(value)
            is Double -> out.append(if (value.isFinite()) value.toString() else "null")
            is Float -> write(value.toDouble(), out)
            is Number -> out.append(value.toLong())
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    quote(key.toString(), out)
                    out.append(':')
                    write(item, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    write(item, out)
                }
                out.append(']')
            }
            else -> quote(value.toString(), out)
        }
    }

    private fun quote(text: String, out: StringBuilder) {
        out.append('"')
        for (c in text) when {
            c == '"' -> out.append("\\\"")
            c == '\\' -> out.append("\\\\")
            c == '\n' -> out.append("\\n")
            c == '\r' -> out.append("\\r")
            c == '\t' -> out.append("\\t")
            c < ' ' -> out.append("\\u%04x".format(c.code))
            else -> out.append(c)
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        var at = 0

        fun skipSpace() {
            while (at < text.length && text[at].isWhitespace()) at++
        }

        fun value(): Any? {
            skipSpace()
            require(at < text.length) { "JSON: unexpected end" }
            return when (val c = text[at]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c.isDigit()) number() else error("JSON: unexpected '$c' at $at")
            }
        }

        private fun word(word: String, value: Any?): Any? {
            require(text.startsWith(word, at)) { "JSON: bad word at $at" }
            at += word.length
            return value
        }

        private fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            at++
            skipSpace()
            if (text[at] == '}') { at++; return map }
            while (true) {
                skipSpace()
                val key = string()
                skipSpace()
                require(text[at] == ':') { "JSON: ':' expected at $at" }
                at++
                map[key] = value()
                skipSpace()
                when (text[at++]) {
                    ',' -> continue
                    '}' -> return map
                    else -> error("JSON: ',' or '}' expected at ${at - 1}")
                }
            }
        }

        private fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            at++
            skipSpace()
            if (text[at] == ']') { at++; return list }
            while (true) {
                list += value()
                skipSpace()
                when (text[at++]) {
                    ',' -> continue
                    ']' -> return list
                    else -> error("JSON: ',' or ']' expected at ${at - 1}")
                }
            }
        }

        private fun string(): String {
            require(text[at] == '"') { "JSON: string expected at $at" }
            at++
            val out = StringBuilder()
            while (true) {
                val c = text[at++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> when (val e = text[at++]) {
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000c')
                        'u' -> { out.append(text.substring(at, at + 4).toInt(16).toChar()); at += 4 }
                        else -> out.append(e)
                    }
                    else -> out.append(c)
                }
            }
        }

        private fun number(): Any {
            val start = at
            while (at < text.length && (text[at].isDigit() || text[at] in "+-.eE")) at++
            val raw = text.substring(start, at)
            return if (raw.any { it in ".eE" }) raw.toDouble() else raw.toLong()
        }
    }
}

/** Typed reads of the stand-ins' own data files. */
@Suppress("UNCHECKED_CAST")
internal fun Any?.obj(key: String): Map<String, Any?> = (this as Map<String, Any?>)[key] as Map<String, Any?>

@Suppress("UNCHECKED_CAST")
internal fun Any?.list(key: String): List<Map<String, Any?>> =
    ((this as Map<String, Any?>)[key] as List<Any?>?).orEmpty().map { it as Map<String, Any?> }

@Suppress("UNCHECKED_CAST")
internal fun Any?.str(key: String): String? = (this as Map<String, Any?>)[key]?.toString()

@Suppress("UNCHECKED_CAST")
internal fun Any?.num(key: String): Double? = ((this as Map<String, Any?>)[key] as Number?)?.toDouble()
