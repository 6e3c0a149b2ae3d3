package cz.ralvarex.skeldal.install

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.FileNotFoundException

class GameFixesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun fixFindsTheFileInAnyCaseBacksUpOnceAndIsIdempotent() {
        val game = tmp.newFolder("game")
        val backups = File(tmp.root, "backup")
        val target = File(game, "Maps/bila_vez.map").apply { parentFile.mkdirs(); writeText("original") }
        var fix = "fixed"
        val fixes = GameFixes(game, backups) { if (it == "maps/BILA_VEZ.MAP") fix.byteInputStream() else null }
        assertEquals(GameFixes.FIXES, fixes.apply())
        assertEquals("fixed", target.readText())
        assertEquals(emptyList<String>(), fixes.apply())
        fix = "fixed v2"
        assertEquals(GameFixes.FIXES, fixes.apply())
        assertEquals("fixed v2", target.readText())
        assertEquals(listOf("bila_vez.map"), backups.list()!!.toList())
        assertEquals("original", File(backups, "bila_vez.map").readText())
        assertEquals(listOf("bila_vez.map"), target.parentFile.list()!!.toList())
    }

    @Test
    fun missingFixOrGameFileIsSkipped() {
        val game = tmp.newFolder("game")
        val backups = File(tmp.root, "backup")
        assertEquals(emptyList<String>(), GameFixes(game, backups) { "fixed".byteInputStream() }.apply())
        File(game, "maps").mkdir()
        File(game, "maps/BILA_VEZ.MAP").mkdir()
        assertEquals(emptyList<String>(), GameFixes(game, backups) { "fixed".byteInputStream() }.apply())
        File(game, "maps/BILA_VEZ.MAP").delete()
        File(game, "maps/BILA_VEZ.MAP").writeText("original")
        assertEquals(emptyList<String>(), GameFixes(game, backups) { throw FileNotFoundException(it) }.apply())
        assertEquals("original", File(game, "maps/BILA_VEZ.MAP").readText())
        assertFalse(backups.exists())
    }
}
