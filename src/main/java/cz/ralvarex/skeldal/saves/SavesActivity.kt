/*
 * Shows a summary of the locally stored save games and runs export, import, restore from backup,
 * delete-all and sync against a document the user picks. Buttons either open a system document
 * picker, whose result comes back through onActivityResult keyed by the request codes, or open
 * dialogs. Long work runs on a plain thread through background, which disables the buttons, then
 * posts the result message to the main thread, turns the buttons back on and refreshes the
 * summary. Sync settings live in a lazily created SyncConfig, and its status is read again on
 * every resume. Delete and manual sync refuse to start while a process named with the suffix
 * ":game" is running.
 */
package cz.ralvarex.skeldal.saves

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import cz.ralvarex.skeldal.R
import cz.ralvarex.skeldal.install.ImportException
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Správa uložených pozic: souhrn (počet/nejnovější/velikost), export/import, obnova ze zálohy,
 * mazání a synchronizace přes vybraný soubor.
 */
class SavesActivity : Activity() {

    /**
     * Request codes tell the four picker results apart in onActivityResult; they only need to be
     * distinct.
     */
    companion object {
        private const val REQ_EXPORT = 1
        private const val REQ_IMPORT = 2
        private const val REQ_SYNC_NEW = 3
        private const val REQ_SYNC_OPEN = 4
        /**
         * Builds the manager over the "saves" and "saves_backups" folders in the app's private
         * files directory; being in the companion, it can be called with any Activity.
         */
        fun manager(activity: Activity) = SaveGameManager(File(activity.filesDir, "saves"),
            File(activity.filesDir, "saves_backups"))
    }

