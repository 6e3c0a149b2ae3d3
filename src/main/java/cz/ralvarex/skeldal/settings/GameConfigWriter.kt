package cz.ralvarex.skeldal.settings

import java.io.File
import java.io.IOException

/**
 * Zapíše skeldal.ini, konfiguraci enginu: složky hry a uložených her a vše, co engine z nastavení
 * používá. Booleans are written as 1/0. The touch settings stay with GameActivity.
 */
object GameConfigWriter {

    @Throws(IOException::class)
    fun write(ini: File, settings: GameSettings, gameDir: File, savesDir: File) {
        val s = settings
        val text = buildString {
            appendLine("[paths]")
            appendLine("game=${gameDir.absolutePath}")
            appendLine("saves=${savesDir.absolutePath}")
            appendLine()
            appendLine("[video]")
            appendLine("scaling=${s.scaling.ini}")
            appendLine("fullscreen=${b(s.fullscreen)}")
            appendLine("smooth_scaling=${b(s.smoothScaling)}")
            appendLine("crt_filter=${s.crtFilter.ini}")
            appendLine("vsync=${b(s.vsync)}")
            appendLine("video_scanlines=${b(s.videoScanlines)}")
            appendLine("picture_scale=${s.pictureScale}")
            appendLine("allow_portrait=${b(s.allowPortrait)}")
            appendLine()
            appendLine("[game]")
            appendLine("always_minimap=${b(s.alwaysMinimap)}")
            appendLine("auto_pickup=${b(s.autoPickup)}")
            appendLine("enemy_lives=${s.enemyLives.ini}")
            appendLine("enemy_lives_battle_only=${b(s.enemyLivesBattleOnly)}")
            appendLine("overlay_dim=${s.overlayDim.ini}")
            appendLine("overlay_enemies=${b(s.overlayEnemies)}")
            appendLine("game_speed=${s.gameSpeed.ini}")
            appendLine("autosave_on_background=${b(s.autosaveOnBackground)}")
            appendLine("autosave_on_quit=${b(s.autosaveOnQuit)}")
            appendLine("save_refresh_name=${b(s.saveRefreshName)}")
            // CZ has no folder: the key is left out and the engine keeps the base data.
            s.language.folder?.let { appendLine("language=$it") }
            appendLine()
            appendLine("[controller]")
            appendLine("enabled=${b(s.controllerEnabled)}")
            appendLine("swap_sticks=${b(s.swapSticks)}")
            appendLine("slow_cursor_with_mod=${b(s.slowCursorWithMod)}")
            for (i in 0 until ControllerMapping.BUTTON_COUNT) {
                appendLine("button$i=${s.controllerMapping.normal[i]}")
                appendLine("button${i}_mod=${s.controllerMapping.withMod[i]}")
            }
            // Extra buttons follow the fixed ones, in their learned order.
            s.extraButtons.entries.forEachIndexed { n, (code, action) ->
                val i = ControllerMapping.FIRST_EXTRA + n
                appendLine("button${i}_keycode=$code")
                appendLine("button$i=$action")
            }
        }
        ini.parentFile?.mkdirs()
        // Temp file first, so an interrupted write leaves the previous ini untouched.
        val tmp = File(ini.path + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(ini)) {
            // File.renameTo may refuse to replace an existing target.
            ini.delete()
            if (!tmp.renameTo(ini)) throw IOException("cannot write $ini")
        }
    }

    private fun b(v: Boolean) = if (v) "1" else "0"
}
