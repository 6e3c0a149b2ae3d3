package cz.ralvarex.skeldal.install

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipFileSourceTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun zip(vararg entries: Pair<String, String>, charset: Charset = Charsets.UTF_8): File {
        val f = tmp.newFile()
        ZipOutputStream(f.outputStream(), charset).use { z ->
            for ((name, text) in entries) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
        }
        return f
    }

    private fun read(src: ZipFileSource, vararg paths: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        src.copy(paths.toSet()) { p, input -> out[p] = input.readBytes().decodeToString() }
        return out
    }

    private fun failure(f: File): String = try {
        ZipFileSource(f).use { it.list() }; fail(); ""
    } catch (e: ImportException) { e.message!! }

    @Test
    fun listsNormalizedPathsAndCopiesByThem() {
        val f = zip("Game/" to "", "Game\\maps\\A.MAP" to "map", "Game/./SKELDAL.DDL" to "ddl!!", "Game//SKELDAL.DDL" to "second!")
        var closed = false
        ZipFileSource(f) { closed = true }.use { src ->
            assertEquals(listOf(SourceEntry("Game/maps/A.MAP", 3), SourceEntry("Game/SKELDAL.DDL", 5)), src.list())
            assertEquals(mapOf("Game/maps/A.MAP" to "map", "Game/SKELDAL.DDL" to "ddl!!"),
                read(src, "Game/maps/A.MAP", "Game/SKELDAL.DDL", "Game/none"))
        }
        assertTrue(closed)
    }

    @Test
    fun unsafeEmptyAndDamagedArchivesAreRefused() {
        assertTrue(failure(zip("ok.txt" to "x", "../evil.txt" to "x")).contains("nebezpečnou cestu (../evil.txt)"))
        assertEquals("Archiv je prázdný.", failure(zip("Game/" to "")))
        assertTrue(failure(tmp.newFile().apply { writeText("not a zip") }).contains("poškozený"))
    }

    @Test
    fun namesInOldCodePagesDecodeAndCopy() {
        ZipFileSource(zip("Hra/ŽLUŤOUČKÝ KŮŇ.TXT" to "852", charset = Charset.forName("IBM852"))).use { src ->
            assertEquals("Hra/ŽLUŤOUČKÝ KŮŇ.TXT", src.list().single().path)
            assertEquals("852", read(src, "Hra/ŽLUŤOUČKÝ KŮŇ.TXT").values.single())
        }
        ZipFileSource(zip("Hra/Příběh.txt" to "utf")).use { src ->
            assertEquals("Hra/Příběh.txt", src.list().single().path)
        }
    }
}
