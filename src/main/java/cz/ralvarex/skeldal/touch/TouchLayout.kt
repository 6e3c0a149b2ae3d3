package cz.ralvarex.skeldal.touch

/**
 * Computes the on-screen layout of the touch controls for a given view size.
 * Pure functions over geometry — the view does the drawing, this decides *where*
 * things go and hit-tests touches. Two independent groups:
 *
 *   - the pad (turn/forward/back + strafe) — bottom-left by default (left-handed:
 *     bottom-right), scaled by its own size setting;
 *   - the buttons (menu/map/action/battle) — stacked in columns at the opposite
 *     edge, bottom-aligned (or vertically centered).
 *
 * Buttons without a manual position are auto-laid-out: each button's height
 * scales with its size setting, and if they overflow vertically they wrap into
 * additional columns, each further in from the edge.
 */
object TouchLayout {

    const val BUTTON_DP = 56f
    const val GAP_DP = 6f
    const val MARGIN_DP = 16f

    /** Which group a control belongs to (used by the editor to know what it moves). */
    enum class Group { PAD, BUTTONS }

    /** Repeating actions belong to the pad, the rest are buttons. */
    fun groupOf(a: GameAction): Group = if (a.repeats) Group.PAD else Group.BUTTONS

    /** One drawable/hittable control with its hit bounds. */
    data class Control(val action: GameAction, val rect: Rect)

    data class Rect(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float
    ) {
        /**
         * Half-open bounds mean a point on an edge shared by two adjacent rects belongs to only
         * one of them.
         */
        fun contains(x: Float, y: Float): Boolean = x >= left && x < right && y >= top && y < bottom
        val centerX: Float get() = (left + right) / 2f
        val centerY: Float get() = (top + bottom) / 2f
        val width: Float get() = right - left
        val height: Float get() = bottom - top
    }

    /**
     * Everything a view can customize. All percentages are clamped into sane ranges.
     *
     * `showDpad` / `buttons` gate which controls are drawn; `leftHanded` /
     * `centered` set the handedness and vertical placement; `padCenter` /
     * `buttonCenters` place individual controls (keyed by their [GameAction]) as
     * center fractions of the view (each clamped on-screen), and an absent entry
     * keeps the handedness/centering default; `sizePercent` is a global scale and
     * `padSizePercent` scales the pad independently of that global size.
     */
    data class Options(
        val sizePercent: Int = 100,
        val leftHanded: Boolean = false,
        val centered: Boolean = false,
        val showDpad: Boolean = true,
        val buttons: List<GameAction> = listOf(
            GameAction.MENU, GameAction.MAP, GameAction.ACTION, GameAction.BATTLE
        ),
        val padCenter: Pair<Float, Float>? = null,
        val buttonCenters: Map<GameAction, Pair<Float, Float>> = emptyMap(),
        val padSizePercent: Int = 100,
        val buttonSizes: Map<GameAction, Int> = emptyMap(),
    )

    private fun place(center: Pair<Float, Float>, w: Float, h: Float, width: Int, height: Int): Pair<Float, Float> {
        // Clamping the upper bound at zero keeps coerceIn from throwing when the control is larger
        // than the view; such a control is pinned to the top-left edge.
        val l = (center.first * width - w / 2f).coerceIn(0f, (width - w).coerceAtLeast(0f))
        val t = (center.second * height - h / 2f).coerceIn(0f, (height - h).coerceAtLeast(0f))
        return l to t
    }

    /** Independent manual-size bounds (percent) for the pad and each action button. */
    const val MIN_ITEM_SIZE = 50
    const val MAX_ITEM_SIZE = 250

