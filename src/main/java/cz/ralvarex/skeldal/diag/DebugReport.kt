/*
 * Writes a plain-text debug report to a stream supplied by the caller. The report covers app and
 * engine versions, device and display details, the saved installation and settings, the last two
 * game logs and a logcat dump. Sections appear in a fixed order through a single buffered writer,
 * which is flushed at the end. The stream itself is not closed here.
 */
package cz.ralvarex.skeldal.diag

import android.content.Context
import android.os.Build
import cz.ralvarex.skeldal.install.InstallationRepository
import cz.ralvarex.skeldal.settings.SettingsStore
import java.io.File
import java.io.OutputStream
import java.util.Date

/**
 * Sestaví textový ladicí report: zařízení, instalace, nastavení, logy hry a logcat.
 */
object DebugReport {

    fun write(context: Context, out: OutputStream) {
        val w = out.bufferedWriter()
        val monitor = CrashMonitor(context.filesDir)
        // If the package lookup throws, pkg is null and the app line reads "null (null)".
        val pkg = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (_: Exception) {
            null
        }

        w.appendLine("Brány Skeldalu - Android debug report")
        w.appendLine("created: ${Date()}")
        w.appendLine("app: ${pkg?.versionName} (${pkg?.longVersionCode})")
        w.appendLine("engine: ${monitor.engineVersion()}")
        w.appendLine(
            "device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}), " +
                "Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}",
        )
        w.appendLine("ABI: ${Build.SUPPORTED_ABIS.joinToString()}")
        val dm = context.resources.displayMetrics
        w.appendLine("display: ${dm.widthPixels}x${dm.heightPixels} @ ${dm.densityDpi} dpi")
        w.appendLine()

        w.appendLine("== installation ==")
        // The text "none" is written when no installation is stored.
        w.appendLine(InstallationRepository(context.filesDir).load()?.toString() ?: "none")
        w.appendLine()

        w.appendLine("== settings ==")
        w.appendLine(SettingsStore(context).load().toString())
        w.appendLine()

        section(w, "game.log (last run)", monitor.logFile)
        section(w, "game.prev.log (run before)", monitor.previousLogFile)

        w.appendLine("== logcat (this app) ==")
        w.appendLine(logcat())
        w.flush()
    }

    private fun section(w: java.io.Writer, title: String, file: File) {
        w.appendLine("== $title ==")
        // The whole file is included rather than a tail as in logTail.
        w.appendLine(if (file.isFile) file.readText() else "(none)")
        w.appendLine()
    }

    private fun logcat(): String = try {
        // The -d flag dumps the buffer and exits instead of following it. The -t 3000 option keeps
        // only the last 3000 lines. Merging stderr means logcat's own errors appear in the text.
        val proc = ProcessBuilder("logcat", "-d", "-t", "3000", "-v", "time")
            .redirectErrorStream(true)
            .start()
        // Output is read completely before waitFor, so the process cannot stall on a full pipe.
        // Any exception becomes a note in the report instead of aborting it.
        val text = proc.inputStream.bufferedReader().readText()
        proc.waitFor()
        text
    } catch (e: Exception) {
        "(logcat not available: ${e.message})"
    }
}
