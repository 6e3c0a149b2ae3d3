package cz.ralvarex.skeldal.install

import cz.ralvarex.skeldal.install.GameImporter.Phase
import cz.ralvarex.skeldal.install.GameImporter.Progress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException
import java.io.InputStream

class GameImporterTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var files: File
    private lateinit var repo: InstallationRepository

    /** A source that lists [listed] and delivers what [data] gives for each path. */
    private class Listed(val listed: Map<String, Long>, val data: (String) -> ByteArray) : ImportSource {
        override fun list() = listed.map { SourceEntry(it.key, it.value) }
        override fun copy(paths: Set<String>, sink: (String, InputStream) -> Unit) {
            for (p in paths) sink(p, data(p).inputStream())
        }
    }

    private fun put(dir: File, path: String, text: String) =
        File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    private fun import(source: ImportSource, free: Long = Long.MAX_VALUE, progress: (Progress) -> Unit = {}) =
        GameImporter(repo, files) { free }.import(source, "disk", progress)

    private fun failure(source: ImportSource, free: Long = Long.MAX_VALUE): String = try {
        import(source, free); fail(); ""
    } catch (e: ImportException) { e.message!! }

    private fun assertOldKept() {
        assertEquals("old", File(repo.gameDir, "SKELDAL.DDL").readText())
        assertEquals("old", repo.load()!!.sourceName)
        assertEquals(setOf("game", "installations"), files.list()!!.toSet())
    }

    @Before
    fun oldInstallation() {
        files = tmp.newFolder("files")
        repo = InstallationRepository(files)
        put(repo.gameDir, "SKELDAL.DDL", "old")
        put(repo.gameDir, "maps/OLD.MAP", "old")
        GameImporter(repo, files) { 0 }.verifyInstalled()
        repo.save(repo.load()!!.copy(sourceName = "old"))
    }

    @Test
    fun replacesTheGameWithTheGameFolderMinusSkippedFiles() {
        val src = tmp.newFolder("src")
        for (p in listOf("Game/SKELDAL.DDL", "Game/maps/LESPRED.MAP", "Game/GAME.EXE", "notes.txt")) put(src, p, "new")
        val seen = ArrayList<Progress>()
        val inst = import(DirectorySource(src)) { seen += it }
        assertEquals(listOf("SKELDAL.DDL", "maps/LESPRED.MAP"),
            repo.gameDir.walk().filter { it.isFile }.map { it.relativeTo(repo.gameDir).invariantSeparatorsPath }.sorted().toList())
        assertEquals(inst, repo.load())
        assertEquals(GameInstallationDetector.Status.VALID, inst.status)
        assertEquals(2, inst.fileCount)
        assertEquals(Progress(Phase.VERIFYING, 6, 6), seen.last())
        assertEquals(setOf("game", "installations"), files.list()!!.toSet())
    }

    @Test
    fun tooLittleSpaceRefusesBeforeCopying() {
        val src = Listed(mapOf("SKELDAL.DDL" to 3)) { "new".toByteArray() }
        val needed = 3 + GameImporter.SAFETY_MARGIN
        assertTrue(failure(src, needed - 1).startsWith("Není dost volného místa. Potřeba cca 100 MB"))
        assertOldKept()
        import(src, needed)
        assertEquals("new", File(repo.gameDir, "SKELDAL.DDL").readText())
    }

    @Test
    fun refusedOrFailingSourceLeavesTheOldData() {
        assertTrue(failure(Listed(mapOf("maps/LESPRED.MAP" to 3)) { "new".toByteArray() }).contains("SKELDAL.DDL"))
        assertOldKept()
        val broken = Listed(mapOf("SKELDAL.DDL" to 3, "maps/A.MAP" to 3)) { p ->
            if (p == "maps/A.MAP") throw IOException("gone") else "new".toByteArray()
        }
        try { import(broken); fail() } catch (e: IOException) { assertEquals("gone", e.message) }
        assertOldKept()
    }

    @Test
    fun incompleteCopyIsRefused() {
        val short = Listed(mapOf("SKELDAL.DDL" to 3, "maps/LESPRED.MAP" to 10)) { "new".toByteArray() }
        assertEquals("Soubor maps/LESPRED.MAP se nezkopíroval celý. Zkuste import znovu.", failure(short))
        assertOldKept()
    }

    @Test
    fun pathOutsideTheTargetIsRefused() {
        val evil = Listed(mapOf("SKELDAL.DDL" to 3, "../escape.txt" to 3)) { "new".toByteArray() }
        assertTrue(failure(evil).startsWith("Neplatná cesta"))
        assertFalse(File(files, "escape.txt").exists())
        assertOldKept()
    }
}
