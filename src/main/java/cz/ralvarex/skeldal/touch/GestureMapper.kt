package cz.ralvarex.skeldal.touch

import kotlin.math.hypot

/**
 * Čistá Kotlin logika (bez android.*), testovatelná jednotkovými testy.
 *
 * Překládá dotykové události (id, x, y, čas v ms) na události myši. Reálné včasování
 * řídí `schedule`.
 *
 * Stavový automat:
 *  - down      → přesun kurzoru (bez tlačítka) na (x,y), čas start; stav PENDING
 *  - move      → dokud v toleranci (≤ slopPx) jen kontroluj dlouhý stisk; jakmile pohnu více ⇒
 *                DRAGGING: zmáčkni levé tlačítko u původního místa a přesuň.
 *  - tick      → v PENDING a čas ≥ dlouhý stisk ⇒ PRAVÝ klik + CONSUMED.
 *  - up        → PENDING ⇒ dlouhý stisk = pravý klik; jinak levý klik (down, up až po
 *                [CLICK_HOLD_MS]). DRAGGING ⇒ pusť tlačítko na konečném bodu.
 *  - cancel    → při DRAGGING pusť tlačítko (ať myš nezůstane zaseklá dole).
 *
 * Proto je NUTNÝ periodický [onTick] (jinak dlouhý stisk neklikne dřív než při up).
 */
class GestureMapper(
    private val sink: InputSink,
    private val slopPx: Float,
    private val longPressMs: Long = 500L,
    /** Zapíná pravý klik dlouhým stiskem. */
    var longPressEnabled: Boolean = true,
    /** Mezera mezi down a up klikovací tečky. */
    private val clickHoldMs: Long = CLICK_HOLD_MS,
    /** Naplánuj akci `block` o [delayMs]. */
    private val schedule: (delayMs: Long, block: () -> Unit) -> Unit,
) {
    companion object {
        /** Výchozí mezera mezi down a up kliku, aby engine zachytil obě události. */
        const val CLICK_HOLD_MS = 80L
    }
    private enum class State { IDLE, PENDING, DRAGGING, CONSUMED }

    /** Probíhá teď nějaká gesta (stav mimo IDLE)? */
    val isTracking: Boolean get() = state != State.IDLE

    private var state = State.IDLE
    private var pointerId = -1
    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L

    /** Nový prst: jen přesune kurzor bez tlačítka, klik se rozhodne až při pohybu/puštění. */
    fun onDown(id: Int, x: Float, y: Float, timeMs: Long) {
        // A second finger is ignored while a gesture is in progress, so only the first pointer
        // drives the mouse.
        if (state != State.IDLE) return
        pointerId = id; downX = x; downY = y; downTime = timeMs
        state = State.PENDING
        // This is a hover move with no button, so the cursor is already at the point before any
        // click.
        sink.mouse(0, InputSink.ACTION_MOVE, x, y)
    }

    fun onMove(id: Int, x: Float, y: Float, timeMs: Long) {
        if (id != pointerId) return
        when (state) {
            State.PENDING -> {
                // This is straight-line distance, so a move exactly equal to slopPx still counts
                // as a tap.
                if (hypot(x - downX, y - downY) > slopPx) {
                    // Pohnul jsem: začni DRAGOVAT (tlačítko dole u původního místa → přesuň).
                    state = State.DRAGGING
                    // The press goes to the landing point, not the current one, so the drag starts
                    // where the finger touched.
                    sink.mouse(InputSink.BUTTON_LEFT, InputSink.ACTION_DOWN, downX, downY)
                    sink.mouse(InputSink.BUTTON_LEFT, InputSink.ACTION_MOVE, x, y)
                } else {
                    // Ještě v toleranci: dlouhý stisk může uhodit už za pohybu.
                    onTick(timeMs)
                }
            }
            State.DRAGGING -> sink.mouse(InputSink.BUTTON_LEFT, InputSink.ACTION_MOVE, x, y)
            else -> {}
        }
    }

    fun onUp(id: Int, x: Float, y: Float, timeMs: Long) {
        if (id != pointerId) return
        when (state) {
            State.PENDING -> {
                // Long press is checked again here so it still right-clicks on release if no tick
                // arrived in time.
                if (longPressEnabled && timeMs - downTime >= longPressMs) rightClick(downX, downY)
                else click(InputSink.BUTTON_LEFT, downX, downY)
            }
            State.DRAGGING -> {
                // Pusť tlačítko na konečném bodu.
                sink.mouse(0, InputSink.ACTION_UP, x, y)
            }
            else -> {} // CONSUMED: pravý klik už proběhl
        }
        reset()
    }

    fun onCancel() {
        if (state == State.DRAGGING) {
            // Bezpečně pusť tlačítko, ať myš nezůstane zaseklá dole.
            sink.mouse(0, InputSink.ACTION_UP, downX, downY)
        }
        reset()
    }

    /** Voláno periodicky; jen dlouhý stisk v PENDING vyprodukuje pravý klik a udržuje stav,
     *  aby se při dalším tiku nespustil znovu. Do DRAGGING už tick nezasahuje. */
    fun onTick(timeMs: Long) {
        if (state == State.PENDING && longPressEnabled && timeMs - downTime >= longPressMs) {
            rightClick(downX, downY)
            // Drž CONSUMED (ne IDLE): další tiky ani up už nic nepošlou. Reset dělá až reset().
            state = State.CONSUMED
        }
    }

    /** Dlouhý stisk → pravý klik. */
    private fun rightClick(x: Float, y: Float) = click(InputSink.BUTTON_RIGHT, x, y)

    /**
     * Klikovací „tečka": down hned, puštění tlačítek až za [clickHoldMs].
     */
    private fun click(button: Int, x: Float, y: Float) {
        sink.mouse(button, InputSink.ACTION_DOWN, x, y)
        // The release is sent with buttonState 0 after clickHoldMs, which is 80 ms by default.
        schedule(clickHoldMs) { sink.mouse(0, InputSink.ACTION_UP, x, y) }
    }

    private fun reset() {
        // Setting pointerId to -1 stops later onMove and onUp calls from matching the finished
        // pointer.
        state = State.IDLE; pointerId = -1
    }
}
