/*
 * Drives SettingsActivity under Robolectric and checks that each control change lands in
 * SettingsStore at once and survives reopening. It also covers reset, the language hint and log
 * export. A second SettingsStore on the same application reads what the activity wrote, and idle()
 * runs queued main-looper work before each check.
 */
package cz.ralvarex.skeldal.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import cz.ralvarex.skeldal.R
import cz.ralvarex.skeldal.TestDocuments
import cz.ralvarex.skeldal.install.GameInstallationDetector
import cz.ralvarex.skeldal.install.InstallationRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val store = SettingsStore(app)

    private fun open(): SettingsActivity {
        // setup() runs the lifecycle up to resumed, and the idle that follows lets posted work
        // finish.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun changesAreStoredAtOnceAndShownAgain() {
        var a = open()
        a.findViewById<Switch>(R.id.switch_vsync).performClick()
        assertTrue(store.load().vsync)
        a.findViewById<Switch>(R.id.switch_fullscreen).performClick()
        assertFalse(store.load().fullscreen)
        // Spinner selections reach their listener through the looper, so the idle below is needed
        // before reading the store.
        a.findViewById<Spinner>(R.id.spinner_scaling).setSelection(2)
        a.findViewById<Spinner>(R.id.spinner_language).setSelection(1)
        idle()
        assertEquals(GameSettings.Scaling.STRETCH, store.load().scaling)
        assertEquals(GameSettings.Language.EN, store.load().language)
        // A user's step on the size bar (a key acts as the user): 100 % + 1.
        a.findViewById<SeekBar>(R.id.seek_touch_size).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(101, store.load().touchSize)
        a = open()
        assertTrue(a.findViewById<Switch>(R.id.switch_vsync).isChecked)
        assertFalse(a.findViewById<Switch>(R.id.switch_fullscreen).isChecked)
        assertEquals(2, a.findViewById<Spinner>(R.id.spinner_scaling).selectedItemPosition)
        assertEquals(1, a.findViewById<Spinner>(R.id.spinner_language).selectedItemPosition)
        // The bar's progress is the size minus 50: 101 shows as 51, and the default 100 as 50.
        assertEquals(51, a.findViewById<SeekBar>(R.id.seek_touch_size).progress)
        assertEquals(a.getString(R.string.settings_touch_size, 101), a.findViewById<TextView>(R.id.label_touch_size).text)

        // Reset stores the defaults and refreshes the views already on screen.
        a.findViewById<TextView>(R.id.btn_reset).performClick()
        idle()
        assertEquals(GameSettings(), store.load())
        assertFalse(a.findViewById<Switch>(R.id.switch_vsync).isChecked)
        assertEquals(0, a.findViewById<Spinner>(R.id.spinner_scaling).selectedItemPosition)
        assertEquals(50, a.findViewById<SeekBar>(R.id.seek_touch_size).progress)
    }

    /**
     * Saves one installation record listing the given languages into the app's files folder.
     */
    private fun installed(vararg languages: String) = InstallationRepository(app.filesDir).save(
        InstallationRepository.Installation("default", GameInstallationDetector.SourceType.values()[0],
            GameInstallationDetector.Status.VALID, "src", 0, 1, 1, 0, false, languages.toList(), emptyList()))

    @Test
    fun languageHintFollowsInstalledLanguages() {
        // Opens a new activity for each read, so the hint reflects the installation just saved.
        val hint = { open().findViewById<TextView>(R.id.label_language_hint).text.toString() }
        installed("en")
        // cz is listed ahead of the installed en.
        assertEquals(app.getString(R.string.settings_language_ok, "cz, en"), hint())
        installed()
        assertEquals(app.getString(R.string.settings_language_missing), hint())
    }

    /** Clicks Export log, answers the picker with [path] and waits for the toast. */
    private fun export(a: SettingsActivity, path: String): String? {
        // Clearing old toasts keeps a second export from seeing the first one's message.
        ShadowToast.reset()
        a.findViewById<TextView>(R.id.btn_export_log).performClick()
        // The click must launch a create-document picker, and its answer is fed back as an
        // activity result.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(TestDocuments.document(path)))
        // Polls up to 200 times with 20 ms sleeps, about 4 s in all, idling the looper each time
        // so that a toast posted by the export can appear.
        repeat(200) { idle(); ShadowToast.getTextOfLatestToast()?.let { return it }; Thread.sleep(20) }
        return null
    }

    @Test
    fun exportLogWritesTheDebugReport() {
        // Document URIs from TestDocuments resolve under tmp.root, which is why the report is read
        // from there.
        TestDocuments.install(tmp.root)
        val a = open()
        assertEquals(a.getString(R.string.settings_export_log_done), export(a, "log.txt"))
        assertTrue(File(tmp.root, "log.txt").readText().startsWith("Brány Skeldalu - Android debug report"))
        // A document that can't be opened ends in a message naming the failure.
        assertEquals(a.getString(R.string.saves_failed) + " (FileNotFoundException)", export(a, "none/log.txt"))
    }
}
