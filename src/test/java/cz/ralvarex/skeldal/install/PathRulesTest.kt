package cz.ralvarex.skeldal.install

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PathRulesTest {
    @Test
    fun normalizeCleansSeparatorsAndRejectsEscapes() {
        assertEquals("Game/maps/A.MAP", PathRules.normalize("Game\\maps//./A.MAP/"))
        assertEquals("a..b/.x", PathRules.normalize("./a..b/.x"))
        for (bad in listOf("", "/etc/passwd", "\\\\server\\x", "C:/x", "c:x", "a/../b", "a\\..\\b",
                "..", "./", "a\u0000b")) {
            assertNull(bad, PathRules.normalize(bad))
        }
    }

    @Test
    fun safeNameIsOneSegment() {
        assertTrue(PathRules.isSafeName("..save 1.dat"))
        for (bad in listOf("", ".", "..", "a/b", "a\\b", "a\u0000")) assertFalse(bad, PathRules.isSafeName(bad))
    }
}
