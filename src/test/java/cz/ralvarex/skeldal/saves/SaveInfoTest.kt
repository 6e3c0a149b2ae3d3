/*
 * Covers SaveInfo: the fixed name header in the Kamenický code page in both directions, the
 * campaign, game time and autosave flag read from a save's file name, and game time rendered as
 * Czech text.
 */
package cz.ralvarex.skeldal.saves

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class SaveInfoTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun nameCodePageRoundTrip() {
        val raw = SaveInfo.encode("Čřž Ůl ß")
        // Kamenický: Č = 0x80, ř = 0xA9, ž = 0x91, Ů = 0xA6; a character outside it becomes '?'.
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0xA9.toByte(), 0x91.toByte(), 32, 0xA6.toByte()), raw.copyOf(5))
        assertEquals("Čřž Ůl ?", SaveInfo.decode(raw))
        // 31 bytes at most, the 32nd stays the terminator.
        val long = SaveInfo.encode("ě".repeat(40))
        // Each "ě" is one byte, so the 40 are cut to 31 and byte 31 stays zero.
        assertEquals(0, long[31].toInt())
        assertEquals("ě".repeat(31), SaveInfo.decode(long))
        // Decoding stops at the first zero byte, so the trailing 98 is ignored; 0xB0 decodes to
        // '?'.
        assertEquals("a?", SaveInfo.decode(byteArrayOf(97, 0xB0.toByte(), 0, 98)))
    }

    @Test
    fun readTakesCampaignTimeAndAutosaveFromTheFileName() {
        // The two dotted hex fields after "sav." give the campaign and the game time, and the
        // "-autosave" suffix sets the flag.
        val auto = SaveInfo.read(writeSave(tmp.root, "sav.65a1b2c3.fd20-autosave", "Hrad"))
        assertEquals(listOf("Hrad", 0x65a1b2c3L, 0xfd20L, true), listOf(auto.name, auto.campaign, auto.gameTime, auto.autosave))
        // An empty file with no hex fields yields an empty name, zeros and false rather than an
        // error.
        val bare = SaveInfo.read(File(tmp.root, "sav.zz").apply { createNewFile() })
        assertEquals(listOf("", 0L, 0L, false), listOf(bare.name, bare.campaign, bare.gameTime, bare.autosave))
    }

    @Test
    fun gameTimeText() {
        // An hour is 360 units and a minute is 6, so a 24-hour day is 8640; 400 units are 1 hour
        // plus 40 units, which is 6 minutes.
        val day = 8640L
        val month = 30 * day
        assertEquals("0:00", SaveInfo.formatGameTime(0))
        assertEquals("1:06", SaveInfo.formatGameTime(400))
        assertEquals("1 měsíc 1 den 23:59", SaveInfo.formatGameTime(month + day + 23 * 360 + 59 * 6))
        // The counts 1, 2–4 and 5 take the three Czech plural forms of month and day.
        assertEquals("2 měsíce 4 dny 0:00", SaveInfo.formatGameTime(2 * month + 4 * day))
        assertEquals("5 měsíců 5 dní 0:00", SaveInfo.formatGameTime(5 * month + 5 * day))
    }
}
