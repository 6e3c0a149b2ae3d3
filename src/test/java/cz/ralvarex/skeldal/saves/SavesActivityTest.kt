/*
 * Drives SavesActivity under Robolectric against the app's files folder. It covers the save
 * summary, export, import with backup, restore, delete-all, choosing a sync file and the three
 * sync actions. Pickers are answered by handing a TestDocuments URI back to the activity. The work
 * runs off the main looper, so each test polls with until for a dialog message or status text. A
 * second SaveSync in a temporary folder acts as another device writing the shared sync.zip, and
 * readSyncZip reads that file back to check what this device uploaded.
 */
package cz.ralvarex.skeldal.saves

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import cz.ralvarex.skeldal.R
import cz.ralvarex.skeldal.TestDocuments
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SavesActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val saves get() = File(app.filesDir, "saves")
    /**
     * Points at the same two folders the activity uses, so the tests can see the backups it makes.
     */
    private val manager get() = SaveGameManager(saves, File(app.filesDir, "saves_backups"))
    private val backups get() = manager.backups()
    private val known get() = File(app.filesDir, "sync_known.txt")
    private val syncZip get() = File(tmp.root, "sync.zip")
    private lateinit var activity: SavesActivity

    @Before fun setUp() = TestDocuments.install(tmp.root)

    private fun start() { activity = Robolectric.buildActivity(SavesActivity::class.java).setup().get() }
    private fun click(id: Int) = activity.findViewById<TextView>(id).performClick()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun enabled(id: Int) = activity.findViewById<TextView>(id).isEnabled
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun message() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }
    private fun confirm() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Answers the picker the activity started last; returns its action. */
    private fun answer(uri: Uri): String? = shadowOf(activity).run {
        // The started intent is answered with RESULT_OK and the URI, and its action is returned so
        // tests can tell a create picker from an open picker.
        val asked = nextStartedActivityForResult.intent
        receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        asked.action
    }

    /**
     * Polls up to 500 times with 20 ms pauses, about ten seconds, idling the main looper each
     * time; on failure it reports the last dialog and the sync status.
     */
    private fun until(what: String, done: () -> Boolean) {
        repeat(500) { idle(); if (done()) return; Thread.sleep(20) }
        fail("timed out waiting for $what; dialog: ${message()}; sync: ${text(R.id.sync_info)}")
    }

    /** The sync file as another device writes it with the app's own SaveSync: one save, sav.1. */
    private fun otherDevice() {
        val dir = tmp.newFolder("tablet")
        writeSave(dir, "sav.1", "Tam")
        // This SaveSync reads an empty remote, so its plan uploads the tablet's sav.1 into
        // sync.zip.
        val sync = SaveSync(dir, tmp.newFolder(), "tablet-id", "Tablet")
        val remote = sync.readRemote { ByteArray(0).inputStream() }
        sync.apply(remote, sync.plan(remote), { syncZip.outputStream() })
    }

    /**
     * Each call makes fresh temporary folders, so reading back never touches the saves under test.
     */
    private fun readSyncZip() = SaveSync(tmp.newFolder(), tmp.newFolder(), "x", "x").readRemote { syncZip.inputStream() }

    @Test
    fun summaryAndExport() {
        writeSave(saves, "sav.1", "Jedna", body = 1500)
        writeSave(saves, "sav.2", "Dva")
        start()
        // sav.1 is 32 + 1500 = 1532 bytes and sav.2 is 32 + 100 = 132, so 1664 bytes in all are
        // shown as 2 kB.
        assertTrue(text(R.id.saves_info), text(R.id.saves_info).run { startsWith("Pozic: 2\n") && endsWith("\nVelikost: 2 kB") })
        // Restore stays off while no backup exists.
        assertFalse(enabled(R.id.btn_saves_restore))
        click(R.id.btn_saves_export)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(TestDocuments.document("out.zip")))
        until("export") { message() == "Exportováno pozic: 2" }
        assertEquals(listOf(SaveGameManager.MANIFEST, "sav.1", "sav.2"), zipNames(File(tmp.root, "out.zip")))
    }

    @Test
    fun importMergesAfterABackup() {
        writeSave(saves, "sav.1", "Stará")
        writeSave(saves, "sav.9", "Jiná")
        File(tmp.root, "in.zip").writeBytes(zipOf("sav.1" to SaveInfo.encode("Nová"), "sav.2" to SaveInfo.encode("Další")))
        start()
        click(R.id.btn_saves_import)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(TestDocuments.document("in.zip")))
        // sav.1 and sav.2 are taken from the archive, while sav.9, which is absent from it, is
        // kept.
        until("import") { message() == "Importováno pozic: 2\n\nDosavadní pozice byly před importem zálohovány." }
        assertEquals(listOf("Nová", "Další", "Jiná"), listOf("sav.1", "sav.2", "sav.9").map { SaveInfo.read(File(saves, it)).name })
        // The backup taken before import holds the old sav.1 and sav.9 after its first entry.
        assertEquals(listOf("sav.1", "sav.9"), zipNames(backups.single()).drop(1))
        assertTrue(enabled(R.id.btn_saves_restore))
    }

    @Test
    fun restoreReplacesTheSavesWithTheChosenBackup() {
        writeSave(saves, "sav.1", "Zálohovaná")
        // The backup holds sav.1; the saves are then changed so that a restore can be told apart.
        manager.backupNow("1")
        File(saves, "sav.1").delete()
        writeSave(saves, "sav.2", "Pozdější")
        start()
        click(R.id.btn_saves_restore)
        shadowOf(dialog()).clickOnItem(0)
        confirm()
        until("restore") { message() == "Obnoveno pozic: 1" }
        assertEquals(listOf("sav.1"), saves.list()!!.toList())
        // Restoring first backs up the current saves, and that backup is listed first, so backups
        // runs newest first.
        assertEquals(listOf("sav.2"), zipNames(backups.first()).drop(1)) // the safety backup
    }

    @Test
    fun deleteAllAfterConfirming() {
        writeSave(saves, "sav.1", "A")
        writeSave(saves, "sav.2", "B")
        // A known-state file with only its header line, to show that delete-all removes it.
        known.writeText("skeldal-sync 1\n")
        start()
        click(R.id.btn_saves_delete)
        assertEquals("Opravdu smazat všechny uložené pozice (2)? Předtím se vytvoří záloha.", message())
        confirm()
        until("delete") { message() == "Smazáno pozic: 2" }
        assertTrue(saves.list()!!.isEmpty())
        assertEquals("Žádné uložené pozice.", text(R.id.saves_info))
        // With no saves, export and delete turn off, while restore stays on because of the new
        // backup.
        assertEquals(listOf(false, false, true), listOf(R.id.btn_saves_export, R.id.btn_saves_delete, R.id.btn_saves_restore).map(::enabled))
        assertEquals(listOf("sav.1", "sav.2"), zipNames(backups.single()).drop(1))
        assertFalse(known.exists()) // the sync state is forgotten
    }

    @Test
    fun chooseASyncFileAndSeeItsStatus() {
        writeSave(saves, "sav.2", "Tady")
        // An empty file stands for the document that a create picker makes.
        File(tmp.root, "new.zip").createNewFile() // what the picker creates
        otherDevice()
        known.writeText("skeldal-sync 1\n")
        start()
        assertEquals("Synchronizační soubor není vybrán.", text(R.id.sync_info))
        assertFalse(enabled(R.id.btn_sync_run))
        click(R.id.btn_sync_choose)
        // Item 0 of the choose dialog creates a new file; item 1 opens an existing one.
        shadowOf(dialog()).clickOnItem(0)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(TestDocuments.document("new.zip")))
        until("empty status") { text(R.id.sync_info) == "Soubor new.zip je zatím prázdný." }
        assertFalse(known.exists()) // a new target forgets the old sync state
        click(R.id.btn_sync_choose)
        shadowOf(dialog()).clickOnItem(1)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(TestDocuments.document("sync.zip")))
        // sav.1 exists only in the file and sav.2 only here, which gives one download, one upload
        // and nothing unchanged.
        until("status") { text(R.id.sync_info).endsWith("Ke stažení: 1, k nahrání: 1, beze změny: 0") }
        // The status names the file, the number of saves in it and the other device by its name.
        assertTrue(text(R.id.sync_info).run { startsWith("Soubor: sync.zip\nPozic v souboru: 1") && "\nTablet  · " in this })
        assertTrue(enabled(R.id.btn_sync_run))
    }

    /** sav.1 only in the sync file from the other device, sav.2 only here; runs the sync dialog's [option]. */
    private fun runSync(option: Int) {
        writeSave(saves, "sav.2", "Tady")
        otherDevice()
        // The sync URI is stored directly, so no picker is needed.
        SyncConfig(app).uri = TestDocuments.document("sync.zip")
        start()
        click(R.id.btn_sync_run)
        // The options dialog may appear only after the file has been read, so the test waits for a
        // dialog with three items.
        until("sync options") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).items?.size } == 3 }
        assertArrayEquals(arrayOf("Stáhnout novější pozice (1)", "Nahrát místní pozice (1)", "Stáhnout 1 a nahrát 1"),
            shadowOf(dialog()).items.map { it.toString() }.toTypedArray())
        shadowOf(dialog()).clickOnItem(option)
    }

    @Test
    fun syncDownload() {
        runSync(0)
        val before = syncZip.readBytes()
        // After the download the status is rebuilt from the new state: sav.1 is unchanged and
        // sav.2 is still to upload.
        until("download") { message() == "Staženo pozic: 1" && text(R.id.sync_info).endsWith("Ke stažení: 0, k nahrání: 1, beze změny: 1") }
        assertEquals("Tam", SaveInfo.read(File(saves, "sav.1")).name)
        // The downloaded save keeps the time the other device gave it, which is writeSave's
        // default.
        assertEquals(1_600_000_000_000L, File(saves, "sav.1").lastModified())
        // A download-only run leaves the sync file byte for byte as it was.
        assertTrue(before.contentEquals(syncZip.readBytes()))
        // Downloading first backs up the local saves, here only sav.2.
        assertEquals(listOf("sav.2"), zipNames(backups.single()).drop(1))
    }

    @Test
    fun syncUpload() {
        runSync(1)
        until("upload") { message() == "Nahráno pozic: 1" && text(R.id.sync_info).endsWith("Ke stažení: 1, k nahrání: 0, beze změny: 1") }
        assertEquals(listOf("sav.2"), saves.list()!!.toList())
        val remote = readSyncZip()
        assertEquals(setOf("sav.1", "sav.2"), remote.entries.keys)
        // The archive now records this device, under the id SyncConfig gives it, beside the
        // tablet.
        assertEquals(setOf("tablet-id", SyncConfig(app).deviceId), remote.devices.map { it.id }.toSet())
        // An upload alone changes no local file, so no backup is made.
        assertTrue(backups.isEmpty())
    }

    @Test
    fun syncBoth() {
        runSync(2)
        until("both") { message() == "Staženo: 1, nahráno: 1, celkem: 2" && text(R.id.sync_info).endsWith("Ke stažení: 0, k nahrání: 0, beze změny: 2") }
        assertEquals(listOf("sav.1", "sav.2"), saves.list()!!.sorted())
        assertEquals(setOf("sav.1", "sav.2"), readSyncZip().entries.keys)
        // Only the download half makes a backup, so there is exactly one.
        assertEquals(1, backups.size)
    }
}
