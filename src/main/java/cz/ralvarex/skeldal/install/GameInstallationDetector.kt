/*
 * Finds the game data folder among a flat list of source entries and summarizes it as a Result.
 * The folder is located through SKELDAL.DDL, and every entry under it is rebased to a
 * folder-relative path. The file names at that folder's top level decide the source type. Entries
 * are then split into accepted and skipped by extension or top directory. The status, music count,
 * intro flag and languages are derived only from accepted files, and a missing DDL yields INVALID
 * at once with empty lists.
 */
package cz.ralvarex.skeldal.install

/** Detects a usable game data set among source entries. */
object GameInstallationDetector {

    const val DDL = "SKELDAL.DDL"
    const val DEFAULT_MAP = "maps/LESPRED.MAP"

    enum class Status { VALID, INCOMPLETE, INVALID }

    enum class SourceType(val label: String) {
        STEAM("Steam"),
        GOG("GOG"),
        PC_SDL("PC verze (SDL)"),
        PC_NEW("PC verze (Steam / GOG)"),
        ORIGINAL("Původní DOS/Windows verze"),
        UNKNOWN("Neznámá verze"),
    }

    data class Result(
        val status: Status,
        /** Source-relative path of the folder holding the DDL ("" = source root). */
        val rootPrefix: String,
        val sourceType: SourceType,
        /** Accepted files, with paths relative to [rootPrefix]. */
        val files: List<SourceEntry>,
        /** Skipped binaries/dirs, with paths relative to [rootPrefix]. */
        val skipped: List<String>,
        val missingRequired: List<String>,
        val missingExpected: List<String>,
        val musicTracks: Int,
        val hasIntroVideo: Boolean,
        val languages: List<String>,
    ) {
        /**
         * Counts accepted files only; skipped entries never add to the total.
         */
        val totalBytes: Long get() = files.sumOf { it.size }
    }

    fun detect(entries: List<SourceEntry>): Result {
        // The game folder is wherever SKELDAL.DDL lives (top-most occurrence,
        // ties broken by path); an empty prefix is the source root itself.
        val prefix = entries.filter { it.name.equals(DDL, ignoreCase = true) }
            .minWithOrNull(compareBy<SourceEntry> { it.path.count { c -> c == '/' } }.thenBy { it.path })
            ?.let { it.path.substring(0, it.path.length - it.name.length) }
            ?: return Result(
                Status.INVALID, "", detectType(entries.map { it.name }),
                emptyList(), emptyList(), listOf(DDL), emptyList(), 0, false, emptyList(),
            )

        // The prefix match is case-sensitive, and an empty prefix keeps every entry unchanged.
        val rel = entries.filter { it.path.startsWith(prefix) }
            .map { it.copy(path = it.path.substring(prefix.length)) }

        // Only entries sitting directly beside the DDL feed type detection.
        val rootNames = rel.filter { '/' !in it.path }.map { it.name }
        var type = detectType(rootNames)
        // String tables under lang/<code>/*.csv still identify a newer PC port.
        if (type == SourceType.UNKNOWN && hasNewStringTables(rel)) type = SourceType.PC_NEW

        val accepted = ArrayList<SourceEntry>()
        val skipped = ArrayList<String>()
        for (entry in rel) {
            if (isSkipped(entry.path)) skipped.add(entry.path) else accepted.add(entry)
        }

        // Lower-casing lets the existence checks below ignore case.
        val paths = accepted.map { it.path.lowercase() }.toSet()
        val missingExpected = buildList {
            // The default map is the only expected file, and its absence yields INCOMPLETE rather
            // than INVALID.
            if (DEFAULT_MAP.lowercase() !in paths) add(DEFAULT_MAP)
        }
        // Nested folders under music/ also count.
        val musicTracks = accepted.count {
            it.path.lowercase().startsWith("music/") && it.name.lowercase().endsWith(".mus")
        }
        val languages = accepted.mapNotNull { entry ->
            val parts = entry.path.split('/')
            // For "lang/cz/strings.csv" this yields "cz"; the code keeps its case, so "CZ" and
            // "cz" appear separately.
            if (parts.size >= 3 && parts[0].equals("lang", ignoreCase = true)) parts[1] else null
        }.distinct().sorted()

        return Result(
            status = if (missingExpected.isEmpty()) Status.VALID else Status.INCOMPLETE,
            rootPrefix = prefix,
            sourceType = type,
            files = accepted,
            skipped = skipped,
            missingRequired = emptyList(), // DDL itself guaranteed by the early return
            missingExpected = missingExpected,
            musicTracks = musicTracks,
            hasIntroVideo = "video/intro.mgf" in paths,
            languages = languages,
        )
    }

    private val SKIPPED_EXTENSIONS = setOf("exe", "dll", "bat", "ini", "so", "pdb", "lnk")
    private val SKIPPED_DIRS = setOf("temp")

    private fun isSkipped(relPath: String): Boolean {
        // A root-level file has no top directory here, so a root file named "temp" is judged only
        // by its extension.
        val topDir = relPath.substringBefore('/', missingDelimiterValue = "")
        if (topDir.isNotEmpty() && topDir.lowercase() in SKIPPED_DIRS) return true
        // The extension comes from the last segment only, so "bin/GAME.EXE" gives "exe" and a
        // dotless name gives "".
        val ext = relPath.substringAfterLast('/').substringAfterLast('.', "")
            .lowercase()
        return ext in SKIPPED_EXTENSIONS
    }

    private fun hasNewStringTables(files: List<SourceEntry>): Boolean = files.any {
        val p = it.path.lowercase()
        // Exactly two slashes accepts "lang/cz/x.csv" but rejects "lang/x.csv" and
        // "lang/cz/sub/x.csv".
        p.startsWith("lang/") && p.count { c -> c == '/' } == 2 && p.endsWith(".csv")
    }

    private fun detectType(rootNames: List<String>): SourceType {
        val lower = rootNames.map { it.lowercase() }.toSet()
        // Branch order sets priority: a folder holding both steam_api.dll and an .exe is reported
        // as STEAM.
        return when {
            "steam_api64.dll" in lower || "steam_api.dll" in lower || "steam_appid.txt" in lower ->
                SourceType.STEAM
            "galaxy64.dll" in lower || "galaxy.dll" in lower -> SourceType.GOG
            "sdl2.dll" in lower -> SourceType.PC_SDL
            lower.any { it.endsWith(".exe") } -> SourceType.ORIGINAL
            else -> SourceType.UNKNOWN
        }
    }
}
