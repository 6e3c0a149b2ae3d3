/*
 * Tests SaveSync, which matches a local saves folder against a shared ZIP holding saves and a
 * manifest. readRemote turns the archive into a Remote of entries and devices. plan compares that
 * Remote with the local files and the last known state, and apply carries out the plan and writes
 * the new archive. The tests check every planning case, a round trip between two simulated
 * devices, which manifest rows are trusted, refusal of non-ZIP files and the tab-separated
 * manifest format.
 */
package cz.ralvarex.skeldal.saves

import cz.ralvarex.skeldal.install.ImportException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class SaveSyncTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun e(name: String, mtime: Long, size: Long = 10) = SaveSync.Entry(name, mtime, size, "")
    private fun map(vararg es: SaveSync.Entry) = es.associateBy { it.name }
    /**
     * Each device gets its own folder, id and name, and a known-state file named after it in the
     * temporary root.
     */
    private fun device(id: String) = SaveSync(File(tmp.root, id), tmp.root, id, id, File(tmp.root, "$id.known"))
    /**
     * A missing archive reads as an empty stream, so a device's first run starts from nothing.
     */
    private fun run(s: SaveSync, zip: File) =
        s.readRemote { zip.takeIf { it.exists() }?.inputStream() ?: ByteArray(0).inputStream() }.let { r -> s.apply(r, s.plan(r), { zip.outputStream() }) }

    @Test
    fun planUsesTheKnownStateTheNewerSideAndTheTolerance() {
        // Traced: gone_here was known and is now missing locally, so it is deleted remotely.
        // changed_there differs from its known time, so it is downloaded even though the local
        // file is gone.
        val remote = map(e("gone_here", 1000), e("new_there", 1000), e("changed_there", 9000), e("same", 7000),
            e("over", 7001), e("newer_there", 9000), e("newer_here", 1000), e("resized", 5000, 12))
        // same and over differ by 2000 and 2001 ms, so a 2000 ms gap still counts as unchanged
        // while 2001 triggers a download.
        val local = map(e("gone_there", 1000), e("new_here", 1000), e("changed_here", 9000), e("same", 5000),
            e("over", 5000), e("newer_there", 1000), e("newer_here", 9000), e("resized", 5000))
        val known = map(e("gone_here", 1000), e("gone_there", 1000), e("changed_there", 1000), e("changed_here", 1000))
        val plan = SaveSync(tmp.root, tmp.root, "a", "A").plan(SaveSync.Remote(remote, emptyList(), null), local, known)
        assertEquals(listOf("changed_there", "new_there", "newer_there", "over"), plan.download.map { it.name })
        // resized has equal times but a different size, and the local copy wins, so it is
        // uploaded.
        assertEquals(listOf("changed_here", "new_here", "newer_here", "resized"), plan.upload.map { it.name })
        // deleteLocal holds gone_there, which was known and is still here but has gone from the
        // archive.
        assertEquals(listOf("gone_here") to listOf("gone_there"), plan.deleteRemote to plan.deleteLocal)
        assertEquals(1, plan.unchanged)
    }

    @Test
    fun aDeletionTravelsThroughTheArchive() {
        val zip = File(tmp.root, "sync.zip")
        val (a, b) = device("a") to device("b")
        writeSave(File(tmp.root, "a"), "sav.1", "One")
        writeSave(File(tmp.root, "a"), "sav.2", "Two", mtime = 1_600_000_010_000L)
        // a uploads both saves and b downloads both. b's deletion of sav.1 then goes into the
        // archive, and a deletes its own sav.1 on its next run.
        assertEquals(SaveSync.Result(0, 2, 0, 2), run(a, zip))
        assertEquals(SaveSync.Result(2, 0, 0, 2), run(b, zip))
        File(tmp.root, "b/sav.1").delete()
        assertEquals(SaveSync.Result(0, 0, 1, 1), run(b, zip))
        assertEquals(SaveSync.Result(0, 0, 1, 1), run(a, zip))
        assertEquals(listOf("sav.2"), File(tmp.root, "a").list()!!.toList())
        // Both devices end up recorded in the archive.
        assertEquals(setOf("a", "b"), a.readRemote { zip.inputStream() }.devices.map { it.id }.toSet())
    }

    @Test
    fun readRemoteTrustsTheManifestOnlyWhenTheSizeMatches() {
        // The manifest gives sav.a a size of 999, which disagrees with its 1-byte entry, while
        // sav.b's size of 3 matches.
        val manifest = SaveSync.writeManifest(listOf(SaveSync.Entry("sav.a", 1, 999, "x"), SaveSync.Entry("sav.b", 4000, 3, "x")), emptyList())
        val zip = File(tmp.root, "in.zip").apply {
            // The manifest is found inside a subfolder and d/sav.b is taken by its base name,
            // while ../sav.c and notes.txt are dropped.
            writeBytes(zipOf("sub/" + SaveSync.MANIFEST to manifest.toByteArray(), "sav.a" to byteArrayOf(1), "d/sav.b" to byteArrayOf(1, 2, 3),
                "../sav.c" to byteArrayOf(1), "notes.txt" to byteArrayOf(1)))
        }
        val remote = device("r").readRemote { zip.inputStream() }
        assertEquals(SaveSync.Entry("sav.b", 4000, 3, "x"), remote.entries["sav.b"])
        val a = remote.entries.getValue("sav.a")
        assertEquals("" to 1L, a.device to a.size)
        // The ZIP entry's time is the moment the archive was written, far above the 1 ms stamp in
        // the manifest.
        assertTrue(a.mtime > 1_000_000_000_000L) // the ZIP entry's time, not the manifest's
        assertEquals(setOf("sav.a", "sav.b"), remote.entries.keys)
    }

    @Test
    fun aFileThatIsNotAZipIsRefusedAndLeftAsItWas() {
        writeSave(File(tmp.root, "a"), "sav.1", "One")
        val notes = File(tmp.root, "notes.txt").apply { writeText("shopping\nmilk\n") }
        val error = assertThrows(ImportException::class.java) { run(device("a"), notes) }
        assertEquals("Synchronizační soubor není platný ZIP archiv nebo je poškozený.", error.message)
        // The refused text file is never overwritten, because apply is not reached.
        assertEquals("shopping\nmilk\n", notes.readText())
        // A file the provider cannot open is not an empty archive either.
        assertEquals("Synchronizační soubor nelze otevřít.", assertThrows(ImportException::class.java) { device("a").readRemote { null } }.message)
        // Unlike ZipStreamSource, a zero-byte file and an empty ZIP are both read as an empty
        // remote, not refused.
        for (bytes in listOf(ByteArray(0), zipOf())) {
            val file = File(tmp.root, "sync.zip").apply { writeBytes(bytes) }
            assertTrue(device("r").readRemote { file.inputStream() }.entries.isEmpty())
        }
    }

    @Test
    fun manifestRoundTripAndBadRows() {
        // Tabs and newlines in written fields become spaces. The appended rows have a non-numeric
        // time, too few fields, too many fields and a non-numeric device value, followed by a
        // valid sav.4 row and a blank line.
        val text = SaveSync.writeManifest(listOf(SaveSync.Entry("sav.1", 5, 7, "d\tx")), listOf(SaveSync.Device("id", "Pixel\n8", 9, 2))) +
            "file\tsav.2\tx\t1\td\nfile\tsav.3\t1\t2\nfile\tsav.4\t1\t2\td\textra\ndevice\tb\tnope\t1\tB\nfile\tsav.4\t3\t4\td\n\n"
        val (entries, devices) = SaveSync.parseManifest(text)
        // sav.4 ends with the values 3 and 4 from its last, valid row.
        assertEquals(map(SaveSync.Entry("sav.1", 5, 7, "d x"), SaveSync.Entry("sav.4", 3, 4, "d")), entries)
        assertEquals(listOf(SaveSync.Device("id", "Pixel 8", 9, 2)), devices)
        // Without the first line, the header, nothing is accepted.
        assertTrue(SaveSync.parseManifest(text.substringAfter('\n')).first.isEmpty()) // no header
    }
}