    private lateinit var manager: SaveGameManager
    private lateinit var info: TextView
    private lateinit var progress: ProgressBar
    /**
     * Handler on the main looper: worker threads post every view update through it, because views
     * may only be touched on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Every button that setBusy turns on and off together; it is assigned in onCreate, so setBusy
     * must not run before that.
     */
    private lateinit var buttons: List<Button>
    private lateinit var syncInfo: TextView
    private lateinit var syncRun: Button
    private lateinit var syncAuto: Switch        // automatické nahrávání
    private lateinit var syncAutoDown: Switch    // automatické stahování
    /**
     * Created on first use, which happens in onCreate once the Activity has a context.
     */
    private val syncConfig by lazy { SyncConfig(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saves)
        manager = manager(this)
        info = findViewById(R.id.saves_info)
        progress = findViewById(R.id.saves_progress)
        val btnExport = findViewById<Button>(R.id.btn_saves_export)
        val btnImport = findViewById<Button>(R.id.btn_saves_import)
        val btnRestore = findViewById<Button>(R.id.btn_saves_restore)
        val btnClose = findViewById<Button>(R.id.btn_saves_close)
        val btnDelete = findViewById<Button>(R.id.btn_saves_delete)
        val btnList = findViewById<Button>(R.id.btn_saves_list)
        btnList.setOnClickListener { startActivity(Intent(this, SaveListActivity::class.java)) }
        btnDelete.setOnClickListener { confirmDelete() }
        syncInfo = findViewById(R.id.sync_info)
        syncRun = findViewById(R.id.btn_sync_run)
        val btnSyncPick = findViewById<Button>(R.id.btn_sync_choose)
        syncAuto = findViewById(R.id.switch_sync_auto)
        // Each switch starts from the stored value and writes back on every toggle, with no
        // separate save step.
        syncAuto.isChecked = syncConfig.autoUpload
        syncAuto.setOnCheckedChangeListener { _, on -> syncConfig.autoUpload = on }
        syncAutoDown = findViewById(R.id.switch_sync_auto_down)
        syncAutoDown.isChecked = syncConfig.autoDownload
        syncAutoDown.setOnCheckedChangeListener { _, on -> syncConfig.autoDownload = on }
        buttons = listOf(btnList, btnExport, btnImport, btnRestore, btnDelete, btnClose, syncRun, btnSyncPick)
        syncRun.setOnClickListener { syncPrepare() }
        btnSyncPick.setOnClickListener { chooseSyncFile() }
        btnExport.setOnClickListener {
            // Pattern gives a four-digit year, month, day, then hours and minutes with no
            // separator; Locale.ROOT keeps the digits ASCII whatever the device locale.
            val name = "skeldal-pozice-" +
                SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.ROOT).format(Date()) + ".zip"
            startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, name), REQ_EXPORT)
        }
        btnImport.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES,
                    arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")),
                REQ_IMPORT)
        }
        btnRestore.setOnClickListener { chooseBackup() }
        btnClose.setOnClickListener { finish() }
        // Gives initial focus to the list button, so key or d-pad navigation has a starting point.
        btnList.requestFocus()
    }

    /**
     * Summary and sync status are re-read on each resume, so changes made on other screens show
     * when the user returns.
     */
    override fun onResume() {
        super.onResume()
        refresh()
        syncStatus()
    }

    private fun refresh() {
        val s = manager.summary()
        info.text = if (s.count == 0) getString(R.string.saves_none) else getString(
            R.string.saves_summary, s.count, java.text.DateFormat.getDateTimeInstance()
                .format(Date(s.newest)), (s.totalBytes + 1023) / 1024)
        // Buttons that act on saves are enabled only when at least one save exists; restore
        // depends only on the backup list.
        findViewById<Button>(R.id.btn_saves_export).isEnabled = s.count > 0
        findViewById<Button>(R.id.btn_saves_restore).isEnabled = manager.backups().isNotEmpty()
        findViewById<Button>(R.id.btn_saves_delete).isEnabled = s.count > 0
        findViewById<Button>(R.id.btn_saves_list).isEnabled = s.count > 0
    }

    /** Smaže všechny uložené pozice (po potvrzení). */
    private fun confirmDelete() {
        // Count is read fresh so the dialog shows the current number; with none the method returns
        // without a dialog.
        val count = manager.summary().count
        if (count == 0) return
        // Mazání nesmí běžet, dokud běží proces hry.
        if (gameRunning()) {
            AlertDialog.Builder(this).setMessage(R.string.sync_game_running)
                .setPositiveButton(android.R.string.ok, null).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.saves_delete_title)
            .setMessage(getString(R.string.saves_delete_confirm, count))
            .setPositiveButton(R.string.saves_delete_do) { _, _ ->
                background {
                    // Only the deleted count from the returned pair is used.
                    val (deleted, _) = manager.deleteAll(version())
                    // Zapomene známý stav synchronizace.
                    syncConfig.sync().forgetKnown()
                    // syncStatus touches views, so it is posted from the worker thread.
                    ui.post { syncStatus() }   // obnoví stav synchronizace
                    // The lambda's last expression is the message background shows in its dialog.
                    getString(R.string.saves_deleted, deleted)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A picker closed without a choice returns no data, so it stops here before the result
        // code is checked.
        val uri = data?.data ?: return
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQ_EXPORT -> background {
                // Mode "wt" truncates the target, so overwriting a longer earlier file leaves no
                // trailing bytes; use closes the stream even when export throws.
                val written = contentResolver.openOutputStream(uri, "wt").use {
                    it ?: throw ImportException("Soubor nelze vytvořit.")
                    manager.export(it, version())
                }
                getString(R.string.saves_exported, written)
            }
            REQ_IMPORT -> background {
                // Import gets a lambda that opens the stream, not an open stream; a null stream
                // turns into ImportException whenever the manager calls it.
                val result = manager.import({
                    contentResolver.openInputStream(uri)
                        ?: throw ImportException("Soubor nelze otevřít.")
                }, version())
                // The backup note is appended only when the import reports a backup file.
                getString(R.string.saves_imported, result.imported) +
                    if (result.backup != null) "\n\n" + getString(R.string.saves_backup_made) else ""
            }
            REQ_SYNC_NEW, REQ_SYNC_OPEN -> {
                try {
                    // A persistable grant keeps access across restarts; when the provider refuses
                    // it, the SecurityException is ignored and the URI is still stored.
                    contentResolver.takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                } catch (_: SecurityException) {}
                syncConfig.uri = uri
                syncStatus()
            }
        }
    }

    // ---- Synchronizace pozic ----

    private fun syncUri(): Uri? = syncConfig.uri

    private fun deviceId(): String = syncConfig.deviceId

    private fun sync() = syncConfig.sync()

    /**
     * Asks the provider for the display name; any failure is ignored and the name falls back to
     * the URI's last path segment, then "?".
     */
    private fun displayName(uri: Uri): String {
        var name: String? = null
        try {
            contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                null, null, null)?.use {
                if (it.moveToFirst()) name = it.getString(0)
            }
        } catch (_: Exception) {}
        return name ?: uri.lastPathSegment ?: "?"
    }

    /**
     * Formats epoch milliseconds as a short date and time in the device locale.
     */
    private fun fmt(t: Long): String =
        java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,
            java.text.DateFormat.SHORT).format(Date(t))

    /** Zjistí, zda běží proces hry (:game). */
    private fun gameRunning(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // On current Android this list holds only this app's processes; a null list counts as not
        // running through the == true comparison.
        return am.runningAppProcesses?.any { it.processName.endsWith(":game") } == true
    }

    /** Tlačítko „Vybrat soubor": nový zip / existující přes systémový picker. */
    private fun chooseSyncFile() {
        val labels = arrayOf(getString(R.string.sync_choose_new), getString(R.string.sync_choose_existing))
        AlertDialog.Builder(this)
            .setTitle(R.string.sync_choose_title)
            .setItems(labels) { _, which ->
                val intent = (if (which == 0)
                    Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip").putExtra(Intent.EXTRA_TITLE, "skeldal-sync.zip")
                else Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,
                        arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")))
                // Persistable plus read and write flags let onActivityResult take a lasting grant
                // on the chosen document.
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Item 0 creates a new file, any other item opens an existing one.
                startActivityForResult(intent, if (which == 0) REQ_SYNC_NEW else REQ_SYNC_OPEN)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Zobrazí stav synchronizačního souboru (zařízení a plán změn); čtení probíhá v pozadí. */
    private fun syncStatus() {
        val uri = syncUri()
        // Run and both auto switches are usable only while a sync URI is set.
        syncRun.isEnabled = uri != null
        syncAuto.isEnabled = uri != null
        syncAutoDown.isEnabled = uri != null
        if (uri == null) { syncInfo.text = getString(R.string.sync_not_set); return }
        val name = displayName(uri)
        // The loading text shows at once while the worker thread reads the file.
        syncInfo.text = getString(R.string.sync_loading, name)
        Thread {
            val text: String = try {
                val sync = sync()
                val snap = sync.readRemote { contentResolver.openInputStream(uri) }
                val plan = sync.plan(snap)
                // Once the plan is computed the snapshot's directory is deleted, because this view
                // needs only counts and names.
                snap.dir?.deleteRecursively()
                // The empty message is used only when the file has neither entries nor devices.
                if (snap.isEmpty && snap.devices.isEmpty()) getString(R.string.sync_status_empty, name)
                else {
                    val me = deviceId()
                    // Devices are listed by most recent sync first; the current device is marked
                    // by matching its id, and an empty list falls back to the no-devices text.
                    val devices = snap.devices.sortedByDescending { it.lastSync }.joinToString("\n") {
                        getString(R.string.sync_device_line, it.name,
                            if (it.id == me) getString(R.string.sync_this_device) else "",
                            fmt(it.lastSync), it.saves)
                    }.ifEmpty { getString(R.string.sync_no_devices) }
                    getString(R.string.sync_status, name, snap.entries.size, fmt(snap.newest()), devices,
                        plan.downloadCount, plan.uploadCount, plan.unchanged)
                }
            } catch (e: ImportException) {
                // ImportException carries a readable message; any other exception shows only its
                // class name.
                getString(R.string.sync_read_failed, name, e.message ?: "")
            } catch (e: Exception) {
                getString(R.string.sync_read_failed, name, e.javaClass.simpleName)
            }
            // Skips the update when the activity is finishing, so a slow read does not write into
            // a closing screen.
            ui.post { if (!isFinishing) syncInfo.text = text }
        }.start()
    }

    /** Ruční synchronizace: načte vzdálený stav, ukáže dialog podle toho, co je k dispozici
     * (jen stáhnout / jen nahrát / oboje). */
    private fun syncPrepare() {
        val uri = syncUri() ?: return
        if (gameRunning()) {
            // Synchronizace nesmí běžet, dokud běží proces hry.
            AlertDialog.Builder(this).setMessage(R.string.sync_game_running)
                .setPositiveButton(android.R.string.ok, null).show()
            return
        }
        // Every path below turns the buttons back on: no changes, the action dialog, or an error.
        setBusy(true)
        Thread {
            try {
                val sync = sync()
                val snap = sync.readRemote { contentResolver.openInputStream(uri) }
                val plan = sync.plan(snap)
                ui.post {
                    setBusy(false)
                    if (!plan.hasChanges) {
                        // The snapshot's directory is kept while the dialog is open, since the
                        // chosen action works from it; it is deleted here, on cancel, or on back.
                        snap.dir?.deleteRecursively()
                        AlertDialog.Builder(this).setMessage(R.string.sync_nothing)
                            .setPositiveButton(android.R.string.ok, null).show()
                        return@post
                    }
                    val dl = plan.downloadCount
                    val ul = plan.uploadCount
                    // Před stahováním se nejdřív zálohují lokální pozice (backupNow).
                    val actions = ArrayList<Pair<String, () -> String>>()
                    if (dl > 0)
                        actions += getString(R.string.sync_opt_download, dl) to {
                            manager.backupNow(version())
                            val n = sync.downloadOnly(snap, plan)
                            getString(R.string.sync_done_download, n)
                        }
                    if (ul > 0)
                        actions += getString(R.string.sync_opt_upload, ul) to {
                            // Upload alone applies only the upload part of the plan, writing
                            // through the stream that syncConfig opens on the URI.
                            val r = sync.apply(snap, plan.uploadOnly(), { syncConfig.openWrite(uri) })
                            getString(R.string.sync_done_upload, r.uploaded)
                        }
                    // The combined option appears only when both directions have changes, so the
                    // dialog holds one to three items.
                    if (dl > 0 && ul > 0)
                        actions += getString(R.string.sync_opt_both, dl, ul) to {
                            manager.backupNow(version())   // nejdřív záloha uložené hry
                            val r = sync.apply(snap, plan, { syncConfig.openWrite(uri) })
                            getString(R.string.sync_done_both, r.downloaded, r.uploaded, r.total)
                        }
                    AlertDialog.Builder(this)
                        .setTitle(R.string.sync_dialog_title)
                        .setItems(actions.map { it.first }.toTypedArray()) { _, i ->
                            background {
                                val s = actions[i].second()
                                ui.post { syncStatus() }   // obnoví stav synchronizace
                                s
                            }
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> snap.dir?.deleteRecursively() }
                        // Back or a touch outside the dialog cancels it too.
                        .setOnCancelListener { snap.dir?.deleteRecursively() }
                        .show()
                }
            } catch (e: Exception) {
                // An ImportException message is shown as it is; anything else gets the generic
                // text plus the class name.
                val msg = (e as? ImportException)?.message
                    ?: (getString(R.string.saves_failed) + " (" + e.javaClass.simpleName + ")")
                ui.post { setBusy(false); AlertDialog.Builder(this).setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null).show() }
            }
        }.start()
    }

    /**
     * Labels come from each backup's modification time and keep the order of the backups list, so
     * which selects the matching file.
     */
    private fun chooseBackup() {
        val backups = manager.backups()
        if (backups.isEmpty()) return
        val labels = backups.map { java.text.DateFormat.getDateTimeInstance()
            .format(Date(it.lastModified())) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.saves_restore_title)
            .setItems(labels) { _, which -> confirmRestore(backups[which], labels[which]) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmRestore(file: File, label: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.saves_restore_title)
            .setMessage(getString(R.string.saves_restore_confirm, label))
            .setPositiveButton(R.string.saves_restore_do) { _, _ ->
                background {
                    // Restore returns a result whose imported count is shown.
                    val n = manager.restore(file, version()).imported
                    getString(R.string.saves_restored, n)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Runs work off the main thread and turns its returned string, or a message built from a
     * caught exception, into one dialog; a SecurityException gets its own access-denied text.
     */
    private fun background(work: () -> String) {
        setBusy(true)
        Thread {
            val msg = try { work() } catch (e: ImportException) {
                e.message ?: getString(R.string.saves_failed)
            } catch (e: SecurityException) {
                getString(R.string.error_access_denied)
            } catch (e: Exception) {
                getString(R.string.saves_failed) + " (" + e.javaClass.simpleName + ")"
            }
            ui.post {
                setBusy(false)
                // refresh runs after setBusy(false), which has just enabled every button, so the
                // buttons that need saves or backups are switched off again.
                refresh()
                AlertDialog.Builder(this).setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null).show()
            }
        }.start()
    }

    /**
     * Turning busy off enables every listed button whatever the data, so callers that care follow
     * it with refresh.
     */
    private fun setBusy(busy: Boolean) {
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        for (b in buttons) b.isEnabled = !busy
    }

    /**
     * The version name passed to manager calls, or "?" when it is missing or the lookup throws.
     */
    private fun version(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (_: Exception) { "?" }
}
