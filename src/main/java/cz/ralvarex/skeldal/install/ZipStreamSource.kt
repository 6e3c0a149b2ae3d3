/*
 * Reads a ZIP archive as a forward-only stream, listing its file entries with sizes and then
 * copying selected ones to a callback. Each list or copy call invokes the factory again through
 * read, which buffers the stream and turns ZIP, I/O and name-decoding failures into
 * ImportException. Both passes normalize names through PathRules and keep the first entry per
 * path, so copy serves the same entries list reported.
 */
package cz.ralvarex.skeldal.install

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Zdroj z ZIP proudu. Kanonické cesty se počítají rovnou při čtení. Archiv se otevře dvakrát:
 * [list] zjistí velikosti čtením dat záznamů, [copy] předá data vybraných záznamů.
 */
class ZipStreamSource(private val open: () -> InputStream) : ImportSource {

    override fun list(): List<SourceEntry> {
        val out = ArrayList<SourceEntry>()
        val seen = HashSet<String>()
        read { zis ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val entry = zis.nextEntry ?: break
                if (entry.isDirectory) continue
                val path = PathRules.normalize(entry.name)
                    ?: throw ImportException("Archiv obsahuje nebezpečnou cestu (${entry.name}) a nebyl importován.")
                var bytes = 0L
                // Sizes are the decompressed bytes drained here: reads of 65536, 65536 and 10
                // bytes give 131082.
                while (true) { val n = zis.read(buf); if (n < 0) break; bytes += n }   // entry.size není spolehlivá → stream
                if (seen.add(path)) out += SourceEntry(path, bytes)                    // keep-first při exaktním duplicitě
            }
        }
        // A stream yielding no entries, such as non-ZIP data, also ends here.
        if (out.isEmpty()) throw ImportException("Archiv je prázdný nebo to není ZIP soubor.")
        return out
    }

    override fun copy(paths: Set<String>, sink: (String, InputStream) -> Unit) {
        val served = HashSet<String>()
        read { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                if (entry.isDirectory) continue
                val path = PathRules.normalize(entry.name) ?: continue
                // served keeps a later duplicate from reaching sink twice.
                if (path !in paths || !served.add(path)) continue
                // sink may close its stream without closing zis, which the loop still reads.
                sink(path, NonClosing(zis))
            }
        }
    }

    /** Obal, který neuzavírá vnitřní ZIP proud. */
    private class NonClosing(input: InputStream) : java.io.FilterInputStream(input) { override fun close() { } }

    private fun read(block: (ZipInputStream) -> Unit) {
        try {
            val raw = open()
            // An already buffered stream is not wrapped a second time.
            val source = if (raw is BufferedInputStream) raw else BufferedInputStream(raw, 8192)
            ZipInputStream(source).use { block(it) }
        } catch (e: ImportException) {
            throw e
        } catch (e: java.util.zip.ZipException) {
            throw ImportException("Archiv ZIP je poškozený nebo nepodporovaný.", e)
        } catch (e: java.io.IOException) {
            throw ImportException("Archiv se nepodařilo přečíst.", e)
        } catch (e: IllegalArgumentException) {
            // Nedekódovatelný název záznamu
            throw ImportException("Archiv ZIP je poškozený nebo nepodporovaný.", e)
        }
    }
}
