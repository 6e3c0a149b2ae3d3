/*
 * Exercises SaveGameManager on a temporary saves folder and a sibling backups folder. It covers
 * which file names count as saves, how an imported ZIP is merged, that refused archives change
 * nothing, and how many backups are kept. Every test builds its data on disk through writeSave and
 * zipOf. The manager getter creates a new instance on each use, so only the files carry state
 * between calls.
 */
package cz.ralvarex.skeldal.saves

import cz.ralvarex.skeldal.install.ImportException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class SaveGameManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val saves get() = File(tmp.root, "saves")
    private val manager get() = SaveGameManager(saves, File(tmp.root, "backups"))

    @Test
    fun saveNames() {
        for (n in listOf("sav.001", "SAV.X", "game.sav", "GAME.SAV")) assertTrue(n, SaveGameManager.isSaveName(n))
        // Empty, dot-dot, separator-bearing and bare names fail, and so does the manifest name, so
        // the manifest is never copied in as a save.
        for (n in listOf("", "..sav", "a/b.sav", "a\\sav.1", "sav", "save.dat", SaveGameManager.MANIFEST))
            assertFalse(n, SaveGameManager.isSaveName(n))
    }

    @Test
    fun importTakesBaseNamesAndCountsRefusalsButNotTheManifest() {
        writeSave(saves, "sav.1", "Old")
        // Traced: x/sav.1 and B.SAV are imported (2), while ../sav.2, y/../sav.3 and notes.txt are
        // skipped (3); the manifest and the x/ directory count as neither.
        val zip = zipOf(SaveGameManager.MANIFEST to byteArrayOf(1), "x/" to null, "x/sav.1" to SaveInfo.encode("New"),
            "../sav.2" to byteArrayOf(1), "y/../sav.3" to byteArrayOf(1), "notes.txt" to byteArrayOf(1), "B.SAV" to byteArrayOf(1))
        val result = manager.import({ zip.inputStream() }, "1")
        assertEquals(2 to 3, result.imported to result.skipped)
        assertEquals(listOf("B.SAV", "sav.1"), saves.list()!!.sorted())
        assertEquals("New", SaveInfo.read(File(saves, "sav.1")).name)
    }

    @Test
    fun refusedImportsLeaveTheSavesAndMakeNoBackup() {
        writeSave(saves, "sav.1", "Kept")
        val before = File(saves, "sav.1").readBytes()
        val huge = java.io.ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z ->
                z.putNextEntry(ZipEntry("sav.2"))
                // 64 blocks of 1 MiB of zeros make 67,108,864 bytes that compress to a small
                // archive; the extra byte makes 67,108,865.
                val mb = ByteArray(1 shl 20)
                repeat(64) { z.write(mb) }
                z.write(0) // one byte over the 64 MB a file may have
            }
        }.toByteArray()
        // 5 is the length of "sav.2", so index 35 is the first deflate byte, here set to a
        // reserved block type.
        val damaged = zipOf("sav.2" to ByteArray(1000)).also { it[30 + 5] = 0xFF.toByte() }
        for ((zip, message) in listOf(huge to "Archiv je příliš velký na to, aby obsahoval uložené pozice.",
            zipOf("notes.txt" to byteArrayOf(1)) to "Vybraný soubor neobsahuje žádné uložené pozice hry.",
            damaged to "Soubor není platný ZIP archiv nebo je poškozený.")) {
            assertEquals(message, assertThrows(ImportException::class.java) { manager.import({ zip.inputStream() }, "1") }.message)
        }
        // After all three refusals the old save is intact byte for byte, no backup was taken and
        // no temporary import folder remains.
        assertEquals(listOf("sav.1"), saves.list()!!.toList())
        assertTrue(before.contentEquals(File(saves, "sav.1").readBytes()))
        assertTrue(manager.backups().isEmpty())
        assertFalse(File(tmp.root, "saves_import_tmp").exists())
    }

    @Test
    fun backupsKeepTheNewestFive() {
        writeSave(saves, "sav.1", "A")
        // The short sleep keeps the seven backups apart in time; the newest five remain and are
        // listed newest first.
        val made = (1..7).map { Thread.sleep(3); manager.backupNow("1")!! }
        assertEquals(made.takeLast(5).reversed(), manager.backups())
    }
}
