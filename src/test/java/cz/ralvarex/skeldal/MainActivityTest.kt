package cz.ralvarex.skeldal

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cz.ralvarex.skeldal.install.DirectorySource
import cz.ralvarex.skeldal.install.GameImporter
import cz.ralvarex.skeldal.install.InstallationRepository
import cz.ralvarex.skeldal.saves.SaveSync
import cz.ralvarex.skeldal.saves.SavesActivity
import cz.ralvarex.skeldal.saves.SyncConfig
import cz.ralvarex.skeldal.settings.GameSettings
import cz.ralvarex.skeldal.settings.SettingsStore
import cz.ralvarex.skeldal.support.SupportLinks
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val files get() = app.filesDir
    private val repo get() = InstallationRepository(files)

    @Before fun setUp() {
        ShadowStatFs.registerStats(files, 1 shl 20, 1 shl 20, 1 shl 20)
        // The campaign dialog counts as already shown for this version, whatever the date.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        app.getSharedPreferences("support", 0).edit().putString("campaign_shown_version", version).commit()
        TestDocuments.install(tmp.root)
    }

    // --- launcher state ---------------------------------------------------------------------

    @Test fun noDataDisablesStartAndManage() {
        val a = launch()
        assertEquals(a.getString(R.string.state_no_installation), status(a))
        assertEquals(listOf(false, true, true, false),
            listOf(R.id.btn_start, R.id.btn_import, R.id.btn_import_zip, R.id.btn_files).map { a.findViewById<View>(it).isEnabled })
    }

    @Test fun readyNamesTypeAndSize() {
        installed(DDL, MAP, "steam_appid.txt")
        val a = launch()
        assertEquals(a.getString(R.string.state_ready, "Steam · 2 MB"), status(a))
        assertTrue(a.findViewById<View>(R.id.btn_start).isEnabled)
    }

    @Test fun incompleteImportListsMissingAndWarnsBeforeStart() {
        folder("Game", DDL)
        val a = launch()
        importFolder(a, "Game")
        assertTrue(shown().contains(a.getString(R.string.manage_missing, MAP)))
        assertEquals(a.getString(R.string.state_incomplete, "Neznámá verze · 2 MB"), status(a))
        click(a, R.id.btn_start)
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(shown().contains(a.getString(R.string.incomplete_start_warning, MAP)))
        press(DialogInterface.BUTTON_POSITIVE)
        assertGameStarted(a)
    }

    @Test fun metadataWithoutFilesIsInvalidButManageable() {
        installed(DDL, MAP)
        File(files, "game").deleteRecursively()
        val a = launch()
        assertEquals(a.getString(R.string.state_invalid), status(a))
        assertFalse(a.findViewById<View>(R.id.btn_start).isEnabled)
        assertTrue(a.findViewById<View>(R.id.btn_files).isEnabled)
        click(a, R.id.btn_files)
        press(DialogInterface.BUTTON_POSITIVE)
        until { a.findViewById<View>(R.id.btn_import).isEnabled }
        assertTrue(shown().contains(a.getString(R.string.verify_no_data)))
    }

    @Test fun filesWithoutMetadataAreReadyAndVerifyRebuildsTheRecord() {
        File(files, "game/maps").mkdirs()
        File(files, "game/$DDL").writeText("ddl")
        File(files, "game/$MAP").writeText("map")
        val a = launch()
        assertEquals(a.getString(R.string.state_ready, ""), status(a))
        click(a, R.id.btn_files)
        assertTrue(shown().contains(a.getString(R.string.manage_no_metadata)))
        press(DialogInterface.BUTTON_POSITIVE)
        until { a.findViewById<View>(R.id.btn_import).isEnabled }
        assertTrue(shown().contains(a.getString(R.string.verify_ok, 2)))
        assertEquals(a.getString(R.string.state_ready, "Neznámá verze · 0 MB"), status(a))
    }

    // --- import -------------------------------------------------------------------------------

    @Test fun importFromFolder() {
        folder("Game", DDL, MAP, "steam_api.dll")
        val a = launch()
        importFolder(a, "Game")
        assertEquals(a.getString(R.string.state_ready, "Steam · 2 MB"), status(a))
        assertEquals(a.getString(R.string.import_done), ShadowToast.getTextOfLatestToast())
        assertEquals("Game", repo.load()!!.sourceName)
        assertTrue(File(files, "game/$MAP").isFile)
    }

    @Test fun folderWithoutDdlIsRefusedAndKeepsOldData() {
        installed(DDL, MAP, "steam_appid.txt")
        folder("Other", "readme.txt")
        val a = launch()
        importFolder(a, "Other")
        assertTrue(shown().contains("SKELDAL.DDL"))
        assertEquals(a.getString(R.string.state_ready, "Steam · 2 MB"), status(a))
        assertEquals("Game", repo.load()!!.sourceName)
    }

    @Test fun importFromZip() {
        zip("game.zip", "Skeldal/$DDL" to ByteArray(2 shl 20), "Skeldal/$MAP" to ByteArray(5), "Skeldal/SDL2.dll" to ByteArray(5))
        val a = launch()
        pick(a, R.id.btn_import_zip, Intent.ACTION_OPEN_DOCUMENT, TestDocuments.document("game.zip"))
        assertEquals(a.getString(R.string.state_ready, "PC verze (SDL) · 2 MB"), status(a))
        assertEquals("game.zip", repo.load()!!.sourceName)
        assertFalse(File(app.cacheDir, "import.zip").exists())
    }

    @Test fun damagedZipIsReportedAsDamagedWithoutACachedCopy() {
        File(tmp.root, "bad.zip").writeText("not a zip archive")
        ShadowStatFs.registerStats(app.cacheDir, 1, 1, 1) // far too little room for a copy
        val a = launch()
        pick(a, R.id.btn_import_zip, Intent.ACTION_OPEN_DOCUMENT, TestDocuments.document("bad.zip"))
        assertTrue(shown(), shown().contains("Soubor není platný ZIP archiv nebo je poškozený."))
        assertEquals(a.getString(R.string.state_no_installation), status(a))
    }

    // --- manage -------------------------------------------------------------------------------

    @Test fun manageShowsDetailsVerifiesAndDeletes() {
        installed(DDL, MAP, "steam_appid.txt")
        val a = launch()
        click(a, R.id.btn_files)
        assertTrue(shown().contains(a.getString(R.string.manage_type, "Steam") + "\n" + a.getString(R.string.manage_source, "Game")))
        assertTrue(shown().contains(a.getString(R.string.manage_files, 3, 2)))
        File(files, "game/$MAP").delete()
        press(DialogInterface.BUTTON_POSITIVE)
        until { a.findViewById<View>(R.id.btn_import).isEnabled }
        assertTrue(shown().contains(a.getString(R.string.manage_missing, MAP)))
        assertEquals(a.getString(R.string.state_incomplete, "Steam · 2 MB"), status(a))

        click(a, R.id.btn_files)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(shown().contains(a.getString(R.string.delete_confirm)))
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(a.getString(R.string.state_no_installation), status(a))
        assertEquals(a.getString(R.string.delete_done), ShadowToast.getTextOfLatestToast())
        assertFalse(File(files, "game").exists())
    }

    // --- start --------------------------------------------------------------------------------

    @Test fun startWritesIniMarksUploadAndStartsGame() {
        SettingsStore(app).save(GameSettings(gameSpeed = GameSettings.GameSpeed.FAST))
        installed(DDL, MAP)
        val a = launch()
        cloud(TestDocuments.document("sync.zip"), up = true)
        click(a, R.id.btn_start)
        assertGameStarted(a)
        val ini = File(files, "skeldal.ini").readText()
        assertTrue(ini.contains("game=${File(files, "game").absolutePath}\n"))
        assertTrue(ini.contains("game_speed=fast\n"))
        assertTrue(SyncConfig(app).uploadPending)
        assertTrue(File(files, "game_session").isFile)
    }

    @Test fun unwritableConfigStopsTheStartWithoutACrashMarker() {
        installed(DDL, MAP)
        File(files, "skeldal.ini/x").mkdirs()
        val a = launch()
        click(a, R.id.btn_start)
        assertTrue(shown().contains(a.getString(R.string.error_config)))
        assertNull(shadowOf(a).nextStartedActivity)
        launch()
        assertFalse(shown().contains(a.getString(R.string.crash_message)))
    }

    // --- last run -----------------------------------------------------------------------------

    @Test fun crashMarkerGivesCrashDialogThatRestarts() {
        installed(DDL, MAP)
        File(files, "game_session").writeText("1")
        val a = launch()
        assertTrue(shown().contains(a.getString(R.string.crash_message)))
        press(DialogInterface.BUTTON_POSITIVE)
        assertGameStarted(a)
    }

    @Test fun lastErrorGivesFriendlyTextAndOpensLog() {
        File(files, "last_error.txt").writeText("Out of Memory\n")
        File(files, "logs").mkdirs()
        File(files, "logs/game.log").writeText("line one\nengine died\n")
        val a = launch()
        assertTrue(shown().contains("Hra skončila, protože zařízení nemá dost paměti.") && shown().contains("Podrobnosti: Out of Memory"))
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).visibility) // no check offered
        press(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(shown().contains(a.getString(R.string.log_title)) && shown().contains("line one\nengine died"))
        assertFalse(File(files, "last_error.txt").exists())
    }

    // --- info, manual, exit ----------------------------------------------------------------------

    @Test fun infoShowsVersionsLinksAndLicences() {
        val a = launch()
        click(a, R.id.btn_info)
        val info = dialog()
        assertTrue(shown().contains(a.getString(R.string.info_engine, BuildConfig.ENGINE_VERSION, BuildConfig.SDL_VERSION)))
        tap(a.getString(R.string.info_steam))
        assertEquals(Uri.parse(SupportLinks.STEAM_URL), shadowOf(a).nextStartedActivity.apply { assertEquals(Intent.ACTION_VIEW, action) }.data)
        shadowOf(app).checkActivities(true) // no browser: the address is shown instead
        tap(a.getString(R.string.info_author))
        assertTrue(shown().contains(SupportLinks.AUTHOR_URL))
        tap(a.getString(R.string.btn_licenses), info)
        assertTrue(shown().contains(app.resources.openRawResource(R.raw.third_party_notices).reader().readText()))
    }

    @Test fun manualAndExit() {
        val a = launch()
        click(a, R.id.btn_manual)
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(ManualActivity::class.java.name, intent.component!!.className)
        val manual = Robolectric.buildActivity(ManualActivity::class.java, intent).setup().get()
        val texts = views(manual.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(manual.getString(R.string.manual_title) in texts)
        assertTrue(app.assets.open("manual.txt").reader().readText() in texts)
        views(manual.window.decorView).first { (it as? TextView)?.text == manual.getString(R.string.btn_close) }.performClick()
        assertTrue(manual.isFinishing)
        click(a, R.id.btn_exit)
        assertTrue(a.isFinishing)
    }

    // --- cloud check on return ----------------------------------------------------------------

    @Test fun pendingSavesAreUploadedAndNewerOnesCountedOnTheNotice() {
        localSave("sav.001")
        cloud(syncFile("sav.002"), up = true, pending = true)
        val a = launch()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(a.getString(R.string.sync_auto_done, 1), ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("sav.001", "sav.002"), remoteNames())
        assertFalse(SyncConfig(app).uploadPending)
        assertFalse(File(files, "saves/sav.002").exists())
        val notice = a.findViewById<TextView>(R.id.btn_sync_notice)
        assertEquals(View.VISIBLE, notice.visibility)
        assertEquals(a.getString(R.string.sync_notice, 1), notice.text.toString())
        notice.performClick()
        assertEquals(SavesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun newerSavesAreDownloadedAfterABackup() {
        localSave("sav.001")
        cloud(syncFile("sav.002"), down = true)
        val a = launch()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(a.getString(R.string.sync_auto_down_done, 1), ShadowToast.getTextOfLatestToast())
        assertEquals("sav.002 from the other device", File(files, "saves/sav.002").readText())
        assertEquals(1, File(files, "saves_backups").list()!!.size)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_sync_notice).visibility)
    }

    @Test fun failedBackupStopsTheDownloadAndTheNoticeCountsInstead() {
        localSave("sav.001")
        File(files, "saves_backups").writeText("not a folder")
        cloud(syncFile("sav.002"), down = true)
        val a = launch()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.sync_auto_down_failed, "")))
        assertFalse(File(files, "saves/sav.002").exists())
        assertEquals(a.getString(R.string.sync_notice, 1), a.findViewById<TextView>(R.id.btn_sync_notice).text.toString())
    }

    @Test fun remoteIsCheckedOncePerMinuteUnlessTheSavesScreenWasOpened() {
        cloud(syncFile("sav.002"))
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val notice = c.get().findViewById<TextView>(R.id.btn_sync_notice)
        until { notice.visibility == View.VISIBLE }
        syncFile("sav.002", "sav.003")
        c.pause().resume()
        Thread.sleep(200)
        idle()
        assertEquals(c.get().getString(R.string.sync_notice, 1), notice.text.toString())
        notice.performClick()
        c.pause().resume()
        until { notice.text.toString() == c.get().getString(R.string.sync_notice, 2) }
    }

    @Test fun cloudCheckWaitsForTheGameProcessToEnd() {
        localSave("sav.001")
        cloud(syncFile("sav.002"), up = true, pending = true)
        File(files, "game_session").writeText("1")
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        am.setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply { processName = "${app.packageName}:game" }))
        launch()
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog()) // still running: no crash report yet
        assertTrue(File(files, "game_session").exists())
        assertEquals(setOf("sav.002"), remoteNames())
        am.setProcesses(emptyList())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(setOf("sav.001", "sav.002"), remoteNames())
    }

    @Test fun pendingUploadStaysAfterFailureAndIsDroppedWithAutoUploadOff() {
        localSave("sav.001")
        val config = cloud(TestDocuments.document("missing.zip"), up = true, pending = true)
        val a = launch()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.sync_auto_failed, "")))
        assertTrue(config.uploadPending)
        config.autoUpload = false
        launch()
        assertFalse(config.uploadPending)
        assertFalse(File(tmp.root, "missing.zip").exists())
    }

    // --- helpers ------------------------------------------------------------------------------

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun status(a: Activity) = a.findViewById<TextView>(R.id.status).text.toString()
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun press(which: Int) { dialog().getButton(which).performClick(); idle() }
    private fun tap(label: String, d: AlertDialog = dialog()) { views(d.window!!.decorView).first { (it as? TextView)?.text == label }.performClick(); idle() }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** All the text the latest dialog shows. */
    private fun shown() = ShadowAlertDialog.getLatestAlertDialog()?.let { d ->
        views(d.window!!.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }
    } ?: ""

    private fun until(done: () -> Boolean) {
        repeat(250) { idle(); if (done()) return; Thread.sleep(20) }
        fail("timed out")
    }

    private fun assertGameStarted(a: Activity) =
        assertEquals(GameActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

    /** A game folder under the provider's root; SKELDAL.DDL takes 2 MiB. */
    private fun folder(name: String, vararg paths: String) = File(tmp.root, name).also { dir ->
        for (p in paths) File(dir, p).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(if (p == DDL) 2 shl 20 else 5))
    }

    private fun installed(vararg paths: String) {
        GameImporter(repo, files) { Long.MAX_VALUE }.import(DirectorySource(folder("Game", *paths)), "Game") {}
    }

    private fun pick(a: Activity, button: Int, action: String, uri: Uri) {
        click(a, button)
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        shadowOf(a).nextStartedActivity // the picker is in the plain list too
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        assertFalse(a.findViewById<View>(R.id.btn_import_zip).isEnabled) // busy until the import ends
        until { a.findViewById<View>(R.id.btn_import).isEnabled }
    }

    private fun importFolder(a: Activity, name: String) =
        pick(a, R.id.btn_import, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.tree(name))

    private fun zip(name: String, vararg entries: Pair<String, ByteArray>) =
        ZipOutputStream(File(tmp.root, name).outputStream()).use { z ->
            for ((path, bytes) in entries) { z.putNextEntry(ZipEntry(path)); z.write(bytes); z.closeEntry() }
        }

    private fun localSave(name: String) = File(files, "saves").apply { mkdirs() }.resolve(name).writeText("$name here")

    private fun cloud(uri: Uri, up: Boolean = false, pending: Boolean = false, down: Boolean = false) =
        SyncConfig(app).apply { this.uri = uri; autoUpload = up; uploadPending = pending; autoDownload = down }

    /** The sync file as another device leaves it after uploading [names]. */
    private fun syncFile(vararg names: String): Uri {
        val saves = tmp.newFolder()
        for (n in names) File(saves, n).writeText("$n from the other device")
        val other = SaveSync(saves, tmp.newFolder(), "other-device", "Other phone")
        val remote = other.readRemote { ByteArray(0).inputStream() }
        other.apply(remote, other.plan(remote), { File(tmp.root, "sync.zip").outputStream() })
        return TestDocuments.document("sync.zip")
    }

    private fun remoteNames() =
        SaveSync(tmp.newFolder(), tmp.newFolder(), "reader", "Reader").readRemote { File(tmp.root, "sync.zip").inputStream() }.entries.keys

    private companion object {
        const val DDL = "SKELDAL.DDL"
        const val MAP = "maps/LESPRED.MAP"
    }
}
