/*
 * Provides a settings screen, built entirely in code, that edits the controller button mapping,
 * the slow-cursor option and a list of learned extra buttons, and writes each change to the
 * SettingsStore at once. onCreate builds the views and then calls show, which copies the stored
 * settings into the widgets while the loading flag is set, so their change callbacks don't write
 * back. Every save first reloads the stored settings and copies in only the edited field, so the
 * other fields keep their stored values. The normal and modifier spinners are kept in lists
 * indexed by button index, and saveMain reads them back in that same order.
 */
package cz.ralvarex.skeldal.settings

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import cz.ralvarex.skeldal.R

/**
 * Editor of the controller bindings. Each of the 23 buttons maps one action;
 * a second action applies while the modifier is held. Extra buttons can be
 * learned and bound to an action. All changes persist immediately.
 */
class ControllerMappingActivity : Activity() {

    /**
     * Every read goes through load and every write through save; the activity keeps no copy of the
     * settings, so each handler starts from the latest stored state.
     */
    private lateinit var store: SettingsStore

    // One spinner per button index for the normal and the modifier column.
    private val normalSpinners = ArrayList<Spinner>()
    private val modSpinners = ArrayList<Spinner>()
    private lateinit var slowSwitch: Switch
    private lateinit var extraContainer: LinearLayout

    /**
     * These names line up with the spinner items, which are the labels from the same ACTIONS
     * pairs, so a spinner position indexes straight into this list; extraNames does the same for
     * the extra-button spinners.
     */
    private val actionNames = ControllerMapping.ACTIONS.map { it.first }
    private val extraNames = ExtraButtons.ACTIONS.map { it.first }
    // true while the spinners are being filled from the stored mapping, so the
    // selection callbacks don't save a half-built value.
    private var loading = false

    /**
     * Converts dp to pixels: at density 2.0, the 48 dp minimum height becomes 96 px. It is lazy
     * because resources can't be read while the activity is still being constructed.
     */
    private val density by lazy { resources.displayMetrics.density }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SettingsStore(this)

