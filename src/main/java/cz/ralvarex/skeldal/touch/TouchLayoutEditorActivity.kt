/*
 * Lets the user drag and resize the on-screen touch controls over a live preview, then writes the
 * result into the stored settings. The activity places a Save/Reset/Cancel bar and a hint at the
 * top and a size bar at the bottom, over a full-screen EditorView. Its buttons call into the view.
 * The view reports its selection back through onSelectionChanged, which keeps the label text and
 * the dimming of the size bar current. The view holds the pad centre, button centres and sizes as
 * overrides on the loaded settings and recomputes the control rectangles after every change. Save
 * reads them back through positions(), padSize and buttonSizes().
 */
package cz.ralvarex.skeldal.touch

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import cz.ralvarex.skeldal.R
import cz.ralvarex.skeldal.settings.GameSettings
import cz.ralvarex.skeldal.settings.SettingsStore

/** Drag the touch controls to where they suit you, pick their sizes, then save. */
class TouchLayoutEditorActivity : Activity() {

    private lateinit var store: SettingsStore
    private lateinit var editor: EditorView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SettingsStore(this)
        val settings = store.load()
        // The view copies what it needs from these settings. Until it is laid out its width and
        // height are zero, so it shows no controls before onSizeChanged runs.
        editor = EditorView(this, settings)

        val density = resources.displayMetrics.density
        // Converts dp to pixels; with density 2.75, px(8) is 22.
        fun px(value: Int): Int = (value * density).toInt()

