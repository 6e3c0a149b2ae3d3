package cz.ralvarex.skeldal.touch

import android.view.KeyEvent

/**
 * One on-screen control and the key the engine gets for it.
 *
 * The pad keys follow the numeric keypad with NumLock off, laid out like the pad itself:
 * Home / ↑ / PgUp turn left, step forward and turn right; ← / ↓ / → side-step left, step back and
 * side-step right.
 */
enum class GameAction(
    val label: String,
    /** Android key code sent to the engine; negative = none (the overlay sends nothing). */
    val keyCode: Int,
    /** Pad control: tapped repeatedly while held, never given a stored position. */
    val repeats: Boolean = false,
    /** Toggles down/up on each press instead of following the finger. */
    val latched: Boolean = false,
    /** Key code handed to the overlay's onInjectKey as a whole key press; 0 = none. */
    val injectCode: Int = 0,
) {
    // Pad.
    TURN_LEFT("↶", KeyEvent.KEYCODE_MOVE_HOME, repeats = true),
    FORWARD("↑", KeyEvent.KEYCODE_DPAD_UP, repeats = true),
    TURN_RIGHT("↷", KeyEvent.KEYCODE_PAGE_UP, repeats = true),
    STRAFE_LEFT("←", KeyEvent.KEYCODE_DPAD_LEFT, repeats = true),
    BACK("↓", KeyEvent.KEYCODE_DPAD_DOWN, repeats = true),
    STRAFE_RIGHT("→", KeyEvent.KEYCODE_DPAD_RIGHT, repeats = true),

    // Default buttons.
    MENU("MENU", KeyEvent.KEYCODE_ESCAPE),
    MAP("MAPA", KeyEvent.KEYCODE_M),
    ACTION("AKCE", KeyEvent.KEYCODE_SPACE),
    BATTLE("BOJ", KeyEvent.KEYCODE_ENTER),

    // Optional buttons.
    SAVE("ULOŽIT", KeyEvent.KEYCODE_F2),
    LOAD("NAHRÁT", KeyEvent.KEYCODE_F3),
    INVENTORY("INVENT.", KeyEvent.KEYCODE_I),
    BOOK("KNIHA", KeyEvent.KEYCODE_F6),
    SPELLS("KOUZLA", KeyEvent.KEYCODE_F7),
    REST("SPÁT", KeyEvent.KEYCODE_F4),
    SETTINGS("NASTAV.", KeyEvent.KEYCODE_F1),
    KEYBOARD("⌨", -1),
    CTRL("CTRL", KeyEvent.KEYCODE_CTRL_LEFT, latched = true),
    MERGE("SLOUČIT", KeyEvent.KEYCODE_INSERT),
    PICKUP_ALL("SEBRAT", KeyEvent.KEYCODE_G),
    MANUAL("NÁVOD", -1),
    OVERLAY_MAP("MAPA+", KeyEvent.KEYCODE_O),
    MINIMAP("MINIMAPA", KeyEvent.KEYCODE_N),
    // The console key reaches the engine as typed text, so it goes in as a whole key press.
    CONSOLE("KONZOLE", -1, injectCode = KeyEvent.KEYCODE_GRAVE);

    companion object {
        /** Buttons the user can add in the settings, in the order they are offered there. */
        val OPTIONAL_BUTTONS = listOf(
            SAVE, LOAD, INVENTORY, BOOK, SPELLS, REST, SETTINGS, KEYBOARD, CTRL, MERGE,
            PICKUP_ALL, MANUAL, OVERLAY_MAP, MINIMAP, CONSOLE,
        )
    }
}
