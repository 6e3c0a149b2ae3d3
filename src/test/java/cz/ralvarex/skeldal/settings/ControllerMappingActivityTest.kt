/*
 * Drives ControllerMappingActivity under Robolectric and checks what each control persists,
 * through a SettingsStore over the same app. Views are found by walking the whole window tree:
 * buttons by their label and spinners by position. A learn dialog takes a key press and either
 * adds an extra button or refuses it with a toast. A reset button restores the defaults both on
 * screen and in storage.
 */
package cz.ralvarex.skeldal.settings

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import cz.ralvarex.skeldal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ControllerMappingActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val store = SettingsStore(app)
    private lateinit var activity: ControllerMappingActivity

    private fun open() {
        activity = Robolectric.buildActivity(ControllerMappingActivity::class.java).setup().get()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A pre-order walk of the view tree that includes the root, so spinners and switches come out
     * in screen order.
     */
    private fun all(v: View = activity.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun spinners() = all().filterIsInstance<Spinner>()
    private fun click(text: Int) = all().filterIsInstance<Button>().first { it.text == app.getString(text) }.performClick()

    /** Opens the learn dialog and presses [code]; returns the toast and whether the dialog stayed open. */
    private fun learn(code: Int): Pair<String?, Boolean> {
        // The toast is reset first so a stale toast from an earlier learn is not read; the
        // returned flag is the dialog's isShowing after the key press.
        ShadowToast.reset()
        click(R.string.mapping_extra_add)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        return ShadowToast.getTextOfLatestToast() to dialog.isShowing
    }

    /**
     * KEYCODE_BUTTON_1 gives "BUTTON_1", the form the toast messages use.
     */
    private fun name(code: Int) = KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_")

    @Test
    fun slotsSlowCursorAndExtraButtonsAreStored() {
        open()
        // The first row is button 0 (A): its normal and its with-modifier spinner.
        val actions = ControllerMapping.ACTIONS.map { it.first }
        // The index in ACTIONS is the spinner position, so the spinner items follow ACTIONS order.
        spinners()[1].setSelection(actions.indexOf("map"))
        idle()
        assertEquals("map", store.load().controllerMapping.withMod[0])
        assertEquals("lclick", store.load().controllerMapping.normal[0])
        // The only Switch controls slowCursorWithMod; one click turns it off from its default of
        // on.
        all().filterIsInstance<Switch>().single().performClick()
        assertFalse(store.load().slowCursorWithMod)

        val b1 = KeyEvent.KEYCODE_BUTTON_1
        // A new extra button closes the dialog and gets F2 as its first action.
        assertEquals(app.getString(R.string.mapping_extra_added, name(b1)) to false, learn(b1))
        assertEquals(mapOf(b1 to "F2"), store.load().extraButtons)
        val a = KeyEvent.KEYCODE_BUTTON_A
        // BUTTON_A is a standard button, so the dialog stays open and nothing is added.
        assertEquals(app.getString(R.string.mapping_extra_standard, name(a)) to true, learn(a))
        assertEquals(setOf(b1), store.load().extraButtons.keys)
        // Its action, then its removal.
        spinners().last().setSelection(actions.indexOf("F7"))
        idle()
        // The last spinner on screen is the extra button's action, now stored as F7.
        assertEquals(mapOf(b1 to "F7"), store.load().extraButtons)
        click(R.string.mapping_extra_remove)
        assertEquals(emptyMap<Int, String>(), store.load().extraButtons)
        assertEquals(46, spinners().size)
    }

    @Test
    fun aTenthExtraIsRefusedAndResetRestoresDefaults() {
        // The key codes BUTTON_1 to BUTTON_9 are consecutive, giving nine extras, all on F5.
        val nine = (KeyEvent.KEYCODE_BUTTON_1..KeyEvent.KEYCODE_BUTTON_9).associateWith { "F5" }
        // Every stored setting differs from its default, so reset has something to undo in each.
        store.save(GameSettings(extraButtons = nine, slowCursorWithMod = false,
            controllerMapping = ControllerMapping.defaults().withNormal(0, "map")))
        open()
        // The limit is nine: a tenth new key is refused, the dialog closes and the map is
        // unchanged.
        assertEquals(app.getString(R.string.mapping_extra_full, 9) to false, learn(KeyEvent.KEYCODE_BUTTON_10))
        assertEquals(nine, store.load().extraButtons)
        // A key already learned still goes through when the list is full, keeping its action.
        assertEquals(app.getString(R.string.mapping_extra_added, name(KeyEvent.KEYCODE_BUTTON_9)) to false,
            learn(KeyEvent.KEYCODE_BUTTON_9))
        assertEquals(nine, store.load().extraButtons)

        click(R.string.mapping_reset)
        idle()
        val s = store.load()
        assertEquals(ControllerMapping.defaults(), s.controllerMapping)
        assertTrue(s.slowCursorWithMod)
        assertEquals(emptyMap<Int, String>(), s.extraButtons)
        // The first spinner is button 0's normal action, which is back to lclick.
        assertEquals(ControllerMapping.ACTIONS.indexOfFirst { it.first == "lclick" }, spinners().first().selectedItemPosition)
        assertTrue(all().filterIsInstance<Switch>().single().isChecked)
    }
}