    fun compute(width: Int, height: Int, density: Float, o: Options): List<Control> {
        // Global size is limited to 0.5–2.0×; the margin does not scale with it.
        val scale = o.sizePercent.coerceIn(50, 200) / 100f
        val btn = BUTTON_DP * density * scale
        val gap = GAP_DP * density * scale
        val margin = MARGIN_DP * density
        val out = mutableListOf<Control>()

        if (o.showDpad) {
            // Pad uses its own size multiplier on top of the global size.
            val p = o.padSizePercent.coerceIn(MIN_ITEM_SIZE, MAX_ITEM_SIZE) / 100f
            val cell = btn * p
            val pgap = gap * p
            // For example, density 2 at 100% gives btn 112 and gap 12, so the pad is 360 × 236.
            val padW = cell * 3 + pgap * 2
            val padH = cell * 2 + pgap
            // Where the pad sits if there's no manual position: handedness + vertical center.
            var padLeft = if (o.leftHanded) width - margin - padW else margin
            var padTop = if (o.centered) (height - padH) / 2f else height - margin - padH
            // A manual position replaces both the handedness and the centering defaults.
            o.padCenter?.let { c -> val (l, t) = place(c, padW, padH, width, height); padLeft = l; padTop = t }
            val pad = listOf(
                listOf(GameAction.TURN_LEFT, GameAction.FORWARD, GameAction.TURN_RIGHT),
                listOf(GameAction.STRAFE_LEFT, GameAction.BACK, GameAction.STRAFE_RIGHT)
            )
            for ((r, row) in pad.withIndex()) for ((c, action) in row.withIndex()) {
                val x = padLeft + c * (cell + pgap)
                val y = padTop + r * (cell + pgap)
                out.add(Control(action, Rect(x, y, x + cell, y + cell)))
            }
        } // a hidden pad contributes no controls

        // Each button's height is sized by `buttonSizes` (falling back to 100%), so
        // buttons can be resized independently. Those without a manual position
        // auto-stack.
        val bottomLimit = height.toFloat() - 2 * margin

        // Auto-laid buttons: wrap vertically into further columns.
        val auto = o.buttons.filter { it !in o.buttonCenters }
        if (auto.isNotEmpty()) {
            val columns = mutableListOf<MutableList<GameAction>>()
            var acc = 0f
            for (action in auto) {
                val h = hOf(btn, o, action)
                // A new column starts when the next button would overflow, but the first button of
                // a column is always kept, so a button taller than bottomLimit gets a column to
                // itself rather than an empty column.
                if (columns.isEmpty() || (columns.last().isNotEmpty() && acc + gap + h > bottomLimit)) {
                    columns.add(mutableListOf()); acc = h
                } else acc += gap + h
                columns.last().add(action)
            }
            var xOffset = 0f
            for (col in columns) {
                // Buttons are 1.4 times as wide as they are tall, and the column takes the width
                // of its widest button.
                val colW = col.maxOf { hOf(btn, o, it) * 1.4f }
                val colH = col.sumOf { hOf(btn, o, it).toDouble() }.toFloat() + (col.size - 1) * gap
                // colX is the column's outer right edge in both modes. Left-handed buttons are
                // left-aligned within the column, and right-handed ones are right-aligned to the
                // screen edge.
                val colX = if (o.leftHanded) margin + xOffset + colW else width - margin - xOffset
                // Centered: the column's block sits in the vertical middle of the view.
                var y = if (o.centered) (height - colH) / 2f else height - margin - colH
                for (action in col) {
                    val h = hOf(btn, o, action)
                    val w = h * 1.4f
                    val x = if (o.leftHanded) colX - colW else colX - w
                    out.add(Control(action, Rect(x, y, x + w, y + h)))
                    y += h + gap
                }
                xOffset += colW + gap
            }
        }

        // Manually placed buttons are centered on their stored position, clamped on-screen.
        for (action in o.buttons) {
            // Centers for actions not listed in o.buttons are ignored.
            val c = o.buttonCenters[action] ?: continue
            val h = hOf(btn, o, action); val w = h * 1.4f
            val (l, t) = place(c, w, h, width, height)
            out.add(Control(action, Rect(l, t, l + w, t + h)))
        }
        return out
    }

    /** Height of [action]'s button at the global [btn] size scaled by its own size. */
    private fun hOf(btn: Float, o: Options, action: GameAction): Float =
        btn * (o.buttonSizes[action] ?: 100).coerceIn(MIN_ITEM_SIZE, MAX_ITEM_SIZE) / 100f

    /** Topmost (last-added) control containing (x, y), or null. */
    fun hit(controls: List<Control>, x: Float, y: Float): Control? =
        controls.lastOrNull { it.rect.contains(x, y) }
}
