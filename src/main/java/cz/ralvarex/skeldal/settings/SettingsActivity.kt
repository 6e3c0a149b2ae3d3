/*
 * Builds the settings screen, fills its widgets from the stored GameSettings and writes them back
 * after every change. show() copies a GameSettings into the spinners, switches and seek bars with
 * the loading flag raised, so that listener callbacks fired during that fill do not write a
 * half-updated state. save() reads the stored settings, overlays the current widget values with
 * copy() and stores the result, so fields this screen does not show survive. Toggles for optional
 * touch buttons are created at runtime, one per GameAction.OPTIONAL_BUTTONS entry. A separate path
 * exports a debug report to a file the user picks, writing it off the UI thread and reporting the
 * outcome with a toast.
 */
package cz.ralvarex.skeldal.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import cz.ralvarex.skeldal.R
import cz.ralvarex.skeldal.diag.DebugReport
import cz.ralvarex.skeldal.install.InstallationRepository
import cz.ralvarex.skeldal.touch.GameAction
import cz.ralvarex.skeldal.touch.TouchLayoutEditorActivity

/**
 * Nastaveni: kazda zmena se hned uklada do SettingsStore.
 */
class SettingsActivity : Activity() {

    /**
     * Created in onCreate before the first show() and read again by every save(), so each save
     * starts from the latest stored state.
     */
    private lateinit var store: SettingsStore
    private lateinit var scaling: Spinner
    private lateinit var crt: Spinner
    private lateinit var touchMode: Spinner
    private lateinit var fullscreen: Switch
    private lateinit var smooth: Switch
    private lateinit var vsync: Switch
    private lateinit var videoLines: Switch
    private lateinit var portrait: Switch
    private lateinit var minimap: Switch
    private lateinit var autoPickup: Switch
    private lateinit var enemyLives: Spinner
    private lateinit var overlayDim: Spinner
    private lateinit var overlayEnemies: Switch
    private lateinit var livesBattle: Switch
    private lateinit var gameSpeed: Spinner
    private lateinit var picture: SeekBar
    private lateinit var pictureLabel: TextView
    private lateinit var size: SeekBar
    private lateinit var opacity: SeekBar
    private lateinit var sizeLabel: TextView
    private lateinit var opacityLabel: TextView
    private lateinit var leftHanded: Switch
    private lateinit var centered: Switch
    private lateinit var dpad: Switch
    private lateinit var bMenu: Switch
    private lateinit var bMap: Switch
    private lateinit var bAction: Switch
    private lateinit var bBattle: Switch
    private lateinit var longPress: Switch
    private lateinit var ctrlEnabled: Switch
    private lateinit var swapSticks: Switch
    private lateinit var ctrlInfo: TextView
    private lateinit var autosaveBg: Switch
    private lateinit var autosaveQuit: Switch
    private lateinit var saveRefresh: Switch
    private lateinit var language: Spinner

    /**
     * One inflated switch per optional action; the LinkedHashMap keeps the OPTIONAL_BUTTONS order.
     * show() checks each switch against touchExtraButtons, and save() turns the keys of the
     * checked switches back into that set.
     */
    private val optionalSwitches = LinkedHashMap<GameAction, Switch>()

