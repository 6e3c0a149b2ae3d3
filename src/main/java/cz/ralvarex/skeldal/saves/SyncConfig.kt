/*
 * Keeps save-sync settings in a private "sync" preferences file and runs SaveSync against one
 * document Uri. Each operation builds a fresh SaveSync from the app's saves directory, cache
 * directory, device identity and a known-state file. It then reads the remote document through the
 * content resolver and plans before anything is written. check only reads and plans, while
 * uploadNow narrows the plan to uploads and writes back through openWrite.
 */
package cz.ralvarex.skeldal.saves

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import cz.ralvarex.skeldal.install.ImportException
import java.io.File
import java.io.OutputStream
import java.util.UUID

/**
 * Nastavení synchronizace uložených her se souborem vybraným přes Uri.
 * Automatické nahrávání i stahování je ve výchozím stavu vypnuté.
 */
class SyncConfig(private val context: Context) {
    private val prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE)

    var uri: Uri?
        get() = prefs.getString(KEY_URI, null)?.let(Uri::parse)
        set(v) {
            // Only a real change of target makes a SaveSync forget its known state, and this
            // happens before the new Uri is stored; assigning the same Uri again leaves that state
            // intact.
            if (v?.toString() != prefs.getString(KEY_URI, null)) sync().forgetKnown()
            prefs.edit().putString(KEY_URI, v?.toString()).apply()
        }

    var autoUpload: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPLOAD, false)
        set(v) { prefs.edit().putBoolean(KEY_AUTO_UPLOAD, v).apply() }

    var autoDownload: Boolean
        get() = prefs.getBoolean(KEY_AUTO_DOWNLOAD, false)
        set(v) { prefs.edit().putBoolean(KEY_AUTO_DOWNLOAD, v).apply() }

    /** Čeká nahrání do cloudu? */
    var uploadPending: Boolean
        get() = prefs.getBoolean(KEY_PENDING, false)
        set(v) { prefs.edit().putBoolean(KEY_PENDING, v).apply() }

    /** Náhodné ID instalace, vytvořené a uložené při prvním čtení. */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE, null) ?: UUID.randomUUID().toString().also {
            // The first read stores a new UUID, so later reads return the same value until the
            // preferences are cleared.
            prefs.edit().putString(KEY_DEVICE, it).apply()
        }

    /**
     * Uses the device name from global settings; if the read fails or the value is null or blank,
     * it falls back to manufacturer plus model.
     */
    val deviceName: String get() =
        (try { Settings.Global.getString(context.contentResolver, "device_name") }
         catch (_: Exception) { null })
            ?.takeIf(String::isNotBlank)
            ?: "${Build.MANUFACTURER} ${Build.MODEL}"

    fun sync() = SaveSync(
        File(context.filesDir, "saves"), context.cacheDir,
        deviceId, deviceName,
        File(context.filesDir, "sync_known.txt"))

    /** Otevře cloudový soubor k zápisu. 'wt' ořízne obsah; když ho provider
     *  neumí, zkusí se 'w'. */
    fun openWrite(uri: Uri) = context.contentResolver
        .run { try { openOutputStream(uri, "wt") } catch (_: Exception) { null }
               ?: openOutputStream(uri, "w") }
        ?: throw ImportException("Do souboru nelze zapisovat.")

    fun uploadNow(): Int {
        val uri = uri ?: return 0
        val sync = sync()
        val remote = sync.readRemote { context.contentResolver.openInputStream(uri) }
        val report = sync.plan(remote).uploadOnly()
        // With nothing to upload, the remote's local directory is deleted if present and nothing
        // is written; otherwise apply opens the target lazily via openWrite and the upload count
        // is returned.
        if (report.uploadCount == 0) {
            remote.dir?.deleteRecursively()
            return 0
        }
        return sync.apply(remote, report, { openWrite(uri) }).uploaded
    }

    /** Načte vzdálený stav a spočítá plán, aniž by cokoli měnila. */
    fun check(): Pair<SaveSync.Remote, SaveSync.Plan>? {
        val uri = uri ?: return null
        val sync = sync()
        val remote = sync.readRemote { context.contentResolver.openInputStream(uri) }
        return remote to sync.plan(remote)
    }

    companion object {
        private const val KEY_URI = "uri"
        private const val KEY_AUTO_UPLOAD = "auto_upload"
        private const val KEY_AUTO_DOWNLOAD = "auto_download"
        private const val KEY_PENDING = "upload_pending"
        private const val KEY_DEVICE = "device_id"
    }
}
