/*
 * Checks that ZipStreamSource lists an archive's files by normalized path and copies a chosen
 * subset, reading through a function that opens a new stream. It also checks that unsafe paths,
 * non-ZIP bytes, damaged deflate data and read failures each become an ImportException with its
 * own message.
 */
package cz.ralvarex.skeldal.install

import cz.ralvarex.skeldal.saves.zipOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.IOException

class ZipStreamSourceTest {
    /**
     * The lambda builds a new stream on every call, so list and copy each read the archive from
     * its start.
     */
    private fun source(bytes: ByteArray) = ZipStreamSource { ByteArrayInputStream(bytes) }

    @Test
    fun listsAndCopiesAZipStream() {
        // The directory entry is left out, and the backslash and "./" forms both normalize to
        // Data/Map.dat.
        val zip = source(zipOf("Data/" to null, "Data\\Map.dat" to "abc".toByteArray(),
            "Data/./Map.dat" to "second".toByteArray(), "readme.txt" to "hi".toByteArray(), "skeldal.ini" to "x=1".toByteArray()))
        // Sizes come from the data; of two entries with one path the first wins.
        assertEquals(listOf(SourceEntry("Data/Map.dat", 3), SourceEntry("readme.txt", 2), SourceEntry("skeldal.ini", 3)), zip.list())
        val got = LinkedHashMap<String, String>()
        // The sink closes each stream; the archive must still reach the next entry.
        zip.copy(setOf("Data/Map.dat", "skeldal.ini")) { path, input -> got[path] = input.use { it.readBytes().decodeToString() } }
        assertEquals(mapOf("Data/Map.dat" to "abc", "skeldal.ini" to "x=1"), got)
    }

    @Test
    fun refusesUnsafeEmptyDamagedAndUnreadableArchives() {
        fun refused(zip: ZipStreamSource) = assertThrows(ImportException::class.java) { zip.list() }.message!!
        // One bad path refuses the whole archive, even though a safe entry comes before it.
        assertEquals("Archiv obsahuje nebezpečnou cestu (../evil) a nebyl importován.", refused(source(zipOf("ok" to byteArrayOf(1), "../evil" to byteArrayOf(1)))))
        assertEquals("Archiv je prázdný nebo to není ZIP soubor.", refused(source("not a zip".toByteArray())))
        val good = zipOf("big" to ByteArray(4000) { (it * 7).toByte() })
        // 30 is the fixed length of a ZIP local header and 3 is the length of "big", so index 33
        // is the first deflate byte.
        val corrupt = good.copyOf().also { it[30 + 3] = 0xFF.toByte() } // the deflate data: a reserved block type
        assertEquals("Archiv ZIP je poškozený nebo nepodporovaný.", refused(source(corrupt)))
        // Cutting the archive to 60 bytes, or an opener that throws, gives the read-failure
        // message and not the damaged one.
        assertEquals("Archiv se nepodařilo přečíst.", refused(source(good.copyOf(60))))
        assertEquals("Archiv se nepodařilo přečíst.", refused(ZipStreamSource { throw IOException("gone") }))
    }
}