        val pad = (24 * density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        root.addView(text(getString(R.string.mapping_title), 24f, "#FFE8D9A8"))
        root.addView(text(getString(R.string.mapping_header), 13f, "#FF9C9178"))

        val labels = ControllerMapping.ACTIONS.map { it.second }
        // Rows are built in button-index order and stored by index so they can be added below in
        // MAIN_ORDER, while the spinner lists stay in index order.
        val rows = arrayOfNulls<View>(ControllerMapping.BUTTON_COUNT)
        for (i in 0 until ControllerMapping.BUTTON_COUNT) {
            val row = row()
            // The weights give each row a 0.8 : 1.6 : 1.6 split of its width, so out of a total of
            // 4.0 the label takes 20% and each spinner 40%.
            row.addView(text(ControllerMapping.BUTTON_NAMES[i], 15f, "#FFE0D6BC"), weight(0.8f))
            val normal = spinner(labels)
            val withMod = spinner(labels)
            row.addView(normal, weight(1.6f))
            row.addView(withMod, weight(1.6f))
            normalSpinners.add(normal)
            modSpinners.add(withMod)
            rows[i] = row
        }
        for (index in ControllerMapping.MAIN_ORDER) root.addView(rows[index])

        slowSwitch = Switch(this).apply {
            text = getString(R.string.mapping_slow_with_mod)
            textSize = 15f
            setTextColor(Color.parseColor("#FFE0D6BC"))
            minimumHeight = (48 * density).toInt()
            foreground = getDrawable(R.drawable.focus_frame)
            // Setting isChecked in show fires this listener at once, so the loading check stops
            // that refill from saving.
            setOnCheckedChangeListener { _, checked ->
                if (!loading) store.save(store.load().copy(slowCursorWithMod = checked))
            }
        }
        root.addView(slowSwitch)
        root.addView(text(getString(R.string.mapping_slow_hint), 13f, "#FF9C9178"))

        root.addView(text(getString(R.string.mapping_extra_title), 18f, "#FFE8D9A8").apply {
            setPadding(0, (20 * density).toInt(), 0, 0)
        })
        root.addView(text(getString(R.string.mapping_extra_hint), 13f, "#FF9C9178"))
        extraContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(extraContainer)
        root.addView(button(getString(R.string.mapping_extra_add)) { learnButton() })

        // Reset restores the default mapping, turns the slow cursor back on and drops every
        // learned extra button, then show refreshes all widgets from the store.
        root.addView(button(getString(R.string.mapping_reset)) {
            store.save(
                store.load().copy(
                    controllerMapping = ControllerMapping.defaults(),
                    slowCursorWithMod = true,
                    extraButtons = emptyMap(),
                )
            )
            show()
        })
        root.addView(button(getString(R.string.btn_close)) { finish() })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#FF1B1410"))
            addView(root)
        })
        // show runs before the spinner listener is attached below, so filling the spinners here
        // can't trigger saveMain.
        show()

        // Persist the main mapping whenever any spinner changes.
        val listener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) = saveMain()
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        (normalSpinners + modSpinners).forEach { it.onItemSelectedListener = listener }
        // Focus goes to the normal spinner of button index 0, which is the top row only if
        // MAIN_ORDER starts with index 0.
        normalSpinners.first().requestFocus()
    }

    private fun show() {
        loading = true
        val settings = store.load()
        // indexOf gives -1 for a stored name that isn't in ACTIONS, and coerceAtLeast turns that
        // into position 0, the first action.
        for (i in 0 until ControllerMapping.BUTTON_COUNT) {
            normalSpinners[i].setSelection(
                actionNames.indexOf(settings.controllerMapping.normal[i]).coerceAtLeast(0)
            )
            modSpinners[i].setSelection(
                actionNames.indexOf(settings.controllerMapping.withMod[i]).coerceAtLeast(0)
            )
        }
        slowSwitch.isChecked = settings.slowCursorWithMod
        showExtras(settings.extraButtons)
        loading = false
    }

    /** Rebuilds the list of learned extra buttons and their function pickers. */
    private fun showExtras(extras: Map<Int, String>) {
        // The whole list is dropped and rebuilt, so callers pass in the freshly loaded map after
        // each change.
        extraContainer.removeAllViews()
        val labels = ExtraButtons.ACTIONS.map { it.second }
        for ((code, action) in extras) {
            val row = row()
            row.addView(text(keyName(code), 15f, "#FFE0D6BC"), weight(0.8f))
            val spinner = spinner(labels).apply {
                // The selection is set with animate false before the listener is attached; an
                // unknown stored action shows as the first extra action.
                setSelection(extraNames.indexOf(action).coerceAtLeast(0), false)
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?, v: View?, pos: Int, id: Long,
                    ) {
                        // Reloads before writing and replaces only this key's entry, because
                        // adding a pair whose key already exists overwrites its value.
                        val current = store.load()
                        store.save(current.copy(extraButtons = current.extraButtons + (code to extraNames[pos])))
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            }
            row.addView(spinner, weight(2.2f))
            row.addView(button(getString(R.string.mapping_extra_remove)) {
                // Removes this key from the freshly loaded map, then rebuilds the list from the
                // store so the row disappears.
                val current = store.load()
                store.save(current.copy(extraButtons = current.extraButtons - code))
                showExtras(store.load().extraButtons)
            }, weight(1.0f))
            extraContainer.addView(row)
        }
    }

    /** Opens a press-a-button dialog that learns one extra button. */
    private fun learnButton() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.mapping_extra_add)
            .setMessage(R.string.mapping_extra_press)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Consumes every key event by returning true; key-up events are skipped, so each press is
        // handled once, on its down event.
        dialog.setOnKeyListener { d, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener true
            val device = event.device
            // A key counts as physical only if it comes from a real, non-virtual device whose
            // source includes the gamepad, joystick or keyboard bits.
            val isGamepadKey = device != null && !device.isVirtual &&
                ((event.source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                    (event.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK ||
                    (event.source and InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD)
            // Back from a physical controller is not dismissed by the first branch; it falls
            // through to the isAssignable check.
            when {
                // Back from a non-physical key just leaves the dialog.
                keyCode == KeyEvent.KEYCODE_BACK && !isGamepadKey -> d.dismiss()
                // B always cancels the dialog, so it can never be learned as an extra button.
                keyCode == KeyEvent.KEYCODE_BUTTON_B -> d.dismiss()
                // Standard buttons can't be assigned here.
                !ExtraButtons.isAssignable(keyCode) ->
                    Toast.makeText(
                        this,
                        getString(R.string.mapping_extra_standard, keyName(keyCode)),
                        Toast.LENGTH_SHORT,
                    ).show()
                else -> {
                    val current = store.load()
                    when {
                        // The capacity check blocks only new keys: re-learning a key already in
                        // the map passes even when the map holds MAX_EXTRA entries, while a new
                        // key then shows the full message and closes the dialog.
                        !current.extraButtons.containsKey(keyCode) &&
                            current.extraButtons.size >= ControllerMapping.MAX_EXTRA ->
                            Toast.makeText(
                                this,
                                getString(R.string.mapping_extra_full, ControllerMapping.MAX_EXTRA),
                                Toast.LENGTH_SHORT,
                            ).show().also { d.dismiss() }
                        else -> {
                            val latest = store.load()
                            // A newly learned key starts bound to the action named F2; a key
                            // already present keeps its chosen action, and the dialog still
                            // confirms it.
                            if (!latest.extraButtons.containsKey(keyCode)) {
                                store.save(
                                    latest.copy(
                                        extraButtons = latest.extraButtons + (keyCode to "F2")
                                    )
                                )
                            }
                            showExtras(store.load().extraButtons)
                            Toast.makeText(
                                this,
                                getString(R.string.mapping_extra_added, keyName(keyCode)),
                                Toast.LENGTH_SHORT,
                            ).show()
                            d.dismiss()
                        }
                    }
                }
            }
            true
        }
        dialog.show()
    }

    private fun saveMain() {
        // Skips the save while show is filling the spinners, so a half-built mapping is never
        // stored.
        if (loading) return
        // Rebuilds the whole mapping from every spinner, not just the one that changed; coerceIn
        // maps an invalid position such as -1 to 0, the first action.
        val normal = normalSpinners.map {
            actionNames[it.selectedItemPosition.coerceIn(actionNames.indices)]
        }
        val withMod = modSpinners.map {
            actionNames[it.selectedItemPosition.coerceIn(actionNames.indices)]
        }
        // Position i in both lists is button index i, matching the order show used to fill them.
        val mapping = ControllerMapping(normal, withMod)
        store.save(store.load().copy(controllerMapping = mapping))
    }

    /** A key's name without the KEYCODE_ prefix. */
    private fun keyName(code: Int): String =
        KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_")

    // --- small view-building helpers ------------------------------------

    private fun row() = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, (4 * density).toInt(), 0, (4 * density).toInt())
    }

    /**
     * Width 0 with a weight makes the row divide its width in proportion to the weights, e.g. 0.8
     * + 2.2 + 1.0 in an extra row gives 20%, 55% and 25%.
     */
    private fun weight(w: Float) =
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, w)

    private fun spinner(items: List<String>): Spinner = Spinner(this).apply {
        adapter = ArrayAdapter(this@ControllerMappingActivity, android.R.layout.simple_spinner_item, items)
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        // 48 dp keeps each spinner tall enough to tap, and the focus frame marks which one a
        // controller has selected.
        minimumHeight = (48 * density).toInt()
        foreground = getDrawable(R.drawable.focus_frame)
    }

    private fun button(label: String, onClick: () -> Unit): Button = Button(this).apply {
        text = label
        isAllCaps = false
        background = getDrawable(R.drawable.launcher_button)
        setTextColor(getColorStateList(R.color.launcher_button_text))
        minimumHeight = (48 * density).toInt()
        setOnClickListener { onClick() }
    }

    /**
     * Colors are #AARRGGBB strings, and Color.parseColor throws IllegalArgumentException on a
     * malformed one.
     */
    private fun text(s: String, size: Float, color: String) = TextView(this).apply {
        text = s
        textSize = size
        setTextColor(Color.parseColor(color))
    }
}
