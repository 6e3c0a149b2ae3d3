package cz.ralvarex.skeldal.install

import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.util.zip.ZipFile

/**
 * Zdroj ze souboru ZIP ([ZipFile] = náhodný přístup). Cesty se kanonizují HNED při
 * listování; kódování názvů se zkouší postupně podle [CHARSETS].
 */
class ZipFileSource(
    private val file: File,
    /** Voláno na konci [close]. */
    private val onClose: () -> Unit = {},
) : ImportSource, AutoCloseable {
    private var zip: ZipFile? = null
    private val entryByPath = HashMap<String, String>()

    override fun list(): List<SourceEntry> {
        var lastNameFailure: Exception? = null
        for (charset in CHARSETS) {
            var opened: ZipFile? = null
            try {
                opened = ZipFile(file, charset)
                val out = ArrayList<SourceEntry>()
                // Drop mappings left by an earlier charset attempt that failed partway through.
                entryByPath.clear()
                for (entry in opened.entries()) {
                    if (entry.isDirectory) continue
                    val path = PathRules.normalize(entry.name)
                        ?: throw ImportException("Archiv obsahuje nebezpečnou cestu (${entry.name}) a nebyl importován.")
                    // Více záznamů se stejnou cestou po normalizaci splyne — keep-first.
                    if (entryByPath.putIfAbsent(path, entry.name) == null) {
                        // ZipEntry.size is -1 when unknown; it is reported as 0.
                        out += SourceEntry(path, entry.size.coerceAtLeast(0L))
                    }
                }
                // Swap in the new handle only after every name decoded, so copy() reads with the
                // same charset that produced the paths. The previous handle is closed here.
                zip?.close(); zip = opened
                if (out.isEmpty()) throw ImportException("Archiv je prázdný.")
                return out
            } catch (e: ImportException) {
                throw e                              // nebezpečná cesta / prázdný archiv propaguj
            } catch (e: IllegalArgumentException) {
                lastNameFailure = e                  // názvy nejdou v tomto kódování dekódovat → další kódování
            } catch (e: java.util.zip.ZipException) {
                // "MALFORMED" / "invalid" v hlášce = chyba kódování názvu → zkusí se další kódování;
                // jiná chyba ZIP kontejneru znamená poškozený archiv.
                if (e.message?.contains("MALFORMED", ignoreCase = true) == true ||
                    e.message?.contains("invalid", ignoreCase = true) == true) {
                    lastNameFailure = e
                } else {
                    throw ImportException("Soubor není platný ZIP archiv nebo je poškozený.", e)
                }
            } catch (e: java.io.IOException) {
                throw ImportException("Archiv se nepodařilo přečíst.", e)
            } finally {
                // A handle that was not swapped in (a name failed to decode, a path was refused)
                // is closed with its attempt.
                if (opened !== zip) opened?.close()
            }
        }
        throw ImportException("Názvy souborů v archivu mají nepodporované kódování.", lastNameFailure)
    }

    override fun copy(paths: Set<String>, sink: (String, InputStream) -> Unit) {
        // Precondition: list() completed successfully on this instance. After close() this fails
        // too.
        val z = zip ?: error("list() first")
        try {
            for (path in paths) {
                val actual = entryByPath[path] ?: continue
                val entry = z.getEntry(actual) ?: continue
                // The sink gets a wrapper so it cannot close the entry stream; `use` closes the
                // real one.
                z.getInputStream(entry).use { sink(path, NonClosing(it)) }
            }
        } catch (e: java.util.zip.ZipException) {
            throw ImportException("Archiv ZIP je poškozený (chyba při rozbalování).", e)
        }
    }

    override fun close() {
        // Close failures are ignored so that onClose always runs.
        try { zip?.close() } catch (_: java.io.IOException) { }
        zip = null
        onClose()
    }

    private class NonClosing(input: InputStream) : FilterInputStream(input) { override fun close() { } }

    companion object {
        /**
         * UTF-8 is tried first. Code pages this JVM lacks are left out. ISO-8859-1 maps every
         * byte, so it works as the last resort.
         */
        val CHARSETS = listOfNotNull(
            Charsets.UTF_8,
            runCatching { Charset.forName("IBM852") }.getOrNull(),
            runCatching { Charset.forName("IBM437") }.getOrNull(),
            Charsets.ISO_8859_1,
        )
    }
}
