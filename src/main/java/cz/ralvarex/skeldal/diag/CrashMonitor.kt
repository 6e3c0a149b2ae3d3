/*
 * Determines whether the previous game run ended cleanly by checking two files in the files
 * directory: a session marker and an error text file. markStarted removes any old error and writes
 * the marker with the current time. markEnded deletes the marker. consume reads both files once,
 * deletes them and maps what it found to a LastRun. friendlyMessage turns a raw error into
 * user-facing text, while engineVersion and logTail read other diagnostic files.
 */
package cz.ralvarex.skeldal.diag

import java.io.File

/**
 * Zjišťuje výsledek posledního běhu hry:
 *  - marker "game_session" zůstal po spuštění a nebyl uklizen => hra spadla,
 *  - soubor last_error.txt nese hlášku chyby z posledního běhu.
 */
class CrashMonitor(private val filesDir: File) {

    /**
     * These paths are getters, so each access builds a fresh File from filesDir and nothing is
     * cached.
     */
    private val marker get() = File(filesDir, "game_session")
    private val lastError get() = File(filesDir, "last_error.txt")

    val logFile: File get() = File(filesDir, "logs/game.log")
    val previousLogFile: File get() = File(filesDir, "logs/game.prev.log")
    val engineVersionFile: File get() = File(filesDir, "engine_version.txt")

    fun markStarted() {
        lastError.delete()
        marker.writeText(System.currentTimeMillis().toString())
    }

    /** A normal end of the game: without the marker, consume reports no crash. */
    fun markEnded() {
        marker.delete()
    }

    /**
     * While the game process is alive this returns Ok and leaves both files untouched. Otherwise
     * error text takes priority over the marker. For example, if the marker exists and the error
     * file holds "Out of Memory", the result is Error("Out of Memory"). If the marker exists but
     * the error file is missing or blank, the result is Crashed. Both files are deleted, so a
     * second call returns Ok.
     */
    fun consume(gameProcessAlive: Boolean): LastRun {
        if (gameProcessAlive) return LastRun.Ok
        // Because the text is trimmed, an error file containing only whitespace counts as no
        // error.
        val errorText = lastError.takeIf { it.isFile }?.readText()?.trim().orEmpty()
        val markerPresent = marker.exists()
        marker.delete()
        lastError.delete()
        return when {
            errorText.isNotEmpty() -> LastRun.Error(errorText)
            markerPresent -> LastRun.Crashed
            else -> LastRun.Ok
        }
    }

    sealed class LastRun {
        object Ok : LastRun()
        data class Error(val message: String) : LastRun()
        object Crashed : LastRun()
    }

    data class FriendlyError(val text: String, val offerCheck: Boolean)

    companion object {
        /**
         * Převede surovou hlášku chyby na srozumitelný text pro uživatele.
         */
        fun friendlyMessage(raw: String): FriendlyError {
            // The branches are checked in order using case-insensitive substring matching. A
            // message containing both "Failed to open file" and "configuration" therefore gets the
            // missing-files text with offerCheck true.
            return when {
                raw.contains("Game data not found", ignoreCase = true) ||
                    raw.contains("Can't open resource file", ignoreCase = true) ||
                    raw.contains("Failed to open file", ignoreCase = true) ||
                    raw.contains("not been found", ignoreCase = true) ->
                    FriendlyError(
                        "Hru se nepodařilo spustit, protože nebyly nalezeny potřebné herní soubory.",
                        offerCheck = true,
                    )
                raw.contains("skeldal.ini", ignoreCase = true) ||
                    raw.contains("configuration", ignoreCase = true) ->
                    FriendlyError(
                        "Hru se nepodařilo spustit kvůli chybě v konfiguraci. Zkuste v Nastavení " +
                            "obnovit výchozí hodnoty.",
                        offerCheck = false,
                    )
                raw.contains("Memory", ignoreCase = true) ->
                    FriendlyError(
                        "Hra skončila, protože zařízení nemá dost paměti. Zavřete jiné aplikace a zkuste to znovu.",
                        offerCheck = false,
                    )
                else -> FriendlyError("Hra skončila s chybou.", offerCheck = true)
            }
        }
    }

    /**
     * Newlines become spaces so a multi-line version file fits on one report line. The result is
     * "?" when the file is absent.
     */
    fun engineVersion(): String =
        engineVersionFile.takeIf { it.isFile }?.readText()?.trim()?.replace('\n', ' ') ?: "?"

    fun logTail(lines: Int): String {
        // With no log file this returns an empty string. Otherwise the whole file is read and only
        // the last `lines` lines are kept.
        val file = logFile.takeIf { it.isFile } ?: return ""
        return file.readLines().takeLast(lines).joinToString("\n")
    }
}
