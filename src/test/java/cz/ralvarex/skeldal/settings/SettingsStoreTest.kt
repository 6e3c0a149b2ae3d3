/*
 * Saves a GameSettings with every field changed and checks that SettingsStore loads it back equal.
 * It then checks that saving the defaults restores them.
 */
package cz.ralvarex.skeldal.settings

import android.view.KeyEvent
import cz.ralvarex.skeldal.touch.GameAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {

    @Test
    fun everyKeyRoundTripsThroughThePreferences() {
        val app = RuntimeEnvironment.getApplication()
        // Empty preferences load as the defaults.
        assertEquals(GameSettings(), SettingsStore(app).load())
        // Every field away from its default.
        val s = GameSettings(
            GameSettings.Scaling.INTEGER, false, true, GameSettings.CrtFilter.RGB_MATRIX_3, true, true, false,
            true, true, GameSettings.EnemyLives.BAR, true, GameSettings.OverlayDim.OFF, false,
            GameSettings.GameSpeed.FAST, 70,
            GameSettings.TouchMode.NEVER, 150, 30, true, true, false, false, false, false, false, false,
            0.3f, 0.6f, mapOf(GameAction.MAP to (0.1f to 0.9f), GameAction.SAVE to (0.5f to 0.25f)),
            180, mapOf(GameAction.MAP to 70), setOf(GameAction.SAVE, GameAction.CONSOLE),
            false, false, true, false, true,
            ControllerMapping(List(23) { listOf("up", "down", "turn_left")[it % 3] }, List(23) { "split${it % 6 + 1}" }), false,
            mapOf(KeyEvent.KEYCODE_BUTTON_5 to "F4", KeyEvent.KEYCODE_Q to "map"), GameSettings.Language.EN,
        )
        val d = GameSettings().toMap()
        // Guards the positional constructor: every key except KEY_VERSION must differ from the
        // default map, so a field left at its default fails here. ControllerMapping takes 23
        // normal and 23 mod slots, here cycling through three movement actions and split1 to
        // split6.
        assertEquals(d.keys - GameSettings.KEY_VERSION, s.toMap().filter { (k, v) -> v != d[k] }.keys)
        SettingsStore(app).save(s)
        // Equality covers the maps, the set and the float coordinates read back.
        assertEquals(s, SettingsStore(app).load())
        // A save replaces everything stored.
        SettingsStore(app).save(GameSettings())
        assertEquals(GameSettings(), SettingsStore(app).load())
    }
}
