/*
 * Launcher screen that works out an installation state from the repository on disk, or from an
 * import or verify in progress, and enables its buttons to match. Game data is imported from a
 * folder tree or a ZIP on a worker thread, and progress and results come back through the
 * main-thread handler. Starting the game writes the config, applies the optional fixes and records
 * the start with the crash monitor. Each resume reports the last run and queues a cloud-save pass.
 * The busyState and cloud* fields are changed only on the main thread, and worker threads touch
 * them only through posted runnables.
 */
package cz.ralvarex.skeldal

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.system.Os
import android.system.OsConstants
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import cz.ralvarex.skeldal.diag.CrashMonitor
import cz.ralvarex.skeldal.install.GameFixes
import cz.ralvarex.skeldal.install.GameImporter
import cz.ralvarex.skeldal.install.GameInstallationDetector
import cz.ralvarex.skeldal.install.ImportException
import cz.ralvarex.skeldal.install.ImportSource
import cz.ralvarex.skeldal.install.InstallationRepository
import cz.ralvarex.skeldal.install.SafTreeSource
import cz.ralvarex.skeldal.install.ZipFileSource
import cz.ralvarex.skeldal.saves.SavesActivity
import cz.ralvarex.skeldal.saves.SyncConfig
import cz.ralvarex.skeldal.settings.GameConfigWriter
import cz.ralvarex.skeldal.settings.SettingsActivity
import cz.ralvarex.skeldal.settings.SettingsStore
import cz.ralvarex.skeldal.support.SupportLinks
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.util.Date

/**
 * Hlavní obrazovka launcheru. Stavy z [LauncherState],
 * import složky i ZIP (SAF `OPEN_DOCUMENT_TREE` / `OPEN_DOCUMENT`), spuštění
 * hry, správa nainstalovaných dat a odinstalace.
 */
class MainActivity : Activity() {

    /**
     * Only IMPORTING and VALIDATING are ever held in busyState; the other four values are always
     * derived by currentState from the files and metadata on disk.
     */
    enum class LauncherState {
        NO_INSTALLATION, IMPORTING, VALIDATING, READY, INVALID, INCOMPLETE
    }

    /**
     * Set in onCreate from GameDataLocator; every lateinit field below is bound there before
     * onResume or any click handler reads it.
     */
    private lateinit var repo: InstallationRepository
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnStart: Button
    private lateinit var btnImportFolder: Button
    private lateinit var btnImportZip: Button
    private lateinit var btnFiles: Button
    /**
     * Hidden unless the last cloud pass reported newer remote saves; clicking it opens the saves
     * screen, the same as the saves button.
     */
    private lateinit var syncNotice: Button