    // Hodnoty v poradi polozek spinneru.
    private val scalingValues = GameSettings.Scaling.values()
    /**
     * Indexing by spinner position only works while each enum's values() order matches the
     * matching label array resource set in onCreate.
     */
    private val crtValues = GameSettings.CrtFilter.values()
    private val touchModeValues = GameSettings.TouchMode.values()
    private val languageValues = GameSettings.Language.values()
    private val enemyLivesValues = GameSettings.EnemyLives.values()
    private val overlayDimValues = GameSettings.OverlayDim.values()
    private val gameSpeedValues = GameSettings.GameSpeed.values()
    /**
     * True only while show() runs; save() returns at once when it is set, so the change listeners
     * do not store anything during a programmatic fill.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Each SettingsStore call goes to this instance; load() and save() are used as a matched
        // pair, so reset and autosave see the same storage.
        store = SettingsStore(this)

        scaling = findViewById(R.id.spinner_scaling)
        crt = findViewById(R.id.spinner_crt)
        touchMode = findViewById(R.id.spinner_touch_mode)
        fullscreen = findViewById(R.id.switch_fullscreen)
        smooth = findViewById(R.id.switch_smooth)
        vsync = findViewById(R.id.switch_vsync)
        videoLines = findViewById(R.id.switch_video_scanlines)
        portrait = findViewById(R.id.switch_allow_portrait)
        minimap = findViewById(R.id.switch_always_minimap)
        autoPickup = findViewById(R.id.switch_auto_pickup)
        enemyLives = findViewById(R.id.spinner_enemy_lives)
        overlayDim = findViewById(R.id.spinner_overlay_dim)
        overlayEnemies = findViewById(R.id.switch_overlay_enemies)
        livesBattle = findViewById(R.id.switch_lives_battle)
        gameSpeed = findViewById(R.id.spinner_game_speed)
        size = findViewById(R.id.seek_touch_size)
        picture = findViewById(R.id.seek_picture_scale)
        pictureLabel = findViewById(R.id.label_picture_scale)
        opacity = findViewById(R.id.seek_touch_opacity)
        sizeLabel = findViewById(R.id.label_touch_size)
        opacityLabel = findViewById(R.id.label_touch_opacity)
        leftHanded = findViewById(R.id.switch_left_handed)
        centered = findViewById(R.id.switch_centered)
        dpad = findViewById(R.id.switch_dpad)
        bMenu = findViewById(R.id.switch_btn_menu)
        bMap = findViewById(R.id.switch_btn_map)
        bAction = findViewById(R.id.switch_btn_action)
        bBattle = findViewById(R.id.switch_btn_battle)
        longPress = findViewById(R.id.switch_longpress)
        ctrlEnabled = findViewById(R.id.switch_controller)
        swapSticks = findViewById(R.id.switch_swap_sticks)
        ctrlInfo = findViewById(R.id.label_controller_info)
        // Touch layout editing and controller mapping each run in their own activity; this screen
        // only starts them.
        findViewById<Button>(R.id.btn_touch_layout).setOnClickListener {
            startActivity(Intent(this, TouchLayoutEditorActivity::class.java))
        }
        findViewById<Button>(R.id.btn_controller_mapping).setOnClickListener {
            startActivity(Intent(this, ControllerMappingActivity::class.java))
        }

        scaling.adapter = adapter(R.array.scaling_labels)
        crt.adapter = adapter(R.array.crt_labels)
        enemyLives.adapter = adapter(R.array.enemy_lives_labels)
        gameSpeed.adapter = adapter(R.array.game_speed_labels)
        overlayDim.adapter = adapter(R.array.overlay_dim_labels)
        touchMode.adapter = adapter(R.array.touch_mode_labels)
        autosaveBg = findViewById(R.id.switch_autosave_bg)
        autosaveQuit = findViewById(R.id.switch_autosave_quit)
        saveRefresh = findViewById(R.id.switch_save_refresh)

        // Volitelna tlacitka: dynamicke prepinace podle GameAction.OPTIONAL_BUTTONS.
        val optionalContainer = findViewById<LinearLayout>(R.id.optional_buttons)
        // Slovni popis co tlacitko dela.
        val descriptions = mapOf(
            GameAction.SAVE to "ULOŽIT (F2 – uložit hru)",
            GameAction.LOAD to "NAHRÁT (F3 – nahrát hru)",
            GameAction.INVENTORY to "INVENT. (I – inventář)",
            GameAction.BOOK to "KNIHA (F6)",
            GameAction.SPELLS to "KOUZLA (F7)",
            GameAction.REST to "SPÁT (F4 – odpočinek)",
            GameAction.SETTINGS to "NASTAV. (F1 – nastavení hry)",
            GameAction.KEYBOARD to "⌨ (klávesnice kdykoli – zapnout / vypnout)",
            GameAction.CTRL to "CTRL (zamykací – s klepnutím na portrét rozdělí skupinu)",
            GameAction.MERGE to "SLOUČIT (Insert – spojí postavy na jednom políčku)",
            GameAction.PICKUP_ALL to "SEBRAT (G – sebere vše ze země do inventáře)",
            GameAction.MANUAL to "NÁVOD (H – otevře návod)",
            GameAction.OVERLAY_MAP to "MAPA+ (O – průhledná mapa přes obraz)",
            GameAction.MINIMAP to "MINIMAPA (N – minimapa zapnout / vypnout)",
            GameAction.CONSOLE to "KONZOLE (` – konzole s cheaty)",
        )
        // The switch is inflated with the container as parent but not attached, so it gets the
        // container's layout params, and it is then added explicitly. If an action has no entry in
        // the descriptions map, its own label is shown instead.
        for (action in GameAction.OPTIONAL_BUTTONS) {
            val sw = layoutInflater.inflate(R.layout.settings_switch, optionalContainer, false) as Switch
            sw.text = descriptions[action] ?: action.label
            optionalContainer.addView(sw)
            optionalSwitches[action] = sw
        }

        language = findViewById(R.id.spinner_language)
        language.adapter = adapter(R.array.language_labels)

        // Napoveda k jazyku podle jazyku nainstalovane hry.
        val installedLanguages = InstallationRepository(filesDir).load()?.languages ?: emptyList()
        findViewById<TextView>(R.id.label_language_hint).text =
            if (installedLanguages.any { it.equals("en", ignoreCase = true) }) {
                getString(R.string.settings_language_ok, (listOf("cz") + installedLanguages).joinToString(", "))
            } else {
                getString(R.string.settings_language_missing)
            }

        findViewById<Button>(R.id.btn_export_log).setOnClickListener {
            // SAF: uzivatel si sam vybere misto ulozeni.
            val name = "skeldal-debug-" +
                java.text.SimpleDateFormat("yyyy-MM-dd-HHmm", java.util.Locale.ROOT)
                    .format(java.util.Date()) + ".txt"
            // The chosen document URI comes back in onActivityResult under REQ_EXPORT_LOG.
            startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("text/plain").putExtra(Intent.EXTRA_TITLE, name),
                REQ_EXPORT_LOG,
            )
        }

        // The widgets are filled before any listener is attached, so this first fill cannot
        // trigger a save.
        show(store.load())

        // Automaticke ulozeni po kazde zmene.
        val changed = { save() }
        // One shared listener serves all seven spinners, because each of them only has to trigger
        // a full save().
        val simpleSelect = SimpleSelect(changed)
        for (sp in arrayOf(scaling, crt, touchMode, language, enemyLives, gameSpeed, overlayDim)) {
            sp.onItemSelectedListener = simpleSelect
        }
        for (sw in arrayOf(
            fullscreen, smooth, vsync, videoLines, portrait, minimap, autoPickup, overlayEnemies,
            livesBattle, leftHanded, centered, dpad, bMenu, bMap, bAction, bBattle, longPress,
            ctrlEnabled, swapSticks, autosaveBg, autosaveQuit, saveRefresh,
        ) + optionalSwitches.values) {
            // Every switch, the runtime-created optional ones included, saves the whole settings
            // object on each toggle rather than one field.
            sw.setOnCheckedChangeListener { _, _ -> save() }
        }
        val changeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                // Labels are refreshed on every progress change, including those made by show(),
                // so the text always matches the bar.
                updateLabels()
                // Progress changes made in code, such as those from show() or reset, arrive with
                // fromUser false and are not saved here.
                if (fromUser) save() // jen zmeny od uzivatele, ne programove nastaveni
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        }
        size.setOnSeekBarChangeListener(changeListener)
        picture.setOnSeekBarChangeListener(changeListener)
        opacity.setOnSeekBarChangeListener(changeListener)

        // Reset writes the defaults first and then redraws them; show() raises loading, so the
        // redraw does not save again.
        findViewById<Button>(R.id.btn_reset).setOnClickListener {
            store.save(GameSettings())
            show(GameSettings())
        }
        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }
    }

    /**
     * Refreshed on each resume so the controller line reflects pads connected or disconnected
     * while the screen was hidden.
     */
    override fun onResume() {
        super.onResume()
        val pads = Gamepads.connectedNames()
        ctrlInfo.text = if (pads.isEmpty()) getString(R.string.settings_controller_none)
        else getString(R.string.settings_controller_found, pads.joinToString(", "))
    }

