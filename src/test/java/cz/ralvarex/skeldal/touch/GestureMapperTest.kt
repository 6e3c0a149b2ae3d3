/*
 * Feeds GestureMapper single-pointer touch events and records what it sends to an InputSink as
 * text. Delayed work is captured instead of run. take() returns and clears the recorded events,
 * running the captured blocks first when asked, so each test can separate what is sent at once
 * from what comes later.
 */
package cz.ralvarex.skeldal.touch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class GestureMapperTest {
    private val events = ArrayList<String>()
    private val scheduled = ArrayList<Pair<Long, () -> Unit>>()
    private val sink = object : InputSink {
        override fun keyDown(keyCode: Int) { events += "keyDown $keyCode" }
        override fun keyUp(keyCode: Int) { events += "keyUp $keyCode" }
        override fun mouse(buttonState: Int, action: Int, x: Float, y: Float) {
            // Mouse actions 0, 1 and 2 print as down, up and move. Button state 1 is the left
            // button, 2 the right, and 0 none.
            events += "${listOf("down", "up", "move")[action]} $buttonState ${x.toInt()},${y.toInt()}"
        }
    }
    /**
     * The slop is 10 px and a long press is 500 ms. The scheduler only stores each delay with its
     * block.
     */
    private val g = GestureMapper(sink, slopPx = 10f, longPressMs = 500) { delay, block -> scheduled += delay to block }

    /** Events so far, then clears them; runs the scheduled blocks first when [run]. */
    private fun take(run: Boolean = false): List<String> {
        if (run) { scheduled.forEach { it.second() }; scheduled.clear() }
        return events.toList().also { events.clear() }
    }

    @Test
    fun tapWithinSlopClicksLeftAtTheLandingPointAndReleasesLater() {
        g.onDown(0, 100f, 100f, 0)
        g.onMove(0, 106f, 108f, 50) // exactly the slop
        g.onUp(0, 106f, 108f, 100)
        // A move of (6, 8) is 10 px, equal to the slop, so it is still a tap. The press lands at
        // the first point, and its release waits CLICK_HOLD_MS.
        assertEquals(listOf("move 0 100,100", "down 1 100,100"), take())
        assertEquals(listOf(GestureMapper.CLICK_HOLD_MS), scheduled.map { it.first })
        assertEquals(listOf("up 0 100,100"), take(run = true))
        assertFalse(g.isTracking)
    }

    @Test
    fun longPressRightClicksOnceOnTheTick() {
        g.onDown(0, 10f, 20f, 1000)
        g.onTick(1499)
        g.onMove(0, 12f, 20f, 1499)
        assertEquals(listOf("move 0 10,20"), take())
        // The long press fires once, on the tick exactly 500 ms after the down. Later movement
        // does not move the release.
        g.onTick(1500)
        g.onTick(1600)
        g.onMove(0, 90f, 90f, 1700)
        g.onUp(0, 90f, 90f, 1800)
        assertEquals(listOf("down 2 10,20", "up 0 10,20"), take(run = true))
    }

    @Test
    fun longPressIsAlsoTakenOnReleaseUnlessDisabled() {
        g.onDown(0, 10f, 20f, 0)
        // Without any tick, a 500 ms hold is still taken at release as a right click.
        g.onUp(0, 10f, 20f, 500)
        assertEquals(listOf("move 0 10,20", "down 2 10,20", "up 0 10,20"), take(run = true))
        g.longPressEnabled = false
        g.onDown(0, 10f, 20f, 1000)
        g.onTick(2000)
        g.onUp(0, 10f, 20f, 2000)
        assertEquals(listOf("move 0 10,20", "down 1 10,20", "up 0 10,20"), take(run = true))
    }

    @Test
    fun dragPressesAtTheStartAndReleasesAtTheEnd() {
        g.onDown(0, 100f, 100f, 0)
        // 11 px is past the slop, so the press goes at the start point, and a later tick no longer
        // turns it into a right click.
        g.onMove(0, 111f, 100f, 10)
        g.onTick(900)
        g.onMove(0, 150f, 120f, 1000)
        g.onUp(0, 160f, 130f, 1100)
        assertEquals(listOf("move 0 100,100", "down 1 100,100", "move 1 111,100", "move 1 150,120", "up 0 160,130"), take())
        assertEquals(0, scheduled.size)
    }

    @Test
    fun cancelReleasesOnlyADrag() {
        g.onDown(0, 100f, 100f, 0)
        g.onCancel()
        g.onUp(0, 100f, 100f, 50)
        assertEquals(listOf("move 0 100,100"), take())
        g.onDown(0, 100f, 100f, 100)
        g.onMove(0, 200f, 100f, 150)
        g.onCancel()
        assertEquals(listOf("move 0 100,100", "down 1 100,100", "move 1 200,100", "up 0 100,100"), take())
        assertFalse(g.isTracking)
    }

    @Test
    fun secondFingerIsIgnoredWhileTheFirstIsDown() {
        g.onDown(0, 100f, 100f, 0)
        g.onDown(1, 300f, 300f, 10)
        g.onMove(1, 400f, 400f, 20)
        g.onUp(1, 400f, 400f, 30)
        g.onUp(0, 100f, 100f, 40)
        g.onUp(0, 100f, 100f, 50)
        assertEquals(listOf("move 0 100,100", "down 1 100,100", "up 0 100,100"), take(run = true))
    }
}
