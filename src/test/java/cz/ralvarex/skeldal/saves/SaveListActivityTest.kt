/*
 * Drives SaveListActivity under Robolectric on the app's real saves folder. Rows are read as
 * TextViews and tapped by text prefix, and the AlertDialogs they open are answered through
 * Robolectric shadows. The tests cover grouping by campaign and renaming. They also cover
 * exporting one save or a campaign through the document picker, including across activity
 * recreation, and deleting a campaign after a backup. Background work is awaited by idling the
 * main looper in a polling loop until the expected dialog message appears.
 */
package cz.ralvarex.skeldal.saves

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cz.ralvarex.skeldal.TestDocuments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
class SaveListActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val saves get() = File(app.filesDir, "saves")
    private lateinit var activity: SaveListActivity

    private fun start() { activity = Robolectric.buildActivity(SaveListActivity::class.java).setup().get() }
    /** The texts of the list: title, hint, then campaign headers each followed by its saves. */
    private fun lines(): List<TextView> {
        // The content root's first child holds the list as its own first child; every row must be
        // a TextView, or the cast fails.
        val list = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).let { (it as ViewGroup).getChildAt(0) as ViewGroup }
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }
    /**
     * The first row whose text starts with the prefix is clicked, which opens that row's option
     * dialog.
     */
    private fun tap(prefix: String) = lines().first { it.text.startsWith(prefix) }.performClick()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun message() = shadowOf(dialog()).message?.toString()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Idling after the click lets work posted to the main looper run before the test checks
     * results.
     */
    private fun confirm() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    /** Campaign 0x5f5e1000 with two saves (the newer nameless), and one save with no campaign in between. */
    private fun twoCampaigns() {
        // Mtimes 100 s apart fix the order: the autosave is oldest, the campaign-less save is in
        // the middle and the nameless save is newest.
        writeSave(saves, "sav.5f5e1000.168-autosave", "Hrad: 2", mtime = 1_600_000_000_000L)
        writeSave(saves, "sav.0.10", "Bez kampaně", mtime = 1_600_000_100_000L)
        writeSave(saves, "sav.5f5e1000.2d0", "", mtime = 1_600_000_200_000L)
    }

    @Test
    fun savesAreGroupedByCampaignNewestFirst() {
        twoCampaigns()
        start()
        // Skips the title and hint and keeps only the first line of each row.
        val shown = lines().drop(2).map { it.text.lines().first() }
        // The group holding the newest save comes first, with its saves newest first. A nameless
        // save shows "(bez jména)", an autosave gets a suffix, and campaign 0 gets a "?" header.
        assertEquals(listOf("(bez jména)", "Hrad: 2  (automatické uložení)", "Kampaň ? · pozic: 1", "Bez kampaně"), shown.drop(1))
        assertTrue(shown[0], shown[0].startsWith("Kampaň ") && shown[0].endsWith(" · pozic: 2") && "?" !in shown[0])
    }

    @Test
    fun renameRewritesTheWholeNameHeader() {
        val file = writeSave(saves, "sav.1.1", "Velmi dlouhé jméno pozice")
        val tail = file.readBytes().drop(SaveInfo.NAME_SIZE)
        start()
        tap("Velmi")
        // Item 0 of a save's dialog is rename; the new name is padded with spaces to check that it
        // gets trimmed.
        shadowOf(dialog()).clickOnItem(0)
        (shadowOf(dialog()).view as EditText).setText("  Šerý  ")
        confirm()
        // The header is rewritten in full from the trimmed name, so no byte of the longer old name
        // survives; the body after NAME_SIZE is unchanged.
        assertEquals(SaveInfo.encode("Šerý").toList() + tail, file.readBytes().toList())
        assertEquals("Šerý", lines().last().text.lines().first())
    }

    @Test
    fun exportOneSave() {
        TestDocuments.install(tmp.root)
        twoCampaigns()
        start()
        tap("Hrad")
        // Item 1 of a save's dialog is export; the suggested title turns "Hrad: 2" into "Hrad-2".
        shadowOf(dialog()).clickOnItem(1)
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("skeldal-Hrad-2.zip", asked.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(TestDocuments.document("one.zip")))
        // Export finishes off the main looper, so this polls up to 500 times with 20 ms pauses and
        // fails with the latest message if the expected one never appears.
        run { repeat(500) { idle(); if (message() == "Exportováno pozic: 1") return@run; Thread.sleep(20) }; fail(message()) }
        assertEquals(listOf(SaveGameManager.MANIFEST, "sav.5f5e1000.168-autosave"), zipNames(File(tmp.root, "one.zip")))
    }

    @Test
    fun exportSurvivesTheScreenBeingRecreatedWhileThePickerIsOpen() {
        TestDocuments.install(tmp.root)
        twoCampaigns()
        val controller = Robolectric.buildActivity(SaveListActivity::class.java).setup()
        activity = controller.get()
        tap("Kampaň") // the first, with two saves
        shadowOf(dialog()).clickOnItem(0)
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        // The result reaches a new activity instance, so the chosen campaign must outlive
        // recreation; the archive holds both saves and one more entry.
        activity = controller.recreate().get()
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(TestDocuments.document("two.zip")))
        run { repeat(500) { idle(); if (message() == "Exportováno pozic: 2") return@run; Thread.sleep(20) }; fail(message()) }
        assertEquals(3, zipNames(File(tmp.root, "two.zip")).size)
    }

    @Test
    fun deleteACampaignAfterABackupAndForgetItsSyncState() {
        twoCampaigns()
        val known = File(app.filesDir, "sync_known.txt")
        // All three saves are marked as known to sync before the delete.
        known.writeText(SaveSync.writeManifest(saves.listFiles()!!.map { SaveSync.Entry(it.name, it.lastModified(), it.length(), "") }, emptyList()))
        start()
        tap("Kampaň") // the first, with two saves
        shadowOf(dialog()).clickOnItem(1)
        assertEquals("Počet pozic ke smazání: 2\n\nPřed smazáním se vytvoří záloha, ze které lze pozice obnovit.", message())
        confirm()
        assertEquals("Smazáno pozic: 2", message())
        assertEquals(listOf("sav.0.10"), saves.list()!!.toList())
        assertEquals(setOf("sav.0.10"), SaveSync.parseManifest(known.readText()).first.keys)
        // The backup holds all three saves, not only the two deleted, plus one further entry.
        assertEquals(3, zipNames(SavesActivity.manager(activity).backups().single()).size - 1)
        assertEquals(listOf("Kampaň ? · pozic: 1", "Bez kampaně"), lines().drop(2).map { it.text.lines().first() })
    }
}
