/*
 * Holds a playback position, duration and update time, and round-trips them through a JSON string
 * under the keys position, duration and updated.
 */
package com.belrozo.tv

import org.json.JSONObject

data class PlaybackProgress(
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
) {
    fun encode(): String = JSONObject()
        .put("position", positionMs)
        .put("duration", durationMs)
        .put("updated", updatedAt)
        .toString()

    companion object {
        fun decode(value: String?): PlaybackProgress? = value?.let { raw ->
            runCatching {
                val json = JSONObject(raw)
                val position = json.getLong("position")
                PlaybackProgress(
                    position,
                    json.getLong("duration"),
                    json.getLong("updated"),
                ).also {
                    // A negative field throws here, and runCatching turns that into null, as it
                    // does for malformed JSON or a missing key.
                    require(position >= 0 && it.durationMs >= 0 && it.updatedAt >= 0)
                }
            }.getOrNull()
        }
    }
}
