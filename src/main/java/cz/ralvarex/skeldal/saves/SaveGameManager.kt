package cz.ralvarex.skeldal.saves

import cz.ralvarex.skeldal.install.ImportException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Správa souborů uložených pozic v `sav/`.
 *
 * Uložené pozice se poznají podle jména ([isSaveName]: `sav.*` nebo `*.sav`), bez ohledu na
 * velikost písmen.
 *
 * Import: z archivů se extrahují jen základní jména matící [isSaveName]; cesty s `..` se odmítají.
 * Vše jde nejdřív do dočasného adresáře; teprve po úspěšném přečtení celého archivu se stávající
 * saves zálohují a nové nainstalují. Selhání = `ImportException` a saves zůstanou.
 */
class SaveGameManager(
    private val savesDir: File,
    private val backupDir: File,
) {
    data class ImportResult(val imported: Int, val skipped: Int, val backup: File?)

    data class Summary(val count: Int, val newest: Long, val totalBytes: Long)

    /** Souhrn: kolik pozic je uloženo, kdy naposledy a kolik zabírají. */
    fun summary(): Summary {
        val files = saveFiles(savesDir)
        return Summary(
            count = files.size,
            newest = files.maxOfOrNull { it.lastModified() } ?: 0L,
            totalBytes = files.sumOf { it.length() },
        )
    }

    /** Exportuje všechny uložené pozice jako jeden ZIP do [out] a vrátí jejich počet. */
    fun export(out: OutputStream, appVersion: String): Int {
        val files = saveFiles(savesDir)
        // Throws rather than writing an archive that holds only the manifest.
        if (files.isEmpty()) throw ImportException("Zatím nemáte žádné uložené pozice.")
        zipFiles(files, out, appVersion)
        return files.size
    }

    /**
     * Importuje pozice ze ZIPu získaného [open] **slučovacím** způsobem: nainstaluje jen ty
     * soubory ze ZIPu, které lze přijmout ([isSaveName]). Zálohuje stávající `sav/` a přepíše jen
     * soubory stejného jména ([install]); ostatní pozice, které ZIP nenese, zůstanou. Bezpečnost
     * viz třída.
     */
    fun import(open: () -> InputStream, appVersion: String): ImportResult =
        withExtracted(open) { incoming, skipped ->
            val backup = backupCurrent(appVersion) // záloha PŘED zapsáním (install jen přepíše jména)
            install(incoming)
            ImportResult(imported = incoming.size, skipped = skipped, backup = backup)
        }

    /**
     * Obnoví pozice ze ZIPu [backup] s **nahrazením**: vyprázdní stávající `sav/` a nainstaluje
     * ZIP. Pojistná záloha aktuálního stavu se udělá přes [backupCurrent] **dřív** než se
     * pozice smažou a dojde na [install].
     */
    fun restore(backup: File, appVersion: String): ImportResult =
        withExtracted({ backup.inputStream() }) { incoming, skipped ->
            val safetyBackup = backupCurrent(appVersion) // pojistka = dnešní stav pro „vrátit zpět"
            // Runs only after the safety backup exists, so the deleted saves can still be
            // recovered from it.
            for (f in saveFiles(savesDir)) f.delete() // obnovení == nahrazení, nejen přepsání jmen
            install(incoming)
            ImportResult(imported = incoming.size, skipped = skipped, backup = safetyBackup)
        }

    /**
     * Smaže všechny uložené pozice v `sav/`; nejdřív vytvoří záložní ZIP. Vrátí počet smazaných
     * souborů a zálohu (nebo `null`, nebylo-li co zálohovat).
     */
    fun deleteAll(appVersion: String): Pair<Int, File?> {
        // Backs up before deleting; `null` when `sav/` has no saves, and then nothing is deleted
        // either.
        val backup = backupCurrent(appVersion)
        var deleted = 0
        for (f in saveFiles(savesDir)) {
            if (f.delete()) deleted++
        }
        return deleted to backup
    }

    /** Existující záložní ZIPy, od nejnovější. */
    fun backups(): List<File> =
        backupDir.listFiles { f -> f.isFile && f.name.endsWith(".zip") }
            ?.sortedByDescending { it.name }
            .orEmpty()

    // --- interní ---

    /**
     * Nainstaluje přijaté save soubory do `sav/`. Je **přírůstková**: dosavadní pozice NEMAŽE –
     * přepíše jen soubor stejného jména, ostatní nechá být (obnova s nahrazením = [restore]).
     * Čas poslední změny zdrojového souboru se přenese na nainstalovaný soubor.
     */
    private fun install(incoming: List<File>) {
        savesDir.mkdirs()
        for (f in incoming) {
            val dst = File(savesDir, f.name)
            f.copyTo(dst, overwrite = true)
            // Keeps the time from the archive, so `summary().newest` reflects when the save was
            // made rather than when it was imported.
            dst.setLastModified(f.lastModified())
        }
    }

    /**
     * Rozbalí ZIP z [open] do dočasného adresáře (s limity proti ZIP-bombě) a extrahuje z něj jen
     * save soubory ([isSaveName]); jiná jména a cesty s `..` se nepřijmou. Pak předá nalezené
     * soubory (a počet odmítnutých) do [block]. Dočasný adresář se v každém případě uklidí.
     * Selhání čtení = [ImportException].
     */
    private fun <T> withExtracted(
        open: () -> InputStream,
        block: (incoming: List<File>, skipped: Int) -> T,
    ): T {
        val tmp = File(savesDir.parentFile, "saves_import_tmp")
        // Clears leftovers from an earlier interrupted import; otherwise `saveFiles(tmp)` would
        // pick up their files as incoming.
        tmp.deleteRecursively()
        tmp.mkdirs()
        try {
            var skipped = 0
            var total = 0L
            try {
                // `open()` is called inside the try, so a failure to open is also reported as an
                // `ImportException`.
                ZipInputStream(open().buffered()).use { zin ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val e = zin.nextEntry ?: break
                        if (e.isDirectory) continue
                        // slip-guard sám od sebe – do tmp jde JEN validní save jméno, vždy základní jméno.
                        val name = e.name.substringAfterLast('/').substringAfterLast('\\')
                        // Rejects on the full entry name, so a `..` anywhere in the path refuses
                        // the entry even though only the base name would be written. The manifest
                        // is dropped without raising `skipped`.
                        if (".." in e.name || !isSaveName(name)) {
                            if (name != MANIFEST) skipped++ // manifest se mezi odmítnuté nepočítá
                            continue
                        }
                        val out = File(tmp, name)
                        FileOutputStream(out).use { fos ->
                            var copied = 0L
                            while (true) {
                                val n = zin.read(buf)
                                if (n < 0) break
                                copied += n
                                total += n
                                // `copied` restarts for each entry, `total` spans the whole
                                // archive. Both are checked before the chunk is written, so tmp
                                // never holds more than 64 MB per file or 512 MB overall.
                                if (copied > MAX_FILE || total > MAX_TOTAL)
                                    throw ImportException("Archiv je příliš velký na to, aby obsahoval uložené pozice.")
                                fos.write(buf, 0, n)
                            }
                        }
                        // `ZipEntry.time` is -1 when the archive stores no time; the extraction
                        // time is then kept.
                        if (e.time > 0) out.setLastModified(e.time)
                    }
                }
            } catch (e: ImportException) {
                // Size-limit errors leave unchanged, before the general handlers below.
                throw e
            } catch (e: ZipException) {
                // `ZipException` is an `IOException`, so this handler has to stay ahead of the
                // general one or corrupt archives get the generic message.
                throw ImportException("Soubor není platný ZIP archiv nebo je poškozený.", e)
            } catch (e: IOException) {
                throw ImportException("Soubor se nepodařilo přečíst.", e)
            }

            // Lists tmp rather than counting entries. Two entries with the same base name leave
            // one file (the later overwrites), so `imported` counts distinct names.
            val incoming = saveFiles(tmp)
            if (incoming.isEmpty())
                throw ImportException("Vybraný soubor neobsahuje žádné uložené pozice hry.")
            // `block` runs inside the try, so tmp is deleted only after `install` has copied from
            // it.
            return block(incoming, skipped)
        } finally {
            tmp.deleteRecursively()
        }
    }

    /**
     * Exportuje konkrétně vybrané pozice do [out]. Využívá stejný mechanizmus jako plný export;
     * vyžaduje alespoň jeden soubor.
     */
    fun exportFiles(files: List<File>, out: OutputStream, appVersion: String) {
        if (files.isEmpty()) throw ImportException("Nejsou vybrané žádné pozice.")
        zipFiles(files, out, appVersion)
    }

    /** Okamžitě vytvoří „Zálohu teď" z aktuálních pozic a vyčistí staré zálohy. */
    fun backupNow(appVersion: String): File? = backupCurrent(appVersion)

    /** Zazipuje aktuální pozice do nového souboru v [backupDir] (nebo `null`, nejsou-li čím). */
    private fun backupCurrent(appVersion: String): File? {
        val files = saveFiles(savesDir)
        if (files.isEmpty()) return null
        backupDir.mkdirs()
        // časové razítko včetně milisekund
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(Date())
        // The fixed-width stamp makes name order equal creation order. `backups()` sorts by name
        // and relies on this, e.g. `zaloha-20240102-…` sorts after `zaloha-20240101-…`.
        val out = File(backupDir, "zaloha-$stamp.zip")
        // The new zip is written before pruning, so it counts among the kept `MAX_BACKUPS`. With
        // six zips present, the one with the lowest name is deleted.
        out.outputStream().use { zipFiles(files, it, appVersion) }
        // udrž jen posledních MAX_BACKUPS
        backups().drop(MAX_BACKUPS).forEach { it.delete() }
        return out
    }

    private fun zipFiles(files: List<File>, out: OutputStream, appVersion: String) {
        ZipOutputStream(out.buffered()).use { zip ->
            zip.putNextEntry(ZipEntry(MANIFEST))
            // The manifest goes first. On import it is not a save name and is skipped without
            // counting.
            zip.write(
                ("Brány Skeldalu - uložené pozice\nverze aplikace: $appVersion\n" +
                    "souborů: ${files.size}\nvytvořeno: ${Date()}\n").toByteArray(Charsets.UTF_8),
            )
            zip.closeEntry()
            for (f in files) {
                // zachovej čas poslední změny souboru v položce archivu
                zip.putNextEntry(ZipEntry(f.name).also { it.time = f.lastModified() })
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    companion object {
        const val MANIFEST = "skeldal-saves.txt"
        const val MAX_BACKUPS = 5
        private const val MAX_FILE = 64L * 1024 * 1024 // 64 MB / soubor
        private const val MAX_TOTAL = 512L * 1024 * 1024 // 512 MB celkem

        /**
         * Smí tenhle základní název (po zahození cest) přijít ze save-archivu? Uložená pozice je
         * `sav.*` nebo `*.sav`, bez ohledu na velikost písmen. Prázdná jména, lomítka a `..` na
         * začátku se odmítají.
         */
        fun isSaveName(name: String): Boolean {
            if (name.isEmpty()) return false
            // Base names starting with `..` are refused here. `withExtracted` additionally refuses
            // `..` anywhere in the entry path.
            if ('/' in name || '\\' in name || name.startsWith("..")) return false // nikdy nepustit cesty/slip
            // Lowercasing makes `SAV.001` and `GAME.SAV` match too.
            val n = name.lowercase()
            return n.startsWith("sav.") || n.endsWith(".sav")
        }

        /** Save soubory v [dir] (adresář nemusí existovat), seřazené podle jména. */
        fun saveFiles(dir: File): List<File> =
            dir.listFiles { f -> f.isFile && isSaveName(f.name) }?.sortedBy { it.name }.orEmpty()
    }
}
