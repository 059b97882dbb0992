// Plumbing of the test-side stand-ins (not a stand-in itself): makes the media files the stand-in
// servers hand out, at run time: a PCM WAV tone (which ExoPlayer's WavExtractor reads, whatever
// the URL's extension) for stream files, and a one-colour PNG for artwork.
package com.belrozo.tv.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin

internal object Media {
    private const val RATE = 8_000
    private val tones = ConcurrentHashMap<String, ByteArray>()

    /** Mono 16-bit PCM at 8 kHz: [seconds] of a sine tone at [hertz]. */
    fun wav(seconds: Int, hertz: Int): ByteArray = tones.getOrPut("$seconds/$hertz") {
        val samples = RATE * seconds
        val out = ByteArrayOutputStream(44 + samples * 2)
        fun int(value: Int) = repeat(4) { out.write(value ushr (8 * it) and 0xFF) }
        fun short(value: Int) = repeat(2) { out.write(value ushr (8 * it) and 0xFF) }
        out.write("RIFF".toByteArray()); int(36 + samples * 2); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); int(16); short(1); short(1); int(RATE); int(RATE * 2); short(2); short(16)
        out.write("data".toByteArray()); int(samples * 2)
        for (i in 0 until samples) short((sin(2 * PI * hertz * i / RATE) * 6_000).toInt())
        out.toByteArray()
    }

    /** A [width] x [height] RGB PNG of one colour, taken from [name] so each image differs. */
    fun png(name: String, width: Int, height: Int): ByteArray {
        val hash = name.hashCode()
        val rgb = byteArrayOf((64 + (hash and 0x7F)).toByte(), (64 + (hash ushr 8 and 0x7F)).toByte(), (64 + (hash ushr 16 and 0x7F)).toByte())
        val raw = ByteArrayOutputStream()
        repeat(height) {
            raw.write(0)
            repeat(width) { raw.write(rgb) }
        }
        val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(raw.toByteArray()) } }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray() + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(width); writeInt(height); writeByte(8); writeByte(2); writeByte(0); writeByte(0); writeByte(0) }
        }.toByteArray())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