    /**
     * Builds a spinner adapter from a string-array resource, with the standard platform layouts
     * for the closed item and for the dropdown.
     */
    private fun adapter(arrayRes: Int): ArrayAdapter<CharSequence> =
        ArrayAdapter.createFromResource(this, arrayRes, android.R.layout.simple_spinner_item).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    /**
     * Seek bars start at 0, so an offset turns progress into the stored value: size and picture
     * progress 0 means 50, and opacity progress 0 means 10. show() subtracts the same offsets, so
     * a stored touchSize of 120 becomes progress 70 and reads back as 120.
     */
    private fun sizeValue(): Int = 50 + size.progress
    private fun opacityValue(): Int = 10 + opacity.progress
    private fun pictureValue(): Int = 50 + picture.progress

    private fun updateLabels() {
        // Each label string is formatted with the derived value rather than the raw progress.
        sizeLabel.text = getString(R.string.settings_touch_size, sizeValue())
        opacityLabel.text = getString(R.string.settings_touch_opacity, opacityValue())
        pictureLabel.text = getString(R.string.settings_picture_scale, pictureValue())
    }

    /**
     * Pushes one GameSettings into every widget. Each enum value is turned into a spinner index by
     * its position in the matching values() array.
     */
    private fun show(s: GameSettings) {
        loading = true // naprogramovane nastavovani neukladat uprostred
        scaling.setSelection(scalingValues.indexOf(s.scaling))
        crt.setSelection(crtValues.indexOf(s.crtFilter))
        touchMode.setSelection(touchModeValues.indexOf(s.touchMode))
        language.setSelection(languageValues.indexOf(s.language))
        autosaveBg.isChecked = s.autosaveOnBackground
        autosaveQuit.isChecked = s.autosaveOnQuit
        saveRefresh.isChecked = s.saveRefreshName
        // An optional switch is checked only if its action is in touchExtraButtons; actions in the
        // set that have no switch are ignored here.
        for ((action, sw) in optionalSwitches) sw.isChecked = action in s.touchExtraButtons
        fullscreen.isChecked = s.fullscreen
        smooth.isChecked = s.smoothScaling
        vsync.isChecked = s.vsync
        videoLines.isChecked = s.videoScanlines
        portrait.isChecked = s.allowPortrait
        minimap.isChecked = s.alwaysMinimap
        autoPickup.isChecked = s.autoPickup
        enemyLives.setSelection(enemyLivesValues.indexOf(s.enemyLives))
        overlayDim.setSelection(overlayDimValues.indexOf(s.overlayDim))
        overlayEnemies.isChecked = s.overlayEnemies
        livesBattle.isChecked = s.enemyLivesBattleOnly
        gameSpeed.setSelection(gameSpeedValues.indexOf(s.gameSpeed))
        // Inverse of sizeValue(); the same offset pairing applies to the next two lines.
        size.progress = s.touchSize - 50
        picture.progress = s.pictureScale - 50
        opacity.progress = s.touchOpacity - 10
        leftHanded.isChecked = s.touchLeftHanded
        centered.isChecked = s.touchCentered
        dpad.isChecked = s.touchDpad
        bMenu.isChecked = s.touchMenu
        bMap.isChecked = s.touchMap
        bAction.isChecked = s.touchAction
        bBattle.isChecked = s.touchBattle
        longPress.isChecked = s.longPressRightClick
        ctrlEnabled.isChecked = s.controllerEnabled
        swapSticks.isChecked = s.swapSticks
        // Called explicitly because the seek bar listeners are not yet attached during the first
        // show() from onCreate.
        updateLabels()
        loading = false
    }