        // Top bar: Save (apply and return), Reset (back to defaults), Cancel.
        val topBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, px(8), 0, 0)
        }
        val buttonParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { setMargins(px(6), 0, px(6), 0) }
        topBar.addView(createButton(density, R.string.layout_save) { save() }, buttonParams)
        // Reset only clears the editor's in-memory overrides; nothing is stored until Save.
        topBar.addView(
            createButton(density, R.string.layout_reset) { editor.resetPositions() },
            buttonParams,
        )
        topBar.addView(
            createButton(density, android.R.string.cancel) { finish() },
            buttonParams,
        )

        // What we're editing + its current size.
        val selectionLabel = TextView(this).apply {
            setTextColor(0xFFE8D9A8.toInt())
            textSize = 15f
            gravity = Gravity.CENTER
            minWidth = px(170)
        }
        val sizeBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, px(8))
        }
        sizeBar.addView(
            createButton(density, R.string.layout_smaller) { editor.changeSize(-STEP) },
            buttonParams,
        )
        sizeBar.addView(selectionLabel)
        sizeBar.addView(
            createButton(density, R.string.layout_bigger) { editor.changeSize(STEP) },
            buttonParams,
        )
        // The callback must be assigned before the invoke below, or the first label update would
        // be lost.
        editor.onSelectionChanged = { label, size -> updateSelection(selectionLabel, sizeBar, label, size) }
        // Starts with no selection, so the label shows the prompt and the size bar is dimmed.
        editor.onSelectionChanged?.invoke(null, 0)

        // Drag instructions.
        val hint = TextView(this).apply {
            text = getString(R.string.layout_hint)
            setTextColor(0xFFBFB59A.toInt())
            textSize = 13f
            gravity = Gravity.CENTER
        }

        val topPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(topBar)
            addView(hint)
        }

        // The editor fills the screen; the panels sit over it at the top and bottom.
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // The editor is added first, so the two panels are drawn above it and get touches
            // first wherever they overlap it.
            addView(editor, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            ))
            addView(topPanel, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP,
            ))
            addView(sizeBar, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM,
            ))
        }
        setContentView(root)
    }

    private fun createButton(
        density: Float,
        labelRes: Int,
        onClick: () -> Unit,
    ): Button {
        return Button(this).apply {
            text = getString(labelRes)
            isAllCaps = false
            background = getDrawable(R.drawable.launcher_button)
            setTextColor(getColorStateList(R.color.launcher_button_text))
            setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
            setOnClickListener { onClick() }
        }
    }

    private fun updateSelection(
        label: TextView,
        sizeBar: LinearLayout,
        name: String?,
        size: Int,
    ) {
        label.text = if (name == null) {
            getString(R.string.layout_select)
        } else {
            getString(R.string.layout_size, name, size)
        }
        // The size controls only mean something once there is a selection.
        sizeBar.alpha = if (name == null) 0.5f else 1f
    }

    private fun save() {
        val (pad, buttons) = editor.positions()
        // Reloads rather than reusing the onCreate snapshot, so every field the editor does not
        // touch comes from the latest stored copy.
        val current = store.load()
        store.save(
            current.copy(
                touchPadX = pad?.first ?: -1f,
                touchPadY = pad?.second ?: -1f,
                touchButtonPositions = buttons,
                touchPadSize = editor.padSize,
                touchButtonSizes = editor.buttonSizes(),
            ),
        )
        finish()
    }

    /** Interactive rendering of the controls; returns the edited positions. */
    private class EditorView(context: Context, settings: GameSettings) : View(context) {

        /**
         * Used only as the base for the defaults in relayout.
         */
        private val initial: GameSettings = settings
        private var pad: Pair<Float, Float>? = settings.padCenter
        /**
         * Edits go into these copies, not into the maps of the loaded settings.
         */
        private val buttons = LinkedHashMap<GameAction, Pair<Float, Float>>(settings.touchButtonPositions)
        private val sizes = LinkedHashMap<GameAction, Int>(settings.touchButtonSizes)

        /** Pad size in percent; 100 is the default size. */
        var padSize: Int = settings.touchPadSize
            private set

        /** Reports name and size of the current selection. */
        var onSelectionChanged: ((label: String?, size: Int) -> Unit)? = null

        /** Current selection — the whole pad or a single button. */
        private var selected: GameAction? = null
        /**
         * Kept exclusive with selected; a touch on the pad sets this and clears selected, a touch
         * on a button does the reverse.
         */
        private var selectedPad = false

        /**
         * Rectangles from the last relayout; drawing and hit testing both read this list.
         */
        private var controls = emptyList<TouchLayout.Control>()
        private var draggingPad = false
        private var dragAction: GameAction? = null
        /**
         * Finger offset from the grabbed control's centre at touch-down, so a drag moves the
         * control without snapping its centre to the finger.
         */
        private var grabDx = 0f
        private var grabDy = 0f

        private val density = resources.displayMetrics.density
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3C3024.toInt() }
        private val active = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF8C6E3C.toInt() }
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
            color = 0xFFE8D9A8.toInt()
        }
        private val frame = Paint().apply { color = 0xFF1C1C20.toInt() }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE8D9A8.toInt()
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        private val tmp = RectF()

        /** Only the deviations from the defaults, ready for the settings store. */
        fun buttonSizes(): Map<GameAction, Int> = buildMap {
            sizes.forEach { (action, size) ->
                if (size != 100) put(action, size)
            }
        }

        /**
         * Both branches clamp to the allowed range, so from 100 one step of 10 gives 110 unless
         * that exceeds the maximum.
         */
        fun changeSize(delta: Int) {
            val target = selected
            if (selectedPad) {
                padSize = (padSize + delta).coerceIn(TouchLayout.MIN_ITEM_SIZE, TouchLayout.MAX_ITEM_SIZE)
                relayout()
            } else {
                if (target == null) return
                val current = sizes[target] ?: 100
                sizes[target] = (current + delta).coerceIn(TouchLayout.MIN_ITEM_SIZE, TouchLayout.MAX_ITEM_SIZE)
                relayout()
            }
            notifySelection()
        }

        private fun notifySelection() {
            val target = selected
            when {
                selectedPad -> onSelectionChanged?.invoke(
                    context.getString(R.string.layout_pad), padSize,
                )
                target != null -> onSelectionChanged?.invoke(
                    target.label, sizes[target] ?: 100,
                )
                else -> onSelectionChanged?.invoke(null, 0)
            }
        }

        fun positions(): Pair<Pair<Float, Float>?, Map<GameAction, Pair<Float, Float>>> =
            pad to buttons.toMap()

        /**
         * The selection is kept, so the label then reports the selected item at size 100.
         */
        fun resetPositions() {
            pad = null
            buttons.clear()
            padSize = 100
            sizes.clear()
            relayout()
            notifySelection()
        }

        private fun relayout() {
            // Edit layout = defaults + current overrides for the buttons that are shown.
            val base = initial.touchOptions()
            val options = base.copy(
                padCenter = pad,
                buttonCenters = buttons.filterKeys { it in base.buttons },
                padSizePercent = padSize,
                buttonSizes = sizes.toMap(),
            )
            controls = TouchLayout.compute(width, height, density, options)
            invalidate()
        }

        /**
         * The first real layout happens here, once the view has a size.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = relayout()

        override fun onDraw(canvas: Canvas) {
            // Outlines the largest 4:3 area that fits and centres it. For example, on 1920x1080
            // the width is min(1920, 1440) = 1440, giving a 1440x1080 frame with 240 px bars on
            // each side.
            val gw = minOf(width.toFloat(), height * 4f / 3f)
            val gh = 3f * gw / 4f
            canvas.drawRect((width - gw) / 2f, (height - gh) / 2f, (width + gw) / 2f, (height + gh) / 2f, frame)
            val radius = 10f * density
            for (control in controls) {
                tmp.set(control.rect.left, control.rect.top, control.rect.right, control.rect.bottom)
                // Selecting the pad lights up every one of its dots.
                val lit = selectedPad &&
                    TouchLayout.groupOf(control.action) == TouchLayout.Group.PAD ||
                    control.action == selected
                canvas.drawRoundRect(tmp, radius, radius, if (lit) active else fill)
                canvas.drawRoundRect(tmp, radius, radius, stroke)
                // For a control 100 px tall, a one-character label is drawn at 50 px and a longer
                // one at 28 px.
                text.textSize = control.rect.height * if (control.action.label.length > 1) 0.28f else 0.5f
                // Ascent is negative, so with ascent -40 and descent 10 the baseline is centerY +
                // 15, which centres the glyphs vertically.
                val baseline = control.rect.centerY - (text.descent() + text.ascent()) / 2f
                canvas.drawText(control.action.label, control.rect.centerX, baseline, text)
            }
        }

        /**
         * Smallest rectangle around every control of the group, or null when the group has none.
         */
        private fun bounds(group: TouchLayout.Group): RectF? {
            val rects = controls.filter { TouchLayout.groupOf(it.action) == group }
            if (rects.isEmpty()) return null
            return RectF(
                rects.minOf { it.rect.left },
                rects.minOf { it.rect.top },
                rects.maxOf { it.rect.right },
                rects.maxOf { it.rect.bottom },
            )
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A touch on empty space keeps the current selection but still consumes the
                    // event.
                    val hit = TouchLayout.hit(controls, event.x, event.y) ?: return true
                    if (TouchLayout.groupOf(hit.action) == TouchLayout.Group.PAD) {
                        // A pad drag is measured from the centre of the whole pad group, because
                        // its centre is what gets stored.
                        val box = bounds(TouchLayout.Group.PAD) ?: return true
                        draggingPad = true
                        selectedPad = true
                        selected = null
                        grabDx = event.x - box.centerX()
                        grabDy = event.y - box.centerY()
                    } else {
                        dragAction = hit.action
                        selectedPad = false
                        selected = hit.action
                        grabDx = event.x - hit.rect.centerX
                        grabDy = event.y - hit.rect.centerY
                    }
                    notifySelection()
                    invalidate()
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!draggingPad && dragAction == null) return true
                    // The centre is stored as a fraction of the view size. With width 2000, x 1500
                    // and grabDx 100 this gives 0.7, and it is clamped to 0..1.
                    val nx = ((event.x - grabDx) / width).coerceIn(0f, 1f)
                    val ny = ((event.y - grabDy) / height).coerceIn(0f, 1f)
                    val dragging = dragAction
                    if (draggingPad) {
                        pad = nx to ny
                    } else if (dragging != null) {
                        buttons[dragging] = nx to ny
                    }
                    relayout()
                }
                // Ends the drag but keeps the selection, so the size buttons still apply to it.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    draggingPad = false
                    dragAction = null
                    invalidate()
                }
            }
            // Always true, so the view keeps receiving the move and up events of every gesture.
            return true
        }
    }

    companion object {
        /** One tap of +/- changes a selection by this much. */
        private const val STEP = 10
    }
}
