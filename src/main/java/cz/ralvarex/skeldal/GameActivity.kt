package cz.ralvarex.skeldal

import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import cz.ralvarex.skeldal.diag.CrashMonitor
import cz.ralvarex.skeldal.settings.GameSettings
import cz.ralvarex.skeldal.settings.Gamepads
import cz.ralvarex.skeldal.settings.SettingsStore
import cz.ralvarex.skeldal.touch.TouchOverlayView
import org.libsdl.app.SDLActivity
import java.io.File

/**
 * Herní obrazovka: engine (SDL) s dotykovým ovládáním přes obraz. Běží v procesu `:game`.
 */
class GameActivity : SDLActivity() {

    private lateinit var overlay: TouchOverlayView
    private var touchMode = GameSettings.TouchMode.AUTO
    private var keyboardShown = false

    /** The engine reads its configuration from skeldal.ini, written by the launcher. */
    override fun getArguments(): Array<String> = arrayOf(File(filesDir, "skeldal.ini").path)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = SettingsStore(this).load()
        touchMode = settings.touchMode
        overlay = TouchOverlayView(
            this, settings.touchOptions(), settings.touchOpacity, settings.longPressRightClick,
        )
        // Gestures work in every mode; the mode only decides whether the buttons show.
        overlay.controlsVisible = when (touchMode) {
            GameSettings.TouchMode.ALWAYS -> true
            GameSettings.TouchMode.NEVER -> false
            GameSettings.TouchMode.AUTO -> Gamepads.connectedNames().isEmpty()
        }
        overlay.onTouchStarted = {
            if (touchMode == GameSettings.TouchMode.AUTO) overlay.controlsVisible = true
        }
        overlay.onManualButton = { ManualActivity.open(this) }
        overlay.onKeyboardToggle = { showKeyboard(!keyboardShown) }
        overlay.onKeyboardButton = { showKeyboard(true) }
        overlay.onInjectKey = { code ->
            surface.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            surface.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        layout.addView(overlay, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
    }

    override fun onTextInputChanged(active: Boolean) {
        overlay.textInputActive = active
    }

    private fun showKeyboard(show: Boolean) {
        val imm = getSystemService(InputMethodManager::class.java)
        if (show) {
            surface.requestFocus()
            imm?.showSoftInput(surface, 0)
        } else {
            imm?.hideSoftInputFromWindow(surface.windowToken, 0)
        }
        keyboardShown = show
    }

    // In AUTO mode input from a game controller hides the buttons; the next touch shows them.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isGamepad(event.source)) onGamepadInput()
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (isGamepad(event.source)) onGamepadInput()
        return super.dispatchGenericMotionEvent(event)
    }

    private fun isGamepad(source: Int) =
        (source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK

    private fun onGamepadInput() {
        if (touchMode == GameSettings.TouchMode.AUTO) overlay.controlsVisible = false
    }

    override fun onPause() {
        overlay.releaseInput()
        if (isFinishing) endSession()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) overlay.releaseInput()
    }

    override fun onDestroy() {
        if (isFinishing) endSession()
        super.onDestroy()
    }

    /**
     * A normal finish removes CrashMonitor's session marker, so the launcher reports no crash; a
     * crash ends the process first and leaves it.
     */
    private fun endSession() {
        CrashMonitor(filesDir).markEnded()
    }
}
