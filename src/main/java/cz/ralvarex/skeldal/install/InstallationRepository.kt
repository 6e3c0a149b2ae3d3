/*
 * Stores one game installation as a properties record at installations/default.properties under
 * filesDir, next to the extracted game files in the game subdirectory. save writes every
 * Installation field as a string. load parses the fields back and uses defaults for missing or
 * unparsable values. delete removes both the game directory and the record. Lists are stored
 * comma-joined and read back through splitList, and enum fields are stored by name and read back
 * through enumOr.
 */
package cz.ralvarex.skeldal.install

import java.io.File
import java.io.IOException
import java.util.Properties

/**
 * Persists the active game installation: metadata in a properties file and game files under
 * `files/game/`. Holds a single installation, identified by [Installation.id].
 */
class InstallationRepository(private val filesDir: File) {

    /**
     * Computed from filesDir on each access, so hasGameFiles and delete always look at the same
     * location.
     */
    val gameDir: File get() = File(filesDir, "game")

    private val metaFile: File get() = File(filesDir, "installations/default.properties")

    data class Installation(
        val id: String,
        val type: GameInstallationDetector.SourceType,
        val status: GameInstallationDetector.Status,
        val sourceName: String,
        val importedAt: Long,
        val fileCount: Int,
        val totalBytes: Long,
        val musicTracks: Int,
        val hasIntroVideo: Boolean,
        val languages: List<String>,
        val missingExpected: List<String>,
    )

    /** True when the game directory contains SKELDAL.DDL. */
    fun hasGameFiles(): Boolean = File(gameDir, GameInstallationDetector.DDL).isFile

    fun load(): Installation? {
        if (!metaFile.isFile) return null
        val props = Properties()
        try {
            metaFile.inputStream().use { props.load(it) }
        } catch (e: Exception) {
            return null // corrupt metadata behaves like no installation
        }
        // Each field falls back to a default when it is absent or unparsable, so importedAt=abc
        // becomes 0 and type=BOGUS becomes UNKNOWN; any exception while building the record still
        // yields null.
        return try {
            Installation(
                id = props.getProperty("id", "default"),
                type = enumOr(props.getProperty("type"),
                    GameInstallationDetector.SourceType.UNKNOWN),
                status = enumOr(props.getProperty("status"),
                    GameInstallationDetector.Status.VALID),
                sourceName = props.getProperty("sourceName", ""),
                importedAt = props.getProperty("importedAt", "0").toLongOrNull() ?: 0L,
                fileCount = props.getProperty("fileCount", "0").toIntOrNull() ?: 0,
                totalBytes = props.getProperty("totalBytes", "0").toLongOrNull() ?: 0L,
                musicTracks = props.getProperty("musicTracks", "0").toIntOrNull() ?: 0,
                hasIntroVideo = props.getProperty("hasIntroVideo", "false").toBoolean(),
                languages = splitList(props.getProperty("languages", "")),
                missingExpected = splitList(props.getProperty("missingExpected", "")),
            )
        } catch (e: Exception) {
            null
        }
    }

    @Throws(IOException::class)
    fun save(inst: Installation) {
        val props = Properties()
        // The schema version is written with the other fields but is not read back by load.
        props.setProperty("schemaVersion", SCHEMA_VERSION.toString())
        props.setProperty("id", inst.id)
        props.setProperty("type", inst.type.name)
        props.setProperty("status", inst.status.name)
        props.setProperty("sourceName", inst.sourceName)
        props.setProperty("importedAt", inst.importedAt.toString())
        props.setProperty("fileCount", inst.fileCount.toString())
        props.setProperty("totalBytes", inst.totalBytes.toString())
        props.setProperty("musicTracks", inst.musicTracks.toString())
        props.setProperty("hasIntroVideo", inst.hasIntroVideo.toString())
        props.setProperty("languages", inst.languages.joinToString(","))
        props.setProperty("missingExpected", inst.missingExpected.joinToString(","))
        metaFile.parentFile?.mkdirs()
        // Properties go to a sibling .tmp file first and are then renamed over the record, so a
        // write that is interrupted leaves the previous record untouched.
        val tmp = File(metaFile.path + ".tmp")
        tmp.outputStream().use { props.store(it, "Skeldal installation") }
        // If the rename fails, delete the existing metadata file and retry once.
        if (!tmp.renameTo(metaFile)) {
            metaFile.delete()
            tmp.renameTo(metaFile)
        }
    }

    /**
     * Removes the game directory tree first and then the record; if both deletions succeed, load
     * returns null and hasGameFiles returns false.
     */
    fun delete() {
        gameDir.deleteRecursively()
        metaFile.delete()
    }

    /**
     * Reverses the comma join used by save, trimming each item and dropping blanks: " cs, ,en"
     * gives [cs, en], and an empty string gives an empty list.
     */
    private fun splitList(s: String): List<String> =
        s.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Maps a stored enum name back to its constant and returns def when the value is null or names
     * no constant of T.
     */
    private inline fun <reified T : Enum<T>> enumOr(v: String?, def: T): T =
        try {
            if (v == null) def else enumValueOf<T>(v)
        } catch (e: IllegalArgumentException) {
            def
        }

    companion object {
        const val SCHEMA_VERSION = 1
    }
}
