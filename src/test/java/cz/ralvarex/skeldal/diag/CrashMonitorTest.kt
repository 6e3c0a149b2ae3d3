package cz.ralvarex.skeldal.diag

import cz.ralvarex.skeldal.diag.CrashMonitor.LastRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class CrashMonitorTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun consumeReportsEachRunOnceAndWaitsForTheGame() {
        val m = CrashMonitor(tmp.root)
        val error = File(tmp.root, "last_error.txt")
        error.writeText("stale")
        m.markStarted()
        assertEquals(LastRun.Ok, m.consume(gameProcessAlive = true))
        assertEquals(LastRun.Crashed, m.consume(gameProcessAlive = false))
        assertEquals(LastRun.Ok, m.consume(gameProcessAlive = false))
        m.markStarted()
        error.writeText("  Out of memory\n")
        assertEquals(LastRun.Error("Out of memory"), m.consume(false))
        assertFalse(error.exists())
        m.markStarted()
        error.writeText(" \n")
        assertEquals(LastRun.Crashed, m.consume(false))
        error.writeText("no marker")
        assertEquals(LastRun.Error("no marker"), m.consume(false))
    }

    @Test
    fun friendlyMessagesByCause() {
        fun f(raw: String) = CrashMonitor.friendlyMessage(raw)
        assertTrue(f("FAILED TO OPEN FILE skeldal.ini").run { offerCheck && text.contains("herní soubory") })
        assertTrue(f("file has not been found").text.contains("herní soubory"))
        assertTrue(f("Bad value in SKELDAL.INI").run { !offerCheck && text.contains("konfiguraci") })
        assertTrue(f("out of memory").run { !offerCheck && text.contains("paměti") })
        assertEquals(CrashMonitor.FriendlyError("Hra skončila s chybou.", true), f("segfault"))
    }
}
