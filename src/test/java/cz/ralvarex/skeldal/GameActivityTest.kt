package cz.ralvarex.skeldal

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import cz.ralvarex.skeldal.diag.CrashMonitor
import cz.ralvarex.skeldal.settings.GameSettings
import cz.ralvarex.skeldal.settings.SettingsStore
import cz.ralvarex.skeldal.touch.GameAction
import cz.ralvarex.skeldal.touch.TouchOverlayView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.libsdl.app.SDLActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var overlay: TouchOverlayView

    /** Stores [settings], starts the game screen and finds its overlay once it has a size. */
    private fun start(settings: GameSettings): ActivityController<GameActivity> {
        SettingsStore(app).save(settings)
        val controller = Robolectric.buildActivity(GameActivity::class.java).setup()
        idle(0)
        overlay = find(controller.get().window.decorView)!!
        assertTrue(overlay.width > 0)
        return controller
    }

    private fun find(v: View): TouchOverlayView? = v as? TouchOverlayView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The SDL stand-in's log since the last call. */
    private fun sdl(): List<String> = ShadowLog.getLogsForTag("SDL").map { it.msg }.also { ShadowLog.clear() }

    private fun touch(action: Int, fx: Float, fy: Float) {
        val t = SystemClock.uptimeMillis()
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, action, fx * overlay.width, fy * overlay.height, 0))
    }

    private fun tap(fx: Float, fy: Float) { touch(MotionEvent.ACTION_DOWN, fx, fy); touch(MotionEvent.ACTION_UP, fx, fy) }

    private fun mouse(button: Int, action: Int, fx: Float, fy: Float) =
        "mouse button $button action $action at ${fx * overlay.width},${fy * overlay.height}"

    // ACTION is placed at the centre at double size; the pad's centre sits at (0.5, 0.25).
    private val placed = GameSettings(
        touchMode = GameSettings.TouchMode.ALWAYS,
        touchPadX = 0.5f, touchPadY = 0.25f,
        touchButtonPositions = mapOf(GameAction.ACTION to (0.5f to 0.5f), GameAction.CTRL to (0.15f to 0.75f),
            GameAction.MANUAL to (0.5f to 0.75f), GameAction.CONSOLE to (0.85f to 0.75f),
            GameAction.KEYBOARD to (0.9f to 0.5f)),
        touchButtonSizes = mapOf(GameAction.ACTION to 200),
        touchExtraButtons = setOf(GameAction.CTRL, GameAction.MANUAL, GameAction.CONSOLE, GameAction.KEYBOARD),
    )

    @Test
    fun buttonsAndGesturesReachTheEngine() {
        start(placed)
        assertEquals(listOf("start, arguments [${File(app.filesDir, "skeldal.ini").path}]"), sdl())
        // The pad's top middle cell, above its centre: taps at once, then every 400 + 250 ms.
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.25f - 10f / overlay.height)
        idle(400 + 250)
        touch(MotionEvent.ACTION_UP, 0.5f, 0.25f)
        idle(1000)
        val up = KeyEvent.KEYCODE_DPAD_UP
        assertEquals(List(3) { listOf("key down $up", "key up $up") }.flatten(), sdl())
        // Pressed again before the first repeat, the cell repeats once at a time, not twice.
        tap(0.5f, 0.25f - 10f / overlay.height)
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.25f - 10f / overlay.height)
        idle(400 + 250)
        touch(MotionEvent.ACTION_UP, 0.5f, 0.25f)
        idle(1000)
        assertEquals(List(4) { listOf("key down $up", "key up $up") }.flatten(), sdl())
        // A double-size button is hit beyond a normal one's half width and holds its key.
        touch(MotionEvent.ACTION_DOWN, 0.5f + 60f / overlay.width, 0.5f)
        idle(1000)
        assertEquals(listOf("key down 62"), sdl())
        touch(MotionEvent.ACTION_UP, 0.5f, 0.5f)
        assertEquals(listOf("key up 62"), sdl())
        // CTRL latches: down on the first press, up on the second.
        tap(0.15f, 0.75f)
        assertEquals(listOf("key down ${KeyEvent.KEYCODE_CTRL_LEFT}"), sdl())
        tap(0.15f, 0.75f)
        assertEquals(listOf("key up ${KeyEvent.KEYCODE_CTRL_LEFT}"), sdl())
        // Outside the buttons: a tap clicks left, a long press right, a drag drags.
        tap(0.1f, 0.9f)
        idle(100)
        assertEquals(listOf(mouse(0, 2, 0.1f, 0.9f), mouse(1, 0, 0.1f, 0.9f), mouse(0, 1, 0.1f, 0.9f)), sdl())
        touch(MotionEvent.ACTION_DOWN, 0.1f, 0.9f)
        idle(600)
        touch(MotionEvent.ACTION_UP, 0.1f, 0.9f)
        idle(100)
        assertEquals(listOf(mouse(0, 2, 0.1f, 0.9f), mouse(2, 0, 0.1f, 0.9f), mouse(0, 1, 0.1f, 0.9f)), sdl())
        touch(MotionEvent.ACTION_DOWN, 0.1f, 0.9f)
        touch(MotionEvent.ACTION_MOVE, 0.3f, 0.9f)
        touch(MotionEvent.ACTION_UP, 0.4f, 0.9f)
        assertEquals(listOf(mouse(0, 2, 0.1f, 0.9f), mouse(1, 0, 0.1f, 0.9f), mouse(1, 2, 0.3f, 0.9f),
            mouse(0, 1, 0.4f, 0.9f)), sdl())
    }

    @Test
    fun manualKeyboardConsoleAndInputReleasedOnPause() {
        val controller = start(placed)
        sdl()
        val imm = shadowOf(controller.get().getSystemService(InputMethodManager::class.java))
        tap(0.9f, 0.5f)
        assertTrue(imm.isSoftInputVisible)
        tap(0.9f, 0.5f)
        assertFalse(imm.isSoftInputVisible)
        // While the engine takes text, an indicator at the top shows the keyboard.
        SDLActivity.setTextInputActive(true)
        idle(0)
        sdl()
        tap(0.5f, 20f / overlay.height)
        assertTrue(imm.isSoftInputVisible)
        tap(0.5f, 0.75f)
        assertEquals(ManualActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        tap(0.85f, 0.75f)
        val grave = KeyEvent.KEYCODE_GRAVE
        assertEquals(listOf("key down $grave", "key up $grave"), sdl())
        // A latched CTRL and a held button are let go when the screen pauses.
        tap(0.15f, 0.75f)
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f)
        sdl()
        controller.pause()
        assertEquals(setOf("key up 62", "key up ${KeyEvent.KEYCODE_CTRL_LEFT}"), sdl().toSet())
    }

    private fun gamepadKey(activity: GameActivity) = activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
        KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD))

    @Test
    fun touchModes() {
        start(GameSettings(touchMode = GameSettings.TouchMode.NEVER))
        assertFalse(overlay.controlsVisible)
        gamepadKey(start(GameSettings(touchMode = GameSettings.TouchMode.ALWAYS)).get())
        assertTrue(overlay.controlsVisible)
        // AUTO: shown with no controller, hidden on gamepad input, shown again on a touch.
        gamepadKey(start(GameSettings(touchMode = GameSettings.TouchMode.AUTO)).get())
        assertFalse(overlay.controlsVisible)
        touch(MotionEvent.ACTION_DOWN, 0.5f, 0.1f)
        assertTrue(overlay.controlsVisible)
    }

    @Test
    fun normalFinishClearsTheCrashMarker() {
        val marker = File(app.filesDir, "game_session")
        CrashMonitor(app.filesDir).markStarted()
        val controller = start(GameSettings())
        controller.pause().stop()
        assertTrue(marker.exists())
        controller.get().finish()
        controller.destroy()
        assertFalse(marker.exists())
    }
}