    /**
     * Worker threads post through this handler so that views and the cloud fields are changed only
     * on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Created on first use; launchGame calls markStarted before starting the game, and
     * reportLastRun consumes the result on the next resume.
     */
    private val crashMonitor by lazy { CrashMonitor(filesDir) }
    /**
     * Wall-clock time of the last successful check; zero makes the next pass check, because any
     * current time minus zero exceeds the interval.
     */
    private var cloudCheckedAt = 0L
    /**
     * Counts passes deferred because the game process was still alive; onResume resets it to zero.
     */
    private var cloudAttempts = 0
    /**
     * Set before the worker thread starts and cleared in its posted result, so a second post of
     * cloudCheck during a pass returns at once.
     */
    private var cloudRunning = false
    /** Bumped by launchGame and openSaves; a pass they overlap leaves their reset and pending flag. */
    private var cloudResets = 0
    /**
     * Posted on each resume: it decides whether an upload or a check is due, waits while the game
     * process runs, then does the network work on a new thread.
     */
    private val cloudCheck = object : Runnable {
        override fun run() {
            if (cloudRunning || isFinishing) return

            val config = SyncConfig(this@MainActivity)
            // No sync location is configured, so any pending upload is dropped and the notice is
            // hidden.
            if (config.uri == null) {
                config.uploadPending = false
                showSyncNotice(0)
                return
            }

            // An upload is due only when one is pending and auto-upload is on; with auto-upload
            // off, the pending flag is cleared so it does not wait for a later pass.
            val uploadDue = config.uploadPending && config.autoUpload
            if (!config.autoUpload) config.uploadPending = false
            // Example: a check finished 30 000 ms ago gives 30 000, which is not above 60 000, so
            // no check runs; after launchGame or openSaves reset the field to 0, a check is always
            // due.
            val checkDue = System.currentTimeMillis() - cloudCheckedAt > CLOUD_CHECK_INTERVAL
            if (!uploadDue && !checkDue) return
            // While the game process is alive, the pass is re-posted every second. The counter
            // goes 1, 2 … 9 with a re-post each time, and at 10 it stops, so the pass waits for
            // the next resume.
            if (gameProcessAlive()) {
                cloudAttempts++
                if (cloudAttempts < 10) ui.postDelayed(this, 1_000L)
                return
            }

            cloudRunning = true
            // Snapshot of the reset counter, compared in the posted result to see whether
            // launchGame or openSaves ran during this pass.
            val resets = cloudResets
            // Toasts use the application context because the result can arrive after this activity
            // has finished.
            val appContext = applicationContext
            // Read on the main thread and passed to backupNow as the version label of the local
            // backup.
            val version = appVersion()
            Thread {
                val messages = ArrayList<String>()
                var newer = 0
                var uploaded = false
                var checkedAt = 0L
                // If the upload fails, its error becomes a toast and uploaded stays false, so the
                // pending flag survives for the next pass.
                if (uploadDue) {
                    try {
                        val count = config.uploadNow()
                        uploaded = true
                        if (count > 0) {
                            // A toast is shown only when uploadNow returned a positive count; a
                            // zero-count upload still counts as done.
                            messages += getString(R.string.sync_auto_done, count)
                        }
                    } catch (e: Exception) {
                        messages += getString(
                            R.string.sync_auto_failed,
                            errorText(e)
                        )
                    }
                }
                try {
                    // A null result, or a pair with a null side, means nothing is compared and no
                    // notice is raised.
                    val checked = config.check()
                    val remote = checked?.first
                    val plan = checked?.second
                    if (remote != null && plan != null) {
                        // Auto-download backs up the local saves first and then calls
                        // downloadOnly. If the backup or the download fails, the remote directory
                        // is deleted and the newer-file count goes to the notice instead.
                        if (plan.downloadCount > 0 && config.autoDownload) {
                            try {
                                SavesActivity.manager(this@MainActivity).backupNow(version)
                                val files = config.sync().downloadOnly(remote, plan)
                                messages += getString(R.string.sync_auto_down_done, files)
                            } catch (e: Exception) {
                                remote.dir?.deleteRecursively()
                                messages += getString(
                                    R.string.sync_auto_down_failed,
                                    errorText(e)
                                )
                                newer = plan.download.size
                            }
                        } else {
                            // Without auto-download, only the number of newer remote files is
                            // reported, through the notice button.
                            remote.dir?.deleteRecursively()
                            newer = plan.download.size
                        }
                    }
                    // Reached only when check() did not throw, so a failed check leaves
                    // cloudCheckedAt as it was.
                    checkedAt = System.currentTimeMillis()
                } catch (_: Exception) {
                    // Čas kontroly se neposune, takže se kontrola zkusí znovu.
                }
                ui.post {
                    cloudRunning = false
                    // A game started or the saves opened during the pass keep their new pending
                    // upload and forced check.
                    if (resets == cloudResets) {
                        // The pending flag is cleared only after a successful upload, and only if
                        // no reset happened during the pass.
                        if (uploaded) config.uploadPending = false
                        if (checkedAt > 0) cloudCheckedAt = checkedAt
                    }
                    // Runs whatever the outcome; newer stays 0 unless files were found and not
                    // downloaded, which hides the notice.
                    showSyncNotice(newer)
                    messages.forEach {
                        Toast.makeText(
                            appContext,
                            it,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // All further repo calls in this activity go through this single instance.
        repo = GameDataLocator.repository(this)
        status = findViewById(R.id.status)
        progress = findViewById(R.id.progress)
        btnStart = findViewById(R.id.btn_start)
        btnImportFolder = findViewById(R.id.btn_import)
        btnImportZip = findViewById(R.id.btn_import_zip)
        btnFiles = findViewById(R.id.btn_files)

        btnStart.setOnClickListener { onStartClicked() }
        btnImportFolder.setOnClickListener { pickFolder() }
        btnImportZip.setOnClickListener { pickZip() }
        btnFiles.setOnClickListener { showManageDialog() }
        findViewById<Button>(R.id.btn_saves).setOnClickListener { openSaves() }
        syncNotice = findViewById(R.id.btn_sync_notice)
        // The notice and the saves button share openSaves, so both force a cloud check when the
        // user comes back.
        syncNotice.setOnClickListener { openSaves() }
        findViewById<Button>(R.id.btn_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.btn_manual).setOnClickListener { ManualActivity.open(this) }
        findViewById<Button>(R.id.btn_info).setOnClickListener { showInfo() }
        findViewById<Button>(R.id.btn_exit).setOnClickListener {
            // Finishes every activity of this task below and including this one.
            finishAffinity()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed before the dialogs so that busyState and the buttons reflect the disk.
        refreshState()
        // Hlášení o minulém běhu hry má přednost; kampaň se pak neukáže
        // (jedna modální věc, ne dvě za sebou).
        if (busyState == null && !reportLastRun()) maybeShowCampaign()
        // Cloudová kontrola proběhne při každém návratu na obrazovku.
        cloudAttempts = 0
        // Removing first means repeated resumes, or a retry still queued from an earlier resume,
        // leave only one pending cloudCheck.
        ui.removeCallbacks(cloudCheck)
        ui.post(cloudCheck)
        // Start gets focus when it is enabled; otherwise the folder import button does.
        if (btnStart.isEnabled) btnStart.requestFocus() else btnImportFolder.requestFocus()
    }

    /** Přechodné stavy (import/ověřování) drží aktivita sama, ostatní vždy
     *  derivuje z aktuálního stavu na disku — žádná duplicitní logika
     *  přechodů, disk je zdroj pravdy. Hra je dostupná u INCOMPLETE, ale
     *  po kliku se ukáže varování. */
    private var busyState: LauncherState? = null

    /**
     * Examples: game files present with metadata status INCOMPLETE give INCOMPLETE; no game files
     * but metadata present gives INVALID; neither gives NO_INSTALLATION.
     */
    private fun currentState(): LauncherState {
        busyState?.let { return it }
        val inst = repo.load()
        return if (!repo.hasGameFiles()) {
            if (inst != null) LauncherState.INVALID else LauncherState.NO_INSTALLATION
        } else when (inst?.status) {
            GameInstallationDetector.Status.VALID -> LauncherState.READY
            GameInstallationDetector.Status.INCOMPLETE -> LauncherState.INCOMPLETE
            GameInstallationDetector.Status.INVALID -> LauncherState.INVALID
            null -> LauncherState.READY // soubory bez metadat — dáme šanci
        }
    }

    /**
     * Sets button enablement and the status text for the state returned by currentState; repo.load
     * is called separately for the files button and for the text.
     */
    private fun refreshState() {
        val state = currentState()
        val busy = state == LauncherState.IMPORTING || state == LauncherState.VALIDATING
        // Start is enabled for READY and INCOMPLETE only; the INCOMPLETE case is confirmed later
        // in onStartClicked.
        btnStart.isEnabled = state == LauncherState.READY || state == LauncherState.INCOMPLETE
        btnImportFolder.isEnabled = !busy
        btnImportZip.isEnabled = !busy
        // Správa je dostupná i bez hotové hry (INVALID + metadata): „Smazat
        // data" je vcelku důležitá možnost i v rozbitém stavu.
        btnFiles.isEnabled = !busy && (repo.hasGameFiles() || repo.load() != null)
        // While busy, the progress bar is left as startImport or verifyInstalled set it.
        if (!busy) progress.visibility = View.GONE

        val inst = repo.load()
        status.text = when (state) {
            LauncherState.NO_INSTALLATION -> getString(R.string.state_no_installation)
            LauncherState.IMPORTING -> getString(R.string.state_importing)
            LauncherState.VALIDATING -> getString(R.string.state_validating)
            LauncherState.READY -> getString(R.string.state_ready, describe(inst))
            LauncherState.INCOMPLETE -> getString(R.string.state_incomplete, describe(inst))
            LauncherState.INVALID -> getString(R.string.state_invalid)
        }
    }

    /**
     * Returns an empty string for null; integer division truncates the size to whole MB.
     */
    private fun describe(inst: InstallationRepository.Installation?): String {
        if (inst == null) return ""
        val mb = inst.totalBytes / GameImporter.MB
        return "${inst.type.label} · $mb MB"
    }

    /**
     * For INCOMPLETE, the missing expected files are listed one per line and the game starts only
     * after confirmation.
     */
    private fun onStartClicked() {
        if (currentState() == LauncherState.INCOMPLETE) {
            val missing = repo.load()?.missingExpected?.joinToString("\n") ?: ""
            AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.incomplete_start_warning, missing))
                .setPositiveButton(R.string.btn_start_anyway) { _, _ -> launchGame() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            launchGame()
        }
    }

    /**
     * Order matters: the ini is written first and a failure aborts the start; the fixes are
     * best-effort; the cloud flags and crash marker are set just before the game activity starts.
     */
    private fun launchGame() {
        // Nastavení hráče → skeldal.ini před každým startem.
        try {
            // The ini is rebuilt from the stored settings, with the game directory and a saves
            // directory under filesDir.
            val ini = File(filesDir, "skeldal.ini")
            val settings = SettingsStore(this).load()
            GameConfigWriter.write(
                ini, settings, repo.gameDir, File(filesDir, "saves")
            )
        } catch (e: Exception) {
            message(getString(R.string.error_config))
            return
        }
        try {
            // GameFixes gets a backup directory and a lambda that opens bundled assets by name.
            GameFixes(repo.gameDir, File(filesDir, "fixes_backup")) {
                assets.open(it)
            }.apply()
        } catch (_: Exception) {
            // Opravy jsou volitelné; jejich selhání start hry nezastaví.
        }
        // Nahrání uložených her proběhne až po návratu do launcheru; případné
        // staré oznámení se zatím skryje.
        val syncConfig = SyncConfig(this)
        // An upload is queued only when auto-upload is on and a sync location exists; the cloud
        // pass after returning performs it.
        if (syncConfig.autoUpload && syncConfig.uri != null) {
            syncConfig.uploadPending = true
        }
        // Resetting the check time forces a check on return. Incrementing cloudResets keeps a pass
        // already running from clearing this new pending flag or overwriting the zero time.
        cloudCheckedAt = 0L
        cloudResets++
        syncNotice.visibility = View.GONE
        // Marked before the game activity starts so that the next reportLastRun has a started run
        // to judge.
        crashMonitor.markStarted()
        startActivity(Intent(this, GameActivity::class.java))
    }

    /**
     * Uses the message only for ImportException; any other exception, or an ImportException with a
     * null message, yields the class simple name.
     */
    private fun errorText(exception: Exception) =
        (exception as? ImportException)?.message ?: exception.javaClass.simpleName

    /** Novější uložené hry v cloudu oznámí jen nenápadné tlačítko, ne modální
     *  dialog. */
    private fun showSyncNotice(newer: Int) {
        // Called from posted runnables, which may run after the activity has begun finishing.
        if (isFinishing) return
        syncNotice.visibility = if (newer > 0) View.VISIBLE else View.GONE
        if (newer > 0) {
            syncNotice.text = getString(R.string.sync_notice, newer)
        }
    }

    /**
     * Forces a cloud check when the user returns, and bumps the reset counter for the same reason
     * as in launchGame.
     */
    private fun openSaves() {
        cloudCheckedAt = 0L
        cloudResets++
        startActivity(Intent(this, SavesActivity::class.java))
    }

    /**
     * Falls back to "?" when the package info cannot be read or has no versionName; the value is
     * used as the campaign key and the backup label.
     */
    private fun appVersion(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (_: Exception) { "?" }

    /**
     * The picked tree arrives in onActivityResult under REQ_PICK_FOLDER.
     */
    private fun pickFolder() {
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            REQ_PICK_FOLDER
        )
    }

    private fun pickZip() {
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")
                )
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            REQ_PICK_ZIP
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // No data Uri, for example on cancel, ends the handling before the result code is checked.
        val uri = data?.data ?: return
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQ_PICK_FOLDER -> {
                // The display name falls back to a fixed label when the provider gives none; it is
                // recorded as the installation's source name.
                val name = DocumentFile.fromTreeUri(this, uri)?.name ?: "složka"
                // The source is built inside the import thread by the lambda, so opening it does
                // not block the UI.
                startImport(name) { SafTreeSource(applicationContext, uri) }
            }
            REQ_PICK_ZIP -> {
                val name = DocumentFile.fromSingleUri(this, uri)?.name ?: "archiv.zip"
                startImport(name) { zipSource(uri) }
            }
        }
    }

    /**
     * Otevře archiv přímo přes file descriptor (`/proc/self/fd`). Když ho tak
     * číst nejde, zkopíruje archiv ze streamu do cache a otevře kopii.
     */
    private fun zipSource(uri: Uri): ImportSource {
        // A failure to open a descriptor falls through to the stream copy below.
        val descriptor = try {
            contentResolver.openFileDescriptor(uri, "r")
        } catch (_: Exception) {
            null
        }
        if (descriptor != null) {
            val seekable = try {
                // Seeking to 0 tests whether the descriptor is seekable; lseek fails on pipes, and
                // such a descriptor is closed and the copy path is used.
                Os.lseek(descriptor.fileDescriptor, 0L, OsConstants.SEEK_SET)
                true
            } catch (_: Exception) {
                descriptor.close()
                false
            }
            if (seekable) {
                // The archive is read through the /proc path of the open descriptor; closing the
                // source runs the lambda, which closes the descriptor.
                val source = ZipFileSource(File("/proc/self/fd/${descriptor.fd}")) { descriptor.close() }
                try {
                    source.list() // ověří, že archiv jde přes descriptor číst
                    return source
                } catch (error: ImportException) {
                    val cause = error.cause
                    // A ZipException cause, or any cause that is neither IOException nor
                    // SecurityException (a null cause included), is rethrown. An IOException or
                    // SecurityException cause falls through to the copy.
                    if (cause is java.util.zip.ZipException || (cause !is IOException && cause !is SecurityException)) {
                        source.close()
                        throw error
                    }
                    // Descriptor nejde číst přes /proc — zkusí se kopie ze streamu.
                    source.close()
                } catch (_: Exception) {
                    // Any other failure while listing also closes the source and falls back to the
                    // copy.
                    source.close()
                }
            }
        }

        // One fixed staging file in the cache; it is deleted first so that no earlier copy is
        // reused.
        val staging = File(cacheDir, "import.zip")
        staging.delete()
        val input = contentResolver.openInputStream(uri)
            ?: throw ImportException("Archiv nelze otevřít.")
        // The length is 0 when unknown, and then the free-space check is skipped.
        val archiveBytes = DocumentFile.fromSingleUri(this, uri)?.length() ?: 0L
        if (archiveBytes > 0L) {
            // Example: a 500 MB archive needs 1000 MB plus SAFETY_MARGIN free in the cache
            // directory, or the import stops before copying.
            val needed = archiveBytes * 2
            if (StatFs(cacheDir.path).availableBytes < GameImporter.SAFETY_MARGIN + needed) {
                input.close()
                throw ImportException(
                    "Není dost volného místa pro rozbalení archivu " +
                        "(potřeba cca ${needed / GameImporter.MB} MB)."
                )
            }
        }
        // Copied with a 256 KiB buffer; both streams are closed by use.
        input.use { source ->
            FileOutputStream(staging).use { target -> source.copyTo(target, 256 * 1024) }
        }
        // Closing this source deletes the staging copy.
        return ZipFileSource(staging) { staging.delete() }
    }

    /**
     * Marks the activity busy, disables the import buttons through refreshState, then builds the
     * source and runs the import on a worker thread.
     */
    private fun startImport(sourceName: String, makeSource: () -> ImportSource) {
        busyState = LauncherState.IMPORTING
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        refreshState()

        // The importer receives a lambda so that it can query free space in filesDir when it needs
        // to.
        val importer = GameImporter(repo, filesDir) {
            StatFs(filesDir.path).availableBytes
        }
        Thread {
            var source: ImportSource? = null
            val error = try {
                source = makeSource()
                // Progress is posted only when the phase or the whole percent changes. Example:
                // with 1024 total bytes, callbacks at 512 and 520 copied both give 50, so only the
                // first is posted.
                var lastPost = ""
                importer.import(source, sourceName) { p ->
                    val percent = if (p.totalBytes > 0) (p.copiedBytes * 100 / p.totalBytes).toInt() else 0
                    val key = "${p.phase}:$percent"
                    if (key != lastPost) {
                        lastPost = key
                        ui.post { showProgress(p.phase, percent) }
                    }
                }
                null
            } catch (e: ImportException) {
                // Ke zprávě se připojí technický detail příčiny; plný záznam
                // míří do logu.
                android.util.Log.e("skeldal", "import failed", e)
                val cause = e.cause
                // The cause's class and message are appended only when a cause exists.
                e.message + (if (cause != null)
                    "\n\n(${cause.javaClass.simpleName}: ${cause.message})" else "")
            } catch (e: SecurityException) {
                android.util.Log.e("skeldal", "import failed", e)
                getString(R.string.error_access_denied)
            } catch (e: Exception) {
                android.util.Log.e("skeldal", "import failed", e)
                getString(R.string.error_import_generic,
                    e.javaClass.simpleName + ": " + e.message)
            } finally {
                (source as? AutoCloseable)?.close()
            }
            // A null error means success.
            ui.post { finishImport(error) }
        }.start()
    }

    /** Výpis a ověřování ukazují neurčitý průběh, kopírování procenta. */
    private fun showProgress(phase: GameImporter.Phase, percent: Int) {
        // A progress post that arrives after finishImport has cleared busyState is ignored.
        if (busyState == null) return
        when (phase) {
            GameImporter.Phase.LISTING, GameImporter.Phase.VALIDATING, GameImporter.Phase.VERIFYING -> {
                busyState = LauncherState.VALIDATING
                progress.isIndeterminate = true
                status.setText(R.string.state_validating)
            }
            GameImporter.Phase.COPYING -> {
                busyState = LauncherState.IMPORTING
                progress.isIndeterminate = false
                progress.progress = percent
                status.text = getString(R.string.state_importing_percent, percent)
            }
        }
    }

    /**
     * Clears the busy state, reports the result, and for an INCOMPLETE import opens the manage
     * dialog so the missing files are shown.
     */
    private fun finishImport(error: String?) {
        busyState = null
        progress.visibility = View.GONE
        if (error == null) {
            Toast.makeText(this, R.string.import_done, Toast.LENGTH_SHORT).show()
            if (repo.load()?.status == GameInstallationDetector.Status.INCOMPLETE) showManageDialog()
        } else {
            message(error)
        }
        refreshState()
    }

    // --- správa nainstalovaných dat ---------------------------------------------

    private fun showManageDialog() {
        // Lists the stored metadata, or a no-metadata note, with verify, delete and close actions.
        val inst = repo.load()
        val text = StringBuilder()
        if (inst == null) {
            text.append(getString(R.string.manage_no_metadata))
        } else {
            text.append(getString(R.string.manage_type, inst.type.label)).append('\n')
            text.append(getString(R.string.manage_source, inst.sourceName)).append('\n')
            text.append(getString(R.string.manage_date,
                DateFormat.getDateTimeInstance().format(Date(inst.importedAt)))).append('\n')
            text.append(getString(R.string.manage_files, inst.fileCount, inst.totalBytes / GameImporter.MB)).append('\n')
            text.append(getString(R.string.manage_music, inst.musicTracks)).append('\n')
            text.append(getString(
                if (inst.hasIntroVideo) R.string.manage_video_yes else R.string.manage_video_no
            )).append('\n')
            // "cz" is always listed first, followed by any further languages.
            text.append(getString(R.string.manage_languages,
                if (inst.languages.isEmpty()) "cz" else "cz, ${inst.languages.joinToString(", ")}"))
            if (inst.missingExpected.isNotEmpty()) {
                text.append("\n\n").append(getString(R.string.manage_missing,
                    inst.missingExpected.joinToString("\n")))
            }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.btn_manage_files)
            .setMessage(text.toString())
            .setPositiveButton(R.string.btn_verify) { _, _ -> verifyInstalled() }
            .setNegativeButton(R.string.btn_delete_data) { _, _ -> confirmDelete() }
            .setNeutralButton(R.string.btn_close, null)
            .show()
    }

    /** Znovu ověří nainstalovaná data na pozadí a výsledek ukáže v dialogu. */
    private fun verifyInstalled() {
        // Shows indeterminate progress while the importer re-verifies the installed files on a
        // worker thread.
        busyState = LauncherState.VALIDATING
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        refreshState()
        Thread {
            val result = try {
                GameImporter(repo, filesDir) { StatFs(filesDir.path).availableBytes }.verifyInstalled()
            } catch (_: Exception) {
                // An exception gives a null result, which shows the same no-data message as a null
                // status.
                null
            }
            ui.post {
                busyState = null
                refreshState()
                message(
                    when (result?.status) {
                        null -> getString(R.string.verify_no_data)
                        GameInstallationDetector.Status.VALID -> getString(R.string.verify_ok, result.files.size)
                        GameInstallationDetector.Status.INCOMPLETE -> getString(
                            R.string.manage_missing, result.missingExpected.joinToString("\n")
                        )
                        GameInstallationDetector.Status.INVALID -> getString(R.string.state_invalid)
                    }
                )
            }
        }.start()
    }

    /**
     * Data is deleted only after confirmation, and the state is refreshed right after.
     */
    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle(R.string.btn_delete_data)
            .setMessage(R.string.delete_confirm)
            .setPositiveButton(R.string.btn_delete_data) { _, _ ->
                repo.delete()
                refreshState()
                Toast.makeText(this, R.string.delete_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // --- detekce havárie při startu ----------------------------------------------

    /** Hra běží v samostatném procesu `:game`; zjistí, zda ten proces právě běží. */
    private fun gameProcessAlive(): Boolean {
        // A null process list gives false; the match is on the package name with the ":game"
        // suffix.
        val am = getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        return am.runningAppProcesses?.any { it.processName == "$packageName:game" } == true
    }

    /** Ohlásí havárii nebo chybu minulého běhu hry. Vrací true, pokud ukázal
     *  dialog. */
    private fun reportLastRun(): Boolean {
        // The process liveness goes to consume. Ok shows nothing and returns false; Crashed and
        // Error each show a dialog and return true.
        when (val last = crashMonitor.consume(gameProcessAlive())) {
            CrashMonitor.LastRun.Ok -> return false
            CrashMonitor.LastRun.Crashed -> {
                AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.crash_message)
                    .setPositiveButton(R.string.crash_restart) { _, _ -> onStartClicked() }
                    .setNeutralButton(R.string.crash_open_log) { _, _ -> showLog() }
                    .setNegativeButton(R.string.btn_verify) { _, _ -> verifyInstalled() }
                    .show()
            }
            is CrashMonitor.LastRun.Error ->
                CrashMonitor.friendlyMessage(last.message).let { friendly ->
                    val dialog = AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(getString(R.string.error_with_details, friendly.text, last.message))
                        .setPositiveButton(android.R.string.ok, null)
                        .setNeutralButton(R.string.crash_open_log) { _, _ -> showLog() }
                    // The verify button is added only when the friendly message offers a check.
                    if (friendly.offerCheck) {
                        dialog.setNegativeButton(R.string.btn_verify) { _, _ -> verifyInstalled() }
                    }
                    dialog.show()
                }
        }
        return true
    }

    /**
     * Shows logTail(300) in a selectable monospace view, or the empty-log text when the tail is
     * empty.
     */
    private fun showLog() {
        val text = crashMonitor.logTail(300).ifEmpty { getString(R.string.log_empty) }
        val view = TextView(this).apply {
            this.text = text
            textSize = 11f
            setTextIsSelectable(true)
            typeface = android.graphics.Typeface.MONOSPACE
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.log_title)
            .setView(ScrollView(this).apply { addView(view) })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Kampaň se ukazuje nejvýš jednou za verzi launcheru, dokud běží. Stav
     *  zobrazení je lokální preference. */
    private fun maybeShowCampaign() {
        // A negative day count means no campaign. The version key is saved before the dialog is
        // shown, so it appears once per version string; all "?" versions share one key.
        val days = SupportLinks.campaignDaysLeft()
        if (days < 0) return
        val prefs = getSharedPreferences("support", MODE_PRIVATE)
        val version = appVersion()
        if (prefs.getString("campaign_shown_version", null) == version) return
        prefs.edit().putString("campaign_shown_version", version).apply()
        AlertDialog.Builder(this)
            .setTitle(R.string.campaign_title)
            .setMessage(getString(R.string.campaign_text, SupportLinks.daysText(days)))
            .setPositiveButton(R.string.campaign_open) { _, _ ->
                openUrl(SupportLinks.CAMPAIGN_URL)
            }
            .setNegativeButton(R.string.btn_close, null)
            .show()
    }

    /**
     * If no activity can handle the URL, startActivity throws; the exception is caught and the URL
     * is shown as text.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            // Bez prohlížeče se adresa aspoň ukáže v dialogu.
            message(url)
        }
    }

    /** Řádek s verzí enginu a SDL pro informační dialog. */
    private fun engineLine(): String {
        // An empty engine version gives the SDL-only line; both variants begin with a newline.
        val engineVersion = BuildConfig.ENGINE_VERSION
        val sdlVersion = BuildConfig.SDL_VERSION
        return if (engineVersion.isNotEmpty()) "\n" + getString(R.string.info_engine, engineVersion, sdlVersion)
        else "\n" + getString(R.string.info_sdl, sdlVersion)
    }

    /**
     * Builds the info dialog with its body text and support buttons; the licenses button dismisses
     * this dialog before opening the notices.
     */
    private fun showInfo() {
        val density = resources.displayMetrics.density
        val box = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val pad = (20 * density).toInt()
            setPadding(pad, (12 * density).toInt(), pad, 0)
        }
        val body = TextView(this).apply {
            text = getString(R.string.info_text_full, appVersion(), engineLine())
            textSize = 15f
            setTextColor(Color.parseColor("#FFE8D9A8"))
        }
        box.addView(body)

        // Captured by the licenses button; it is assigned only after show(), which is before any
        // button can be clicked.
        var dialog: AlertDialog? = null

        fun addButton(label: String, onClick: () -> Unit) {
            val button = Button(this, null, 0, R.style.LauncherButton).apply {
                text = label
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (8 * density).toInt() }
                setOnClickListener { onClick() }
            }
            box.addView(button)
        }

        val caption = TextView(this).apply {
            text = getString(R.string.info_support_title)
            textSize = 17f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(Color.parseColor("#FFE8D9A8"))
            setPadding(0, (18 * density).toInt(), 0, 0)
        }
        box.addView(caption)

        // The campaign button appears only while the day count is not negative.
        val daysLeft = SupportLinks.campaignDaysLeft()
        if (daysLeft >= 0) {
            addButton(getString(R.string.info_campaign, SupportLinks.daysText(daysLeft))) {
                openUrl(SupportLinks.CAMPAIGN_URL)
            }
        }
        addButton(getString(R.string.info_steam)) {
            openUrl(SupportLinks.STEAM_URL)
        }
        val authorUrl = SupportLinks.AUTHOR_URL
        // The author button is added only when the URL is non-empty.
        if (authorUrl.isNotEmpty()) {
            addButton(getString(R.string.info_author)) { openUrl(authorUrl) }
        }
        addButton(getString(R.string.btn_licenses)) {
            dialog?.dismiss()
            showLicenses()
        }

        dialog = AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    // --- licence -------------------------------------------------------------------

    private fun showLicenses() {
        // The whole raw notices resource is read on the main thread before the dialog is shown.
        val text = resources.openRawResource(R.raw.third_party_notices)
            .bufferedReader().use { it.readText() }
        val view = TextView(this).apply {
            this.text = text
            textSize = 12f
            setTextIsSelectable(true)
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val scroll = ScrollView(this).apply { addView(view) }
        AlertDialog.Builder(this)
            .setTitle(R.string.btn_licenses)
            .setView(scroll)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Plain dialog with the app title and an OK button, used for import errors, config errors and
     * verify results.
     */
    private fun message(text: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * The request codes tell the picker results apart; the interval is the minimum time between
     * cloud checks, 60 s.
     */
    companion object {
        private const val REQ_PICK_FOLDER = 1
        private const val REQ_PICK_ZIP = 2
        private const val CLOUD_CHECK_INTERVAL = 60_000L
    }
}
