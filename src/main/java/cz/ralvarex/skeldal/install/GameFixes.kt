/*
 * Overwrites known game files with corrected bytes from the open callback, finding each target
 * case-insensitively under the game folder. For each fix, apply skips it if unavailable, not found
 * or already identical, keeps a one-time backup of the original, and writes through a temporary
 * file renamed over the target.
 */
package cz.ralvarex.skeldal.install

import java.io.File
import java.io.InputStream

/**
 * Opravy původních dat hry.
 */
class GameFixes(
    private val gameDir: File,
    private val backupDir: File,
    private val open: (relativePath: String) -> InputStream?,
) {

    /** Vrátí cesty, které byly opraveny. */
    fun apply(): List<String> {
        val applied = mutableListOf<String>()
        for (rel in FIXES) {
            // A null result or any exception from open skips this fix; the stream is read fully
            // and closed.
            val fixed = (try { open(rel) } catch (e: Exception) { null })?.use { it.readBytes() } ?: continue
            val target = findIcase(gameDir, rel) ?: continue
            // Oprava už aplikovaná (idempotence) — bez zbytečného zápisu.
            if (target.length() == fixed.size.toLong() && target.readBytes().contentEquals(fixed)) continue

            backupDir.mkdirs()
            val backup = File(backupDir, target.name)
            if (!backup.exists()) target.copyTo(backup) // jednou, z čistého originálu
            val tmp = File(target.parentFile, target.name + ".tmp")
            tmp.writeBytes(fixed)
            if (!tmp.renameTo(target)) {                 // atomicky; žádné půlstavy
                // If the rename fails, the target is deleted and the rename retried; if that also
                // fails, the temporary file is removed and the path is not reported.
                target.delete()
                if (!tmp.renameTo(target)) {
                    tmp.delete()
                    continue
                }
            }
            applied.add(rel)
        }
        return applied
    }

    companion object {
        /** Relativní cesty (lomítka, bez ohledu na velikost písmen). */
        val FIXES = listOf(
            "maps/BILA_VEZ.MAP",
        )

        /** Najde soubor i při odlišné velikosti písmen. */
        fun findIcase(root: File, path: String): File? {
            var cur = root
            val parts = path.split('/')
            for ((i, name) in parts.withIndex()) {
                val exact = File(cur, name)
                cur = if (exact.exists()) {
                    exact
                } else {
                    // Falls back to the first entry whose name matches ignoring case; an
                    // unlistable folder or no match gives null.
                    cur.listFiles()?.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: return null
                }
                // The last part must be a regular file, and every earlier part must be a folder.
                if (i == parts.lastIndex) return cur.takeIf { it.isFile }
                if (!cur.isDirectory) return null
            }
            return null
        }
    }
}
