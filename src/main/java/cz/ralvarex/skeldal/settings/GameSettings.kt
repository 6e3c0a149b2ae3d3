package cz.ralvarex.skeldal.settings

import cz.ralvarex.skeldal.touch.GameAction
import cz.ralvarex.skeldal.touch.TouchLayout

/**
 * Per-install user preferences — a plain immutable value object.
 *
 * [toMap]/[fromMap] give a stable string-keyed map for persistence. Missing keys fall back to
 * defaults, and every value is validated on read, so a hand-edited or older file can never crash
 * the game.
 */
data class GameSettings(
    // Video
    val scaling: Scaling = Scaling.ASPECT,
    val fullscreen: Boolean = true,
    val smoothScaling: Boolean = false,
    val crtFilter: CrtFilter = CrtFilter.OFF,
    val vsync: Boolean = false,
    val videoScanlines: Boolean = false,
    val allowPortrait: Boolean = true,

    // Gameplay
    val alwaysMinimap: Boolean = false,
    val autoPickup: Boolean = false,
    val enemyLives: EnemyLives = EnemyLives.OFF,
    val enemyLivesBattleOnly: Boolean = false,
    val overlayDim: OverlayDim = OverlayDim.LIGHT,
    val overlayEnemies: Boolean = true,
    val gameSpeed: GameSpeed = GameSpeed.NORMAL,
    val pictureScale: Int = 100, // 50..100 %

    // Touch controls
    val touchMode: TouchMode = TouchMode.AUTO,
    val touchSize: Int = 100, // 50..200 %
    val touchOpacity: Int = 60, // 10..100 %
    val touchLeftHanded: Boolean = false,
    val touchCentered: Boolean = false,
    val touchDpad: Boolean = true,
    val touchMenu: Boolean = true,
    val touchMap: Boolean = true,
    val touchAction: Boolean = true,
    val touchBattle: Boolean = true,
    val longPressRightClick: Boolean = true,

    // Free placement (fractions, 0..1). A negative pad coordinate = auto-centre. Empty map =
    // every button keeps its default slot.
    val touchPadX: Float = -1f,
    val touchPadY: Float = -1f,
    val touchButtonPositions: Map<GameAction, Pair<Float, Float>> = emptyMap(),

    // Free scaling (percent).
    val touchPadSize: Int = 100, // 50..250 %
    val touchButtonSizes: Map<GameAction, Int> = emptyMap(),
    // Optional buttons the user chose to add. Positions stay in [touchButtonPositions] even while
    // a button is hidden, so hiding a button never loses its spot.
    val touchExtraButtons: Set<GameAction> = emptySet(),

    // Save behaviour
    val autosaveOnBackground: Boolean = true,
    val autosaveOnQuit: Boolean = true,
    val saveRefreshName: Boolean = false,
    // Gamepad
    val controllerEnabled: Boolean = true,
    val swapSticks: Boolean = false,
    val controllerMapping: ControllerMapping = ControllerMapping.defaults(),
    // Slow the cursor while the modifier is held.
    val slowCursorWithMod: Boolean = true,
    // User-mapped extra buttons, encoded through [ExtraButtons].
    val extraButtons: Map<Int, String> = emptyMap(),
    // UI language.
    val language: Language = Language.CZ,
) {
    enum class Language(val folder: String?) { CZ(null), EN("en") }

    val padCenter: Pair<Float, Float>?
        get() = if (touchPadX >= 0f && touchPadY >= 0f) touchPadX to touchPadY else null

    /** Build the layout options from the current settings. */
    fun touchOptions(): TouchLayout.Options {
        // bottom strip: whichever built-in buttons are enabled (in toggle order)
        val actions = buildList {
            if (touchMenu) add(GameAction.MENU)
            if (touchMap) add(GameAction.MAP)
            if (touchAction) add(GameAction.ACTION)
            if (touchBattle) add(GameAction.BATTLE)
            // user-added buttons follow the built-ins, in their canonical order
            addAll(GameAction.OPTIONAL_BUTTONS.filter { it in touchExtraButtons })
        }
        return TouchLayout.Options(
            sizePercent = touchSize,
            leftHanded = touchLeftHanded,
            centered = touchCentered,
            showDpad = touchDpad,
            buttons = actions,
            padCenter = padCenter,
            // only positions of buttons that are actually shown
            buttonCenters = touchButtonPositions.filterKeys { it in actions },
            padSizePercent = touchPadSize,
            buttonSizes = touchButtonSizes,
        )
    }

    /** Flatten to a string-keyed map for persistence. */
    fun toMap(): Map<String, Any?> = mapOf(
        // Format version.
        KEY_VERSION to VERSION,
        "scaling" to scaling.name,
        "fullscreen" to fullscreen,
        "smoothScaling" to smoothScaling,
        "crtFilter" to crtFilter.name,
        "vsync" to vsync,
        "videoScanlines" to videoScanlines,
        "allowPortrait" to allowPortrait,
        "alwaysMinimap" to alwaysMinimap,
        "autoPickup" to autoPickup,
        "enemyLives" to enemyLives.name,
        "enemyLivesBattleOnly" to enemyLivesBattleOnly,
        "overlayDim" to overlayDim.name,
        "overlayEnemies" to overlayEnemies,
        "gameSpeed" to gameSpeed.name,
        "pictureScale" to pictureScale,
        "touchMode" to touchMode.name,
        "touchSize" to touchSize,
        "touchOpacity" to touchOpacity,
        "touchLeftHanded" to touchLeftHanded,
        "touchCentered" to touchCentered,
        "touchDpad" to touchDpad,
        "touchMenu" to touchMenu,
        "touchMap" to touchMap,
        "touchAction" to touchAction,
        "touchBattle" to touchBattle,
        "longPressRightClick" to longPressRightClick,
        // negative = "auto-centre" sentinel
        "touchPadX" to touchPadX,
        "touchPadY" to touchPadY,
        // positions — ';'-separated "ACTION:x,y" (absent key = no overrides)
        "touchButtonPositions" to touchButtonPositions.entries.joinToString(";") {
            "${it.key.name}:${it.value.first},${it.value.second}"
        },
        "touchPadSize" to touchPadSize,
        "touchButtonSizes" to touchButtonSizes.entries.joinToString(";") {
            "${it.key.name}:${it.value}"
        },
        "touchExtraButtons" to touchExtraButtons.joinToString(",") { it.name },
        "autosaveOnBackground" to autosaveOnBackground,
        "autosaveOnQuit" to autosaveOnQuit,
        "saveRefreshName" to saveRefreshName,
        "controllerEnabled" to controllerEnabled,
        "swapSticks" to swapSticks,
        "slowCursorWithMod" to slowCursorWithMod,
        "extraButtons" to ExtraButtons.encode(extraButtons),
        "language" to language.name,
    ) + (0 until ControllerMapping.BUTTON_COUNT).flatMap { c ->
        listOf(
            // Controller mapping: the normal and the with-modifier entry of each slot.
            "ctrl$c" to controllerMapping.normal[c],
            "ctrlMod$c" to controllerMapping.withMod[c],
        )
    }

    enum class Scaling(val ini: String) { ASPECT("aspect"), INTEGER("integer"), STRETCH("stretch") }
    enum class CrtFilter(val ini: String) {
        OFF("none"),
        AUTO("auto"),
        SCANLINES("scanlines"), SCANLINES_2("scanlines_2"),
        RGB_MATRIX_2("rgbmatrix_2"), RGB_MATRIX_3("rgbmatrix_3"),
    }
    enum class EnemyLives(val ini: String) { OFF("off"), NUMBER("number"), BAR("bar"), BOTH("both") }
    enum class OverlayDim(val ini: String) { OFF("off"), LIGHT("light"), STRONG("strong") }
    enum class GameSpeed(val ini: String) { NORMAL("normal"), FAST("fast"), FASTER("faster") }
    // AUTO is the default.
    enum class TouchMode { ALWAYS, AUTO, NEVER }

    companion object {
        const val KEY_VERSION = "settingsVersion"
        /** Current map format version. */
        const val VERSION = 1

        /** Rebuild from a [toMap] result; missing or unparsable keys keep their defaults. */
        fun fromMap(m: Map<String, *>): GameSettings {
            val d = GameSettings()
            // Nothing stored: plain defaults.
            if (m.isEmpty()) return d
            return GameSettings(
                scaling = enumOr(m["scaling"], d.scaling),
                fullscreen = m["fullscreen"] as? Boolean ?: d.fullscreen,
                smoothScaling = m["smoothScaling"] as? Boolean ?: d.smoothScaling,
                crtFilter = enumOr(m["crtFilter"], d.crtFilter),
                vsync = m["vsync"] as? Boolean ?: d.vsync,
                videoScanlines = m["videoScanlines"] as? Boolean ?: d.videoScanlines,
                allowPortrait = m["allowPortrait"] as? Boolean ?: d.allowPortrait,
                alwaysMinimap = m["alwaysMinimap"] as? Boolean ?: d.alwaysMinimap,
                autoPickup = m["autoPickup"] as? Boolean ?: d.autoPickup,
                enemyLives = enumOr(m["enemyLives"], d.enemyLives),
                enemyLivesBattleOnly =
                    m["enemyLivesBattleOnly"] as? Boolean ?: d.enemyLivesBattleOnly,
                overlayDim = enumOr(m["overlayDim"], d.overlayDim),
                overlayEnemies = m["overlayEnemies"] as? Boolean ?: d.overlayEnemies,
                gameSpeed = enumOr(m["gameSpeed"], d.gameSpeed),
                pictureScale = ((m["pictureScale"] as? Int) ?: d.pictureScale).coerceIn(50, 100),
                touchMode = enumOr(m["touchMode"], d.touchMode),
                touchSize = ((m["touchSize"] as? Int) ?: d.touchSize).coerceIn(50, 200),
                touchOpacity = ((m["touchOpacity"] as? Int) ?: d.touchOpacity).coerceIn(10, 100),
                touchLeftHanded = m["touchLeftHanded"] as? Boolean ?: d.touchLeftHanded,
                touchCentered = m["touchCentered"] as? Boolean ?: d.touchCentered,
                touchDpad = m["touchDpad"] as? Boolean ?: d.touchDpad,
                touchMenu = m["touchMenu"] as? Boolean ?: d.touchMenu,
                touchMap = m["touchMap"] as? Boolean ?: d.touchMap,
                touchAction = m["touchAction"] as? Boolean ?: d.touchAction,
                touchBattle = m["touchBattle"] as? Boolean ?: d.touchBattle,
                longPressRightClick =
                    m["longPressRightClick"] as? Boolean ?: d.longPressRightClick,
                touchPadX = frac(m["touchPadX"]),
                touchPadY = frac(m["touchPadY"]),
                touchButtonPositions = readPositions(m["touchButtonPositions"] as? String),
                touchPadSize = ((m["touchPadSize"] as? Int) ?: d.touchPadSize)
                    .coerceIn(TouchLayout.MIN_ITEM_SIZE, TouchLayout.MAX_ITEM_SIZE),
                touchButtonSizes = readSizes(m["touchButtonSizes"] as? String),
                touchExtraButtons = ((m["touchExtraButtons"] as? String) ?: "").split(',')
                    .mapNotNull { name -> GameAction.OPTIONAL_BUTTONS.find { it.name == name } }
                    .toSet(),
                autosaveOnBackground =
                    m["autosaveOnBackground"] as? Boolean ?: d.autosaveOnBackground,
                autosaveOnQuit = m["autosaveOnQuit"] as? Boolean ?: d.autosaveOnQuit,
                saveRefreshName = m["saveRefreshName"] as? Boolean ?: d.saveRefreshName,
                controllerEnabled =
                    m["controllerEnabled"] as? Boolean ?: d.controllerEnabled,
                swapSticks = m["swapSticks"] as? Boolean ?: d.swapSticks,
                controllerMapping = readMapping(m, d.controllerMapping),
                slowCursorWithMod = m["slowCursorWithMod"] as? Boolean ?: d.slowCursorWithMod,
                extraButtons = ExtraButtons.decode(m["extraButtons"] as? String),
                language = enumOr(m["language"], d.language),
            )
        }

        /** Fraction in 0..1 only — the stored file is untrusted (hand edits/foreign files). */
        private fun frac(v: Any?): Float =
            (v as? Float)?.takeIf { it in 0f..1f } ?: -1f

        /** ';'-separated "ACTION:x,y" — malformed/out-of-range entries are skipped, not fatal. */
        private fun readPositions(raw: String?): Map<GameAction, Pair<Float, Float>> {
            if (raw.isNullOrBlank()) return emptyMap()
            val out = mutableMapOf<GameAction, Pair<Float, Float>>()
            raw.split(';').forEach { entry ->
                val action = GameAction.values().find { it.name == entry.substringBefore(':') } ?: return@forEach
                val xs = entry.substringAfter(':', "").split(',').mapNotNull { it.toFloatOrNull() }
                if (xs.size != 2 || xs.any { it !in 0f..1f }) return@forEach // untrusted input
                if (!action.repeats) out[action] = xs[0] to xs[1] // repeating actions never take overrides
            }
            return out
        }

        /** ';'-separated "ACTION:percent" — safe like [readPositions], clamped to 50..250. */
        private fun readSizes(raw: String?): Map<GameAction, Int> {
            if (raw.isNullOrBlank()) return emptyMap()
            val out = mutableMapOf<GameAction, Int>()
            raw.split(';').forEach { entry ->
                val action = GameAction.values().find { it.name == entry.substringBefore(':') } ?: return@forEach
                val pct = entry.substringAfter(':', "").toIntOrNull() ?: return@forEach
                // untrusted input, capped
                if (!action.repeats) out[action] = pct.coerceIn(TouchLayout.MIN_ITEM_SIZE, TouchLayout.MAX_ITEM_SIZE)
            }
            return out
        }

        /** Rebuild both mapping slots, keeping defaults for any corrupt entry (file-untrusted). */
        private fun readMapping(
            m: Map<String, *>,
            def: ControllerMapping,
        ): ControllerMapping {
            val normal = (0 until ControllerMapping.BUTTON_COUNT).map { c ->
                (m["ctrl$c"] as? String)?.takeIf { ControllerMapping.valid(it) } ?: def.normal[c]
            }
            val withMod = (0 until ControllerMapping.BUTTON_COUNT).map { c ->
                (m["ctrlMod$c"] as? String)?.takeIf { ControllerMapping.valid(it) } ?: def.withMod[c]
            }
            return ControllerMapping(normal, withMod)
        }

        /** Enum constant named by [v], or [def] when it is missing or unknown. */
        private inline fun <reified T : Enum<T>> enumOr(v: Any?, def: T): T =
            try {
                if (v is String) enumValueOf<T>(v) else def
            } catch (e: IllegalArgumentException) {
                def
            }
    }
}