    /**
     * Rebuilds the settings from every widget and stores them in one write.
     */
    private fun save() {
        if (loading) return
        // Vychazi z ulozeneho stavu, aby se zachovala pole, ktera tato obrazovka nenastavuje.
        val base = store.load()
        // Each spinner position is clamped with coerceIn before indexing. An unselected spinner
        // reports -1, and clamping turns that into index 0, so the array lookup cannot go out of
        // bounds. The optional buttons are stored as the keys of the checked switches only.
        store.save(
            base.copy(
                scaling = scalingValues[scaling.selectedItemPosition.coerceIn(scalingValues.indices)],
                fullscreen = fullscreen.isChecked,
                smoothScaling = smooth.isChecked,
                crtFilter = crtValues[crt.selectedItemPosition.coerceIn(crtValues.indices)],
                vsync = vsync.isChecked,
                videoScanlines = videoLines.isChecked,
                allowPortrait = portrait.isChecked,
                alwaysMinimap = minimap.isChecked,
                autoPickup = autoPickup.isChecked,
                enemyLives = enemyLivesValues[enemyLives.selectedItemPosition.coerceIn(enemyLivesValues.indices)],
                enemyLivesBattleOnly = livesBattle.isChecked,
                overlayDim = overlayDimValues[overlayDim.selectedItemPosition.coerceIn(overlayDimValues.indices)],
                overlayEnemies = overlayEnemies.isChecked,
                gameSpeed = gameSpeedValues[gameSpeed.selectedItemPosition.coerceIn(gameSpeedValues.indices)],
                pictureScale = pictureValue(),
                touchMode = touchModeValues[touchMode.selectedItemPosition.coerceIn(touchModeValues.indices)],
                touchSize = sizeValue(),
                touchOpacity = opacityValue(),
                touchLeftHanded = leftHanded.isChecked,
                touchCentered = centered.isChecked,
                touchDpad = dpad.isChecked,
                touchMenu = bMenu.isChecked,
                touchMap = bMap.isChecked,
                touchAction = bAction.isChecked,
                touchBattle = bBattle.isChecked,
                longPressRightClick = longPress.isChecked,
                touchExtraButtons = optionalSwitches.filterValues { it.isChecked }.keys,
                autosaveOnBackground = autosaveBg.isChecked,
                autosaveOnQuit = autosaveQuit.isChecked,
                saveRefreshName = saveRefresh.isChecked,
                controllerEnabled = ctrlEnabled.isChecked,
                swapSticks = swapSticks.isChecked,
                language = languageValues[language.selectedItemPosition.coerceIn(languageValues.indices)],
            )
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The base call is made first; the rest only acts on the export request code.
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no Intent or no URI, as when the picker is cancelled, ends here.
        val uri = data?.data ?: return
        if (requestCode == REQ_EXPORT_LOG && resultCode == RESULT_OK) {
            // The handler is created on the UI thread so the toast can later be posted back to it
            // from the worker thread.
            val mainHandler = Handler(Looper.getMainLooper())
            // The report is written on a new plain thread so a slow write does not block the
            // screen.
            Thread { // zapis muze trvat; hlasku pak posleme v UI vlakne
                val result = try {
                    // Mode "wt" opens the document for writing and truncates it, so an existing
                    // file is overwritten. use() closes the stream even when the write throws.
                    contentResolver.openOutputStream(uri, "wt")?.use { out ->
                        DebugReport.write(this, out)
                    }
                    getString(R.string.settings_export_log_done)
                } catch (e: Exception) {
                    // Any exception, from opening or from writing, becomes the generic failure
                    // text plus the exception's simple class name, for example "(IOException)".
                    getString(R.string.saves_failed) + " (" + e.javaClass.simpleName + ")"
                }
                // The toast is shown from the main looper because Toast needs a thread with a
                // looper, and the worker thread has none.
                mainHandler.post {
                    android.widget.Toast.makeText(this, result, android.widget.Toast.LENGTH_LONG).show()
                }
            }.start()
        }
    }

    /** Listener spinneru, ktery pri kazdem vyberu zavola onChange. */
    private class SimpleSelect(private val onChange: () -> Unit) : android.widget.AdapterView.OnItemSelectedListener {
        /**
         * The selected position is ignored because save() reads every spinner's current position
         * itself.
         */
        override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) = onChange()
        /**
         * Clearing a selection changes nothing and saves nothing.
         */
        override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
    }

    companion object {
        /**
         * Identifies the file-picker result in onActivityResult; it only has to be unique among
         * the requests this activity starts.
         */
        private const val REQ_EXPORT_LOG = 10
    }
}
