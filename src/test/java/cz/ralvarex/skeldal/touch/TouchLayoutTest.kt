/*
 * Checks the rectangles from TouchLayout.compute on an 800 by 400 screen at density 1, and the
 * results of TouchLayout.hit. Edges are compared rounded to one decimal.
 */
package cz.ralvarex.skeldal.touch

import cz.ralvarex.skeldal.touch.GameAction.ACTION
import cz.ralvarex.skeldal.touch.GameAction.BATTLE
import cz.ralvarex.skeldal.touch.GameAction.MAP
import cz.ralvarex.skeldal.touch.GameAction.MENU
import cz.ralvarex.skeldal.touch.GameAction.SAVE
import cz.ralvarex.skeldal.touch.GameAction.STRAFE_RIGHT
import cz.ralvarex.skeldal.touch.GameAction.TURN_LEFT
import cz.ralvarex.skeldal.touch.GameAction.TURN_RIGHT
import cz.ralvarex.skeldal.touch.TouchLayout.Options
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.math.roundToInt

/** Density 1: buttons 56 px high and 78.4 wide, gap 6, margin 16. */
class TouchLayoutTest {
    private fun layout(o: Options = Options(), w: Int = 800, h: Int = 400) = TouchLayout.compute(w, h, 1f, o)

    private fun List<TouchLayout.Control>.at(a: GameAction) =
        single { it.action == a }.rect.run { listOf(left, top, right, bottom).map { (it * 10).roundToInt() / 10f } }

    @Test
    fun padAndButtonsSitInOppositeCorners() {
        val d = layout()
        // Pad rows step by 56 + 6 = 62, so STRAFE_RIGHT starts at 16 + 2 × 62 = 140 and ends at
        // 400 - 16 = 384. The buttons form a right column ending at 784, with MENU three rows
        // above BATTLE.
        assertEquals(listOf(16f, 266f, 72f, 322f), d.at(TURN_LEFT))
        assertEquals(listOf(140f, 328f, 196f, 384f), d.at(STRAFE_RIGHT))
        assertEquals(listOf(705.6f, 142f, 784f, 198f), d.at(MENU))
        assertEquals(listOf(705.6f, 328f, 784f, 384f), d.at(BATTLE))
        val left = layout(Options(leftHanded = true, centered = true))
        assertEquals(listOf(604f, 141f, 660f, 197f), left.at(TURN_LEFT))
        // The left column is centred: four rows take 4 × 56 + 3 × 6 = 242, so MENU starts at (400
        // - 242) / 2 = 79.
        assertEquals(listOf(16f, 79f, 94.4f, 135f), left.at(MENU))
        val sized = layout(Options(sizePercent = 1000, padSizePercent = 10, buttonSizes = mapOf(MAP to 400), showDpad = false))
        assertEquals(4, sized.size)
        // Sizes are clamped. 10 percent acts as 50 and a pad of 1000 as 250, giving 56 × 0.5 × 2.5
        // = 70. 1000 percent acts as 200 (MENU is 112 high), and MAP's 400 acts as 250 (56 × 2 ×
        // 2.5 = 280).
        assertEquals(listOf(16f, 236.5f, 86f, 306.5f), layout(Options(sizePercent = 10, padSizePercent = 1000)).at(TURN_LEFT))
        assertEquals(112f, sized.at(MENU)[3] - sized.at(MENU)[1])
        assertEquals(280f, sized.at(MAP)[3] - sized.at(MAP)[1])
    }

    @Test
    fun overflowingButtonsWrapIntoColumnsAsWideAsTheirWidestButton() {
        val o = Options(showDpad = false, buttonSizes = mapOf(MENU to 150))
        val right = layout(o, h = 200)
        // In 168 px of height, MENU at 150 percent (84 high) and MAP fit. ACTION and BATTLE wrap
        // to a column whose right edge is 784 - 117.6 - 6 = 660.4.
        assertEquals(listOf(666.4f, 38f, 784f, 122f), right.at(MENU))
        assertEquals(listOf(705.6f, 128f, 784f, 184f), right.at(MAP))
        assertEquals(listOf(582f, 66f, 660.4f, 122f), right.at(ACTION))
        assertEquals(listOf(582f, 128f, 660.4f, 184f), right.at(BATTLE))
        val left = layout(o.copy(leftHanded = true), h = 200)
        assertEquals(listOf(16f, 128f, 94.4f, 184f), left.at(MAP))
        assertEquals(listOf(139.6f, 66f, 218f, 122f), left.at(ACTION))
    }

    @Test
    fun manualPositionsAreClampedOnScreen() {
        val o = Options(leftHanded = true, padCenter = 0f to 0f, buttonCenters = mapOf(MAP to (1f to 1f), SAVE to (0.5f to 0.5f)))
        val l = layout(o)
        assertEquals(listOf(0f, 0f, 56f, 56f), l.at(TURN_LEFT))
        // Placed controls clamp to the screen edge, not the margin. MAP leaves the column, so MENU
        // moves down to 204.
        assertEquals(listOf(721.6f, 344f, 800f, 400f), l.at(MAP))
        assertEquals(listOf(16f, 204f, 94.4f, 260f), l.at(MENU))
        assertEquals(10, l.size)
        assertEquals(listOf(0f, 0f, 56f, 56f), layout(o.copy(padCenter = 0.5f to 0.5f), 50, 50).at(TURN_LEFT))
    }

    @Test
    fun hitPrefersTheLastPlacedControlAndEdgesAreHalfOpen() {
        val l = layout(Options(buttonCenters = mapOf(MAP to (106f / 800 to 294f / 400))))
        // The hit returns MAP rather than the pad control under it. Left and top edges count as
        // inside, right and bottom edges do not.
        assertEquals(MAP, TouchLayout.hit(l, 106f, 294f)?.action)
        assertEquals(TURN_LEFT, TouchLayout.hit(l, 16f, 300f)?.action)
        assertEquals(TURN_RIGHT, TouchLayout.hit(l, 150f, 266f)?.action)
        assertNull(TouchLayout.hit(l, 16f, 322f))
        assertNull(TouchLayout.hit(l, 15.9f, 300f))
    }
}
