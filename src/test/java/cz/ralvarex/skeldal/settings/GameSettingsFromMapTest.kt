/*
 * Feeds GameSettings.fromMap raw preference maps holding wrong types, unknown names, out-of-range
 * numbers and malformed strings. The results are compared against GameSettings built from
 * defaults. The read helper always adds KEY_VERSION set to 1.
 */
package cz.ralvarex.skeldal.settings

import cz.ralvarex.skeldal.settings.GameSettings.Language
import cz.ralvarex.skeldal.settings.GameSettings.TouchMode
import cz.ralvarex.skeldal.touch.GameAction.ACTION
import cz.ralvarex.skeldal.touch.GameAction.BATTLE
import cz.ralvarex.skeldal.touch.GameAction.CTRL
import cz.ralvarex.skeldal.touch.GameAction.MAP
import cz.ralvarex.skeldal.touch.GameAction.MENU
import cz.ralvarex.skeldal.touch.GameAction.SAVE
import org.junit.Assert.assertEquals
import org.junit.Test

/** Stored settings are untrusted: every bad value falls back or is clamped, none throws. */
class GameSettingsFromMapTest {
    private fun read(vararg pairs: Pair<String, Any?>) = GameSettings.fromMap(mapOf(GameSettings.KEY_VERSION to 1, *pairs))

    @Test
    fun wrongTypesAndUnknownNamesKeepDefaults() {
        // Only values with the exact type and enum name survive. "EN" and "NEVER" pass, while a
        // Double 0.5 for touchPadX, the lowercase "strong" and the string "false" are ignored.
        assertEquals(
            GameSettings(language = Language.EN, touchMode = TouchMode.NEVER, touchPadY = 0.25f),
            read("fullscreen" to "false", "vsync" to 1, "scaling" to "HUGE", "crtFilter" to "scanlines",
                "gameSpeed" to 2, "language" to "EN", "touchMode" to "NEVER", "overlayDim" to "strong",
                "pictureScale" to "80", "touchSize" to 1.5f, "touchPadX" to 0.5, "touchPadY" to 0.25f,
                "touchButtonPositions" to 7, "extraButtons" to true),
        )
    }

    @Test
    fun outOfRangeNumbersAreClamped() {
        // pictureScale clamps to 50..100, touchSize to 50..200 and touchPadSize to 50..250, and
        // touchOpacity 0 rises to 10. Pad positions outside 0..1, or NaN, are not clamped but drop
        // back to their defaults.
        assertEquals(
            GameSettings(pictureScale = 50, touchSize = 200, touchOpacity = 10, touchPadSize = 250),
            read("pictureScale" to 10, "touchSize" to 999, "touchOpacity" to 0, "touchPadSize" to 300,
                "touchPadX" to 1.5f, "touchPadY" to -0.1f),
        )
        assertEquals(GameSettings(pictureScale = 100, touchSize = 50, touchPadSize = 50),
            read("pictureScale" to 101, "touchSize" to -5, "touchPadSize" to 0, "touchPadX" to Float.NaN))
    }

    @Test
    fun malformedPositionsAndSizesAreSkipped() {
        val s = read(
            "touchButtonPositions" to "MAP:0.25,0.75;MENU:0.5;ACTION:2,0.5;FORWARD:0.1,0.1;NOPE:0.1,0.2;BATTLE:x,y;SAVE:1,0",
            "touchButtonSizes" to "MAP:999;MENU:10;ACTION:abc;BACK:100;NOPE:80;BATTLE:120",
            "touchExtraButtons" to "SAVE,MENU,NOPE,,CTRL",
        )
        // SAVE:1,0 shows that both ends of 0..1 are accepted. MENU lacks a coordinate and ACTION's
        // 2 is out of range, so both are dropped, as are FORWARD and unknown names.
        assertEquals(mapOf(MAP to (0.25f to 0.75f), SAVE to (1f to 0f)), s.touchButtonPositions)
        // Sizes clamp like touchPadSize: 999 becomes 250 and 10 becomes 50.
        assertEquals(mapOf(MAP to 250, MENU to 50, BATTLE to 120), s.touchButtonSizes)
        assertEquals(setOf(SAVE, CTRL), s.touchExtraButtons)
        assertEquals(listOf(MENU, MAP, ACTION, BATTLE, SAVE, CTRL), s.touchOptions().buttons)
    }

    @Test
    fun corruptControllerSlotsKeepTheirDefaults() {
        val s = read("ctrl0" to "nonsense", "ctrl1" to 5, "ctrl2" to "F5", "ctrlMod0" to "", "ctrlMod3" to "split1")
        assertEquals(ControllerMapping.defaults().withNormal(2, "F5").withMod(3, "split1"), s.controllerMapping)
    }
}
