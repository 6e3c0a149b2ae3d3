package cz.ralvarex.skeldal.install

import java.io.File

/**
 * Naimportuje data hry ze zdroje do vnitřní složky aplikace.
 *
 * Postup je bezpečný: data se kopírují do dočasné složky, ověří se, že odpovídají očekávané
 * instalaci, a teprve potom se atomicky vymění za stávající verzi. Při jakékoli chybě zůstane
 * beze změny buď nová, nebo původní instalace — nikdy nic napůl.
 */
class GameImporter(
    private val repo: InstallationRepository,
    /** Pracovní prostor pro dočasné složky importu. */
    private val workDir: File,
    private val freeSpace: () -> Long,
) {

    enum class Phase { LISTING, VALIDATING, COPYING, VERIFYING }
    data class Progress(val phase: Phase, val copiedBytes: Long = 0, val totalBytes: Long = 0)

    /** Hodí [ImportException] s lidsky čitelnou hláškou. */
    fun import(source: ImportSource, sourceName: String, onProgress: (Progress) -> Unit): InstallationRepository.Installation {
        onProgress(Progress(Phase.LISTING))
        val entries = source.list()

        onProgress(Progress(Phase.VALIDATING))
        // An invalid source aborts before anything is written.
        val result = GameInstallationDetector.detect(entries)
        if (result.status == GameInstallationDetector.Status.INVALID) {
            throw ImportException(
                "Ve vybraném umístění nebyl nalezen soubor SKELDAL.DDL. " +
                    "Vyberte složku (nebo ZIP) s instalací hry Brány Skeldalu."
            )
        }

        // For example, 300 MB of game data needs 400 MB free.
        val needed = result.totalBytes + SAFETY_MARGIN
        val free = freeSpace()
        if (free < needed) {
            throw ImportException(
                "Není dost volného místa. Potřeba cca ${needed / MB} MB, dostupných ${free / MB} MB."
            )
        }

        // --- kopie do dočasné složky (game_import_tmp) ---
        val incoming = File(workDir, "game_import_tmp")
        // Leftovers from an interrupted import are removed, so mkdirs must create the directory
        // afresh.
        incoming.deleteRecursively()
        if (!incoming.mkdirs()) throw ImportException("Nelze vytvořit dočasnou složku pro import.")

        try {
            // Klíčem je cesta ve zdroji (s kořenovým prefixem), hodnotou položka instalace.
            val toCopy: Map<String, SourceEntry> = result.files
                .associateBy { result.rootPrefix + it.path }
            // This is a running total across all files, so progress covers the whole import.
            var copied = 0L

            val buf = ByteArray(64 * 1024)
            onProgress(Progress(Phase.COPYING, 0, result.totalBytes))
            source.copy(toCopy.keys) { srcPath, input ->
                val dst = resolveInside(incoming, toCopy.getValue(srcPath).path)
                dst.parentFile?.mkdirs()
                dst.outputStream().use { out ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        copied += n
                        onProgress(Progress(Phase.COPYING, copied, result.totalBytes))
                    }
                }
            }

            // --- ověřit, že každý soubor existuje a má správnou velikost ---
            onProgress(Progress(Phase.VERIFYING, copied, result.totalBytes))
            for (e in result.files) {
                val f = File(incoming, e.path)
                // This also catches files the source never delivered.
                if (!f.isFile || f.length() != e.size) {
                    throw ImportException("Soubor ${e.path} se nezkopíroval celý. Zkuste import znovu.")
                }
            }

            // --- atomická výměna: game -> game_old, incoming -> game ---
            val live = repo.gameDir
            val trash = File(workDir, "game_old")
            // A leftover game_old is cleared so the rename has a free target.
            trash.deleteRecursively()
            // On a first import there is no live directory, so nothing is moved aside.
            if (live.exists() && !live.renameTo(trash)) {
                throw ImportException("Předchozí data nelze nahradit.")
            }
            if (!incoming.renameTo(live)) {
                // Pokus o návrat starých dat, ať se nic neztratí.
                trash.renameTo(live)
                throw ImportException("Data se nepodařilo uložit do úložiště aplikace.")
            }
            // Old data is deleted only after the new data is in place.
            trash.deleteRecursively()

            val installation = InstallationRepository.Installation(
                id = "default",
                type = result.sourceType,
                status = result.status,
                sourceName = sourceName,
                importedAt = System.currentTimeMillis(),
                fileCount = result.files.size,
                totalBytes = result.totalBytes,
                musicTracks = result.musicTracks,
                hasIntroVideo = result.hasIntroVideo,
                languages = result.languages,
                missingExpected = result.missingExpected,
            )
            // The id is always "default", so each save replaces the previous record.
            repo.save(installation)
            return installation
        } finally {
            // Při neúspěchu po výměně je 'incoming' už tak jako tak prázdné/přesunuté;
            // při kterékoli chybě před výměnou jej zahodit celý.
            incoming.deleteRecursively()
        }
    }

    /**
     * Znovu ověří uloženou instalaci na disku.
     * Nenačítá obsah souborů.
     */
    fun verifyInstalled(): GameInstallationDetector.Result? {
        if (!repo.gameDir.isDirectory) return null
        val result = GameInstallationDetector.detect(DirectorySource(repo.gameDir).list())
        val prev = repo.load()
        repo.save(
            (prev ?: InstallationRepository.Installation(
                id = "default",
                type = result.sourceType,
                status = result.status,
                sourceName = "",
                importedAt = repo.gameDir.lastModified(),
                fileCount = 0,
                totalBytes = 0,
                musicTracks = 0,
                hasIntroVideo = false,
                languages = emptyList(),
                missingExpected = emptyList(),
            )).copy(
                type = if (prev == null || prev.type == GameInstallationDetector.SourceType.UNKNOWN)
                    result.sourceType else prev.type,
                status = result.status,
                fileCount = result.files.size,
                totalBytes = result.totalBytes,
                musicTracks = result.musicTracks,
                hasIntroVideo = result.hasIntroVideo,
                languages = result.languages,
                missingExpected = result.missingExpected + result.missingRequired,
            )
        )
        return result
    }

    /** Vrátí soubor výhradně uvnitř root; chrání před "../" v rozbitém ZIPu. */
    private fun resolveInside(root: File, relative: String): File {
        val out = File(root, relative).canonicalFile
        // The appended separator stops a sibling like game_import_tmp2 from passing, and it
        // rejects root itself.
        if (!out.path.startsWith(root.canonicalPath + File.separator)) {
            throw ImportException("Neplatná cesta v souboru: $relative")
        }
        return out
    }

    companion object {
        const val MB = 1024L * 1024L
        const val SAFETY_MARGIN = 100 * MB
    }
}
