/*
 * Builds and edits saved-game metadata: the shown name comes from the first 32 header bytes, while
 * campaign and game time come from hexadecimal fields of the file name. read parses the file name
 * and decodes the header, and rename encodes a new name and writes it over that header. decode and
 * encode share the KAM table for bytes 128..175 and pass printable ASCII through unchanged.
 */
package cz.ralvarex.skeldal.saves

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Metadata uložené hry: jméno ze záhlaví souboru (Kam kódování), kampaň a čas ve hře
 * z hexadecimálních částí jména souboru. Čas ve hře je v tikách: 360 tiků = 1 hodina,
 * 8640 tiků = 1 den, kalendář = 30denní měsíce ( 30 * DAY = 259200 tiků ).
 */
data class SaveInfo(
    val file: File,
    val name: String,
    val campaign: Long,
    val gameTime: Long,
    val autosave: Boolean,
    val savedAt: Long,
) {
    fun gameTimeText(): String = formatGameTime(gameTime)

    companion object {
        private const val HOUR = 360L      // 8640 / 24
        private const val DAY = 8640L
        private const val MONTH = 259200L  // DAY * 30

        /** Přípona jmen souborů automatických uložení. */
        const val AUTOSAVE_SUFFIX = "-autosave"

        fun read(f: File): SaveInfo {
            // The name loses a trailing "-autosave" and is split on dots, so "x.1A.FF" gives
            // campaign 0x1A = 26 and game time 0xFF = 255; a missing or non-hex field becomes 0.
            val parts = f.name.removeSuffix(AUTOSAVE_SUFFIX).split('.')
            val campaign = parts.getOrNull(1)?.toLongOrNull(16) ?: 0L
            val gameTime = parts.getOrNull(2)?.toLongOrNull(16) ?: 0L
            val head = ByteArray(NAME_SIZE)
            // An unreadable file gives 0 and an empty file gives -1, and both end up as an empty
            // name rather than an exception.
            val n = try { f.inputStream().use { it.read(head) } } catch (e: Exception) { 0 }
            return SaveInfo(f, decode(head, n.coerceAtLeast(0)), campaign, gameTime,
                f.name.contains(AUTOSAVE_SUFFIX), f.lastModified())
        }

        // For 268950 ticks: one month (259200) leaves 9750, one day leaves 1110, 3 hours leaves
        // 30, and 30 / 6 gives "1 měsíc 1 den 3:05".
        fun formatGameTime(t: Long): String {
            var r = t
            val months = r / MONTH; r %= MONTH
            val days = r / DAY; r %= DAY
            val h = r / HOUR
            // Each minute is HOUR / 60 = 6 ticks.
            val min = (r % HOUR) / (HOUR / 60)

            val sb = StringBuilder()
            // Zero months or days are left out, but hours and minutes are always printed.
            if (months > 0) sb.append(months).append(' ').append(plural(months, "měsíc", "měsíce", "měsíců")).append(' ')
            if (days > 0) sb.append(days).append(' ').append(plural(days, "den", "dny", "dní")).append(' ')
            sb.append("%d:%02d".format(h, min))
            return sb.toString()
        }

        private fun plural(n: Long, one: String, few: String, many: String): String = when {
            n == 1L -> one
            n in 2L..4L -> few
            else -> many
        }

        // --- hlavička: 32 bytů jména v Kam kódování ---
        const val NAME_SIZE = 32

        private val KAM = charArrayOf(
            'Č','ü','é','ď','ä','Ď','Ť','č','ě','Ě','Ĺ','Í','ľ','ĺ','Ä','Á','É','ž','Ž',
            'ô','ö','Ó','ů','Ú','ý','Ö','Ü','Š','Ľ','Ý','Ř','ť',
            'á','í','ó','ú','ň','Ň','Ů','Ô','š','ř','ŕ','Ŕ','¼','§','«','»',
        )

        /** České jméno z Kam-kódovaných bytů (null-terminované). */
        fun decode(raw: ByteArray, len: Int = raw.size): String {
            val sb = StringBuilder()
            // Reading stops at the first zero byte or at len. Bytes outside both ranges become
            // '?', and the result is trimmed.
            for (i in 0 until len.coerceAtMost(raw.size)) {
                val c = raw[i].toInt() and 0xFF
                if (c == 0) break
                sb.append(when (c) {
                    in 128..175 -> KAM[c - 128]
                    in 32..126 -> c.toChar()
                    else -> '?'
                })
            }
            return sb.toString().trim()
        }

        /** České jméno → 32 bytů v Kam kódování. */
        fun encode(s: String): ByteArray {
            val out = ByteArray(NAME_SIZE)
            var i = 0
            for (ch in s) {
                // At most 31 bytes are written, so the last byte stays zero and always terminates
                // the name for decode.
                if (i >= NAME_SIZE - 1) break
                val c = ch.code
                out[i++] = when {
                    c in 32..126 -> c.toByte()
                    else -> (KAM.indexOf(ch).let { if (it >= 0) it + 128 else '?'.code }).toByte()
                }
            }
            return out
        }

        /** Přepíše jméno v hlavičce savu (celých 32 bytů, zbytek vynulován). */
        @Throws(IOException::class)
        fun rename(f: File, newName: String) {
            val buf = encode(newName)
            // All 32 bytes are written at offset 0, so any longer old name is cleared with zeros.
            RandomAccessFile(f, "rw").use { it.seek(0); it.write(buf) }
        }
    }
}
