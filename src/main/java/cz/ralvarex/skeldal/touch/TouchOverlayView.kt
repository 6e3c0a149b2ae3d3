/*
 * Draws translucent rounded buttons over the game and hands each touch pointer to one of three
 * owners: the keyboard indicator, a button control, or the gesture mapper. Pointer ids key the
 * pressed and repeaters maps, so later moves and ups reach whichever owner took the pointer at
 * touch-down. Buttons fire callbacks, toggle latched keys, tap and auto-repeat on the main-looper
 * handler, or hold a key until release. The layout is recomputed on every size change, and
 * releaseAll runs before that, on hide, on cancel and on detach, so no button key stays down.
 */
package cz.ralvarex.skeldal.touch

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import cz.ralvarex.skeldal.R

/**
 * Fullscreen transparent overlay that draws the translucent on-screen controls and routes touch
 * input to either a discrete button ([press]/[release]) or the continuous gesture handling
 * ([GestureMapper]) for touches outside the buttons.
 */
class TouchOverlayView(
    context: Context,
    private val options: TouchLayout.Options,
    opacityPercent: Int,
    longPressRightClick: Boolean,
    private val sink: InputSink = SdlInputSink,
) : View(context) {

    /** Called on every new touch-down. */
    var onTouchStarted: (() -> Unit)? = null

    private val density = context.resources.displayMetrics.density
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The slop scales with density, so 12 dp becomes 36 px at density 3. The scheduler posts to
     * the main-looper handler, the same thread that delivers touch events.
     */
    private val gestures = GestureMapper(
        sink = sink,
        slopPx = 12f * density,
        longPressEnabled = longPressRightClick,
        schedule = { delay, r -> handler.postDelayed({ r() }, delay) },
    )

    private var controls: List<TouchLayout.Control> = emptyList()
    /** pointer id -> control, for every pointer holding a button. */
    private val pressed = HashMap<Int, TouchLayout.Control>()
    /** pointer id -> its queued [repeater], removed from the queue when the pointer lets go. */
    private val repeaters = HashMap<Int, Runnable>()
    /** Actions currently latched down, released by [releaseInput]. */
    private val latchedDown = HashSet<GameAction>()

    /**
     * The opacity is clamped to 10..100 and mapped to 0..255 with integer math. For example, 40
     * gives 102, and 5 is raised to 10, which gives 25.
     */
    private val alpha = (opacityPercent.coerceIn(10, 100)) * 255 / 100
    var onInjectKey: ((Int) -> Unit)? = null
    var onKeyboardToggle: (() -> Unit)? = null
    /** Called when the Manual button is pressed. */
    var onManualButton: (() -> Unit)? = null

    /** When true, render and accept taps on the separate keyboard-open indicator button. */
    var textInputActive: Boolean = false
        set(value) { if (field != value) { field = value; keyboardPointer = -1; invalidate() } }
    /** Called when the indicator is tapped. */
    var onKeyboardButton: (() -> Unit)? = null

    /** Whether the on-screen buttons are drawn and respond to taps. Gestures outside the
     *  buttons ignore this and always work. */
    var controlsVisible: Boolean = true
        set(value) {
            // Hiding the controls releases every held button. Latched keys stay down, because
            // release skips them and latchedDown is left untouched.
            if (field != value) {
                field = value
                if (!value) releaseAll()
                invalidate()
            }
        }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(40, 32, 24) }
    private val fillPressed = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(140, 110, 60) }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * density; color = Color.rgb(232, 217, 168)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(232, 217, 168); textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val tmp = RectF()
    private val keyboardRect = RectF()
    private var keyboardPointer = -1

    /** Clears stuck buttons and any held keys/latches. */
    fun releaseInput() {
        releaseAll()
        // Latched actions have had keyDown sent and have no release path of their own, so each one
        // gets its keyUp here before the set is cleared.
        for (action in latchedDown) sink.keyUp(action.keyCode)
        latchedDown.clear()
        invalidate()
        gestures.onCancel()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Release held buttons before the layout changes to avoid stuck keys.
        releaseAll()
        controls = TouchLayout.compute(w, h, density, options)
        // The indicator is centred horizontally, 150 dp wide, 40 dp tall and 6 dp from the top. At
        // density 2 and width 1080 it spans 390..690 across and 12..92 down.
        keyboardRect.set((w - 150 * density) / 2f, 6f * density,
            (w + 150 * density) / 2f, 6f * density + 40f * density)
    }

    override fun onDraw(canvas: Canvas) {
        val r = 10f * density
        if (textInputActive) {
            // The paints are shared and mutated, so their alpha is set before every use. The
            // indicator uses fixed alphas that ignore the opacity setting.
            val p = if (keyboardPointer >= 0) fillPressed else fill
            p.alpha = 220
            stroke.alpha = 255
            text.alpha = 255
            canvas.drawRoundRect(keyboardRect, r, r, p)
            canvas.drawRoundRect(keyboardRect, r, r, stroke)
            text.textSize = keyboardRect.height() * 0.42f
            // Ascent is negative and descent positive, so this shift puts the text's vertical
            // centre on the rectangle's centre.
            val cy = keyboardRect.centerY() - (text.descent() + text.ascent()) / 2
            canvas.drawText(context.getString(R.string.touch_keyboard), keyboardRect.centerX(), cy, text)
        }
        if (!controlsVisible) return
        for (c in controls) {
            // A control is highlighted if any pointer holds it or its action is latched down.
            val held = pressed.containsValue(c) || (c.action in latchedDown)
            val p = if (held) fillPressed else fill
            p.alpha = alpha; stroke.alpha = alpha
            // The text alpha sits halfway between opaque and the button alpha, so alpha 102 gives
            // 178.
            text.alpha = (255 + alpha) / 2
            tmp.set(c.rect.left, c.rect.top, c.rect.right, c.rect.bottom)
            canvas.drawRoundRect(tmp, r, r, p)
            canvas.drawRoundRect(tmp, r, r, stroke)
            // Labels longer than one character use 0.28 of the height, and single characters use
            // 0.5.
            text.textSize = c.rect.height * (if (c.action.label.length > 1) 0.28f else 0.5f)
            val cy = c.rect.centerY - (text.descent() + text.ascent()) / 2
            canvas.drawText(c.action.label, c.rect.centerX, cy, text)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val idx = e.actionIndex
        val id = e.getPointerId(idx)
        val now = SystemClock.uptimeMillis()
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                onTouchStarted?.invoke()
                val x = e.getX(idx); val y = e.getY(idx)
                // The indicator takes only one pointer at a time, and that touch reaches neither
                // the buttons nor the gestures.
                if (textInputActive && keyboardPointer < 0 && keyboardRect.contains(x, y)) {
                    keyboardPointer = id
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    invalidate()
                    return true
                }
                // While the controls are hidden, every touch outside the indicator goes to the
                // gesture mapper.
                val c = if (controlsVisible) TouchLayout.hit(controls, x, y) else null
                if (c != null) {
                    press(id, c)
                } else {
                    gestures.onDown(id, x, y, now)
                    // The 520 ms long-press check is posted only if the mapper started tracking
                    // this pointer. releaseAll removes it.
                    if (gestures.isTracking) handler.postDelayed(longPressCheck, 520L)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until e.pointerCount) {
                    val pid = e.getPointerId(i)
                    // Moves from the indicator pointer and from pointers holding buttons are
                    // ignored, so a finger cannot slide from one button to another.
                    if (pid == keyboardPointer) continue
                    if (!pressed.containsKey(pid)) gestures.onMove(pid, e.getX(i), e.getY(i), now)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                if (id == keyboardPointer) {
                    keyboardPointer = -1
                    invalidate()
                    // The callback fires only if the finger lifts inside the indicator, so
                    // dragging out of it cancels the tap.
                    if (keyboardRect.contains(e.getX(idx), e.getY(idx))) onKeyboardButton?.invoke()
                } else if (pressed.containsKey(id)) release(id) else gestures.onUp(id, e.getX(idx), e.getY(idx), now)
            }
            // Cancel resets all three owners, but latched keys stay down until releaseInput.
            MotionEvent.ACTION_CANCEL -> { keyboardPointer = -1; releaseAll(); gestures.onCancel() }
        }
        return true
    }

    /**
     * The clock is read when the check runs, not when it was posted.
     */
    private val longPressCheck = Runnable { gestures.onTick(SystemClock.uptimeMillis()) }

    /**
     * The first matching branch wins: KEYBOARD, then MANUAL, then injectCode, then latched, then
     * repeats. Every kind of button is still recorded in pressed, so the highlight and release
     * work for all of them.
     */
    private fun press(id: Int, c: TouchLayout.Control) {
        pressed[id] = c
        when {
            c.action == GameAction.KEYBOARD -> onKeyboardToggle?.invoke()
            c.action == GameAction.MANUAL -> onManualButton?.invoke()
            c.action.injectCode != 0 -> onInjectKey?.invoke(c.action.injectCode)
            c.action.latched -> {
                // remove returns true if the action was already latched, so one call both tests
                // and clears the latch. Pressing a latched button therefore sends its keyUp.
                if (!latchedDown.remove(c.action)) {
                    latchedDown.add(c.action)
                    sink.keyDown(c.action.keyCode)
                } else {
                    sink.keyUp(c.action.keyCode)
                }
            }
            c.action.repeats -> {
                tapKey(c.action)
                // The key is tapped at once, repeated after 400 ms, then every 250 ms. Holding for
                // 1 s taps at 0, 400, 650 and 900 ms.
                handler.postDelayed(repeater(id, c).also { repeaters[id] = it }, REPEAT_DELAY_MS)
            }
            else -> sink.keyDown(c.action.keyCode)
        }
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        invalidate()
    }

    private fun release(id: Int) {
        val c = pressed.remove(id) ?: return
        // Taking the queued repeater off the handler stops further taps for this pointer.
        repeaters.remove(id)?.let(handler::removeCallbacks)
        // Repeating and latched actions hold no key; negative key codes have nothing to release.
        if (!c.action.repeats && !c.action.latched && c.action.keyCode >= 0) sink.keyUp(c.action.keyCode)
        invalidate()
    }

    private fun releaseAll() {
        // The keys are copied because release removes entries from the map while it loops.
        for (id in pressed.keys.toList()) release(id)
        handler.removeCallbacks(longPressCheck)
    }

    private fun tapKey(a: GameAction) { sink.keyDown(a.keyCode); sink.keyUp(a.keyCode) }

    private fun repeater(id: Int, c: TouchLayout.Control) = object : Runnable {
        override fun run() {
            // The chain stops once this pointer no longer holds this exact control; releasing
            // also takes the queued repeater off the handler, so a new press starts the only one.
            if (pressed[id] !== c) return
            tapKey(c.action)
            handler.postDelayed(this, REPEAT_INTERVAL_MS)
        }
    }

    /**
     * Held buttons are released before the view leaves the window, so their keys are not left
     * down.
     */
    override fun onDetachedFromWindow() { releaseAll(); super.onDetachedFromWindow() }

    companion object {
        const val REPEAT_DELAY_MS = 400L
        const val REPEAT_INTERVAL_MS = 250L
    }
}
