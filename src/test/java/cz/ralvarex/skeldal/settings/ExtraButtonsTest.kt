/*
 * Checks how ExtraButtons.decode parses the stored list of key codes and actions, and that encode
 * turns its result back into the same map.
 */
package cz.ralvarex.skeldal.settings

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test

class ExtraButtonsTest {
    @Test
    fun decodeSkipsBadEntriesAndKeepsLearnedOrder() {
        assertEquals(emptyMap<Int, String>(), ExtraButtons.decode(" "))
        // Only 188 and 192 survive. The later 188:F2 changes 188's action but keeps it in its
        // first place.
        val raw = "188:map;abc:map;189;190:fly;${KeyEvent.KEYCODE_BUTTON_A}:map;0:map;;191:F5:x;192:F5;188:F2"
        assertEquals(listOf(188 to "F2", 192 to "F5"), ExtraButtons.decode(raw).toList())
    }

    @Test
    fun decodeKeepsAtMostNineButtonsButStillUpdatesThem() {
        val raw = (200..209).joinToString(";") { "$it:lclick" } + ";200:rclick"
        val out = ExtraButtons.decode(raw)
        assertEquals((200..208).toList(), out.keys.toList())
        assertEquals("rclick", out[200])
        assertEquals(out, ExtraButtons.decode(ExtraButtons.encode(out)))
    }
}
