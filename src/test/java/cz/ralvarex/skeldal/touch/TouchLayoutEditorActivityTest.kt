/*
 * Opens TouchLayoutEditorActivity, drags and resizes controls with synthetic touches and button
 * clicks, then checks what Save writes through SettingsStore. Expected positions come from
 * TouchLayout.compute with the editor's own size, the display density and default options, so they
 * must match what the editor shows when it opens.
 */
package cz.ralvarex.skeldal.touch

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import cz.ralvarex.skeldal.R
import cz.ralvarex.skeldal.settings.GameSettings
import cz.ralvarex.skeldal.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TouchLayoutEditorActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val store = SettingsStore(app)
    private lateinit var activity: TouchLayoutEditorActivity
    private lateinit var editor: View

    private fun open() {
        activity = Robolectric.buildActivity(TouchLayoutEditorActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The editor is the first child of the content view's first child. A positive width shows
        // that layout has run.
        editor = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).let { (it as ViewGroup).getChildAt(0) }
        assertTrue(editor.width > 0)
    }

    private fun click(text: Int) {
        // Walks the whole view tree to find the button whose text is that string.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        all(activity.window.decorView).filterIsInstance<Button>().first { it.text == app.getString(text) }.performClick()
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Each event is a new single-pointer MotionEvent sent straight to the editor.
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /** Drags from ([x], [y]) by ([dx], [dy]). */
    private fun drag(x: Float, y: Float, dx: Float, dy: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy)
        touch(MotionEvent.ACTION_UP, x + dx, y + dy)
    }

    @Test
    fun dragResizeAndSaveReachTheGameLayout() {
        open()
        val w = editor.width.toFloat()
        val h = editor.height.toFloat()
        val controls = TouchLayout.compute(editor.width, editor.height, app.resources.displayMetrics.density,
            GameSettings().touchOptions())
        // The pad is made of the controls whose action repeats. Its centre is the middle of their
        // bounding box.
        val pad = controls.filter { it.action.repeats }
        val padX = (pad.minOf { it.rect.left } + pad.maxOf { it.rect.right }) / 2
        val padY = (pad.minOf { it.rect.top } + pad.maxOf { it.rect.bottom }) / 2
        val fwd = pad.first { it.action == GameAction.FORWARD }.rect
        // The pad's centre goes to (0.5, 0.25), whichever dot is grabbed; then one step smaller.
        drag(fwd.centerX, fwd.centerY, 0.5f * w - padX, 0.25f * h - padY)
        // Smaller acts on the pad, which was dragged last, taking it from 100 to 90 percent.
        click(R.string.layout_smaller)
        val action = controls.first { it.action == GameAction.ACTION }.rect
        drag(action.centerX, action.centerY, 0.75f * w - action.centerX, 0.4f * h - action.centerY)
        // Two steps on the just-dragged ACTION button give 120, so each step is 10 percent.
        click(R.string.layout_bigger)
        click(R.string.layout_bigger)
        click(R.string.layout_save)
        // Save closes the editor.
        assertTrue(activity.isFinishing)

        val o = store.load().touchOptions()
        assertEquals(0.5f, o.padCenter!!.first, 1e-4f)
        assertEquals(0.25f, o.padCenter!!.second, 1e-4f)
        // Only the moved button gets a stored centre.
        assertEquals(setOf(GameAction.ACTION), o.buttonCenters.keys)
        assertEquals(0.75f, o.buttonCenters[GameAction.ACTION]!!.first, 1e-4f)
        assertEquals(0.4f, o.buttonCenters[GameAction.ACTION]!!.second, 1e-4f)
        assertEquals(90, o.padSizePercent)
        assertEquals(mapOf(GameAction.ACTION to 120), o.buttonSizes)
    }

    @Test
    fun resetThenSaveStoresTheDefaultLayout() {
        // Stores a custom pad place and size, plus a moved and resized MAP button.
        store.save(GameSettings(touchSize = 150, touchPadX = 0.5f, touchPadY = 0.5f, touchPadSize = 200,
            touchButtonPositions = mapOf(GameAction.MAP to (0.1f to 0.1f)), touchButtonSizes = mapOf(GameAction.MAP to 60)))
        open()
        click(R.string.layout_reset)
        click(R.string.layout_save)
        // Settings this screen doesn't edit are kept.
        assertEquals(GameSettings(touchSize = 150), store.load())
    }
}
