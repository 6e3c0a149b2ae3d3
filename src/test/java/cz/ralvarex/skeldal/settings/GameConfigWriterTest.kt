/*
 * Writes an ini with GameConfigWriter and parses it back to check each key the engine reads. It
 * also checks that a second write replaces the first, and that write failures surface as
 * IOException. The private read helper flattens sections into section.key names, so the assertions
 * compare plain strings.
 */
package cz.ralvarex.skeldal.settings

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException

class GameConfigWriterTest {

    @get:Rule val tmp = TemporaryFolder()

    /** The ini as "section.key" to value. */
    private fun read(ini: File): Map<String, String> {
        // Lines before any [section] header get a key that starts with a dot. Blank lines are
        // skipped, and a later duplicate key wins in toMap.
        var section = ""
        return ini.readLines().filter { it.isNotBlank() }.mapNotNull { line ->
            if (line.startsWith("[")) { section = line.trim('[', ']'); null }
            else "$section.${line.substringBefore('=')}" to line.substringAfter('=')
        }.toMap()
    }

    @Test
    fun writesTheSettingsTheEngineApplies() {
        val game = tmp.newFolder("game")
        val saves = tmp.newFolder("saves")
        // The cfg folder does not exist yet, so the write has to create it.
        val ini = File(tmp.root, "cfg/skeldal.ini")
        // The extra buttons follow the controller's slots 0 to 22 as button23 and button24, each
        // with its key code, in map order.
        val settings = GameSettings(
            scaling = GameSettings.Scaling.STRETCH, fullscreen = false, crtFilter = GameSettings.CrtFilter.SCANLINES_2,
            vsync = true, pictureScale = 75, enemyLives = GameSettings.EnemyLives.BOTH,
            overlayDim = GameSettings.OverlayDim.STRONG, gameSpeed = GameSettings.GameSpeed.FASTER,
            autosaveOnQuit = false, language = GameSettings.Language.EN, controllerEnabled = false,
            slowCursorWithMod = false, controllerMapping = ControllerMapping.defaults().withMod(0, "map"),
            extraButtons = linkedMapOf(KeyEvent.KEYCODE_BUTTON_5 to "F7", KeyEvent.KEYCODE_Q to "F3"),
        )
        GameConfigWriter.write(ini, settings, game, saves)
        val m = read(ini)
        // button0 keeps its default lclick while only its mod slot changes. allow_portrait is
        // expected as 1 though no setting here names it.
        mapOf(
            "paths.game" to game.absolutePath, "paths.saves" to saves.absolutePath,
            "video.scaling" to "stretch", "video.fullscreen" to "0", "video.crt_filter" to "scanlines_2",
            "video.vsync" to "1", "video.picture_scale" to "75", "video.allow_portrait" to "1",
            "game.enemy_lives" to "both", "game.overlay_dim" to "strong", "game.game_speed" to "faster",
            "game.autosave_on_quit" to "0", "game.language" to "en",
            "controller.enabled" to "0", "controller.slow_cursor_with_mod" to "0",
            "controller.button0" to "lclick", "controller.button0_mod" to "map", "controller.button22" to "left",
            "controller.button23_keycode" to "${KeyEvent.KEYCODE_BUTTON_5}", "controller.button23" to "F7",
            "controller.button24_keycode" to "${KeyEvent.KEYCODE_Q}", "controller.button24" to "F3",
        ).forEach { (k, v) -> assertEquals(k, v, m[k]) }

        // Written again over the old file: Czech names no language folder, no extra buttons.
        GameConfigWriter.write(ini, GameSettings(), game, saves)
        val again = read(ini)
        // The default Czech language writes no language key, and an empty extra-button map writes
        // no button23.
        assertFalse("game.language" in again || "controller.button23" in again)
        assertEquals("aspect", again["video.scaling"])
        // No temporary file is left beside the ini.
        assertFalse(File(ini.path + ".tmp").exists())
    }

    @Test
    fun failureToWriteThrows() {
        // The parent path is a regular file, so no folder can hold the ini.
        val blocker = tmp.newFile("file")
        assertThrows(IOException::class.java) {
            GameConfigWriter.write(File(blocker, "skeldal.ini"), GameSettings(), tmp.root, tmp.root)
        }
        // The target is a folder that can't be replaced.
        val dir = tmp.newFolder("skeldal.ini").also { File(it, "x").writeText("x") }
        assertThrows(IOException::class.java) { GameConfigWriter.write(dir, GameSettings(), tmp.root, tmp.root) }
    }
}
