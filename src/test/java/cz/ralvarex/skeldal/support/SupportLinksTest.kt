/*
 * Checks the campaign's days left, counted in Prague calendar days, and the Czech text for each
 * count.
 */
package cz.ralvarex.skeldal.support

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.ZoneId
import java.time.ZonedDateTime

class SupportLinksTest {
    private fun at(text: String, zone: String = "Europe/Prague") =
        SupportLinks.campaignDaysLeft(ZonedDateTime.of(java.time.LocalDateTime.parse(text), ZoneId.of(zone)))

    @Test
    fun daysLeftCountPragueCalendarDays() {
        assertEquals(2, at("2026-11-30T23:59"))
        assertEquals(0, at("2026-12-02T00:00"))
        // 23:30 UTC is already past midnight in Prague, and 17:59 in New York is 23:59 there, so
        // the time is converted to Prague first.
        assertEquals(0, at("2026-12-01T23:30", "UTC"))
        assertEquals(1, at("2026-12-01T17:59", "America/New_York"))
        assertEquals(-1, at("2026-12-03T00:00"))
        assertEquals(-1, at("2027-06-01T12:00"))
    }

    @Test
    fun czechDayForms() {
        // Counts below 1 read as ending today. 1 takes the singular, 2 to 4 one plural form, and 5
        // or more another.
        assertEquals(
            listOf("končí dnes", "končí dnes", "zbývá 1 den", "zbývají 2 dny", "zbývají 4 dny", "zbývá 5 dní", "zbývá 21 dní"),
            listOf(-1, 0, 1, 2, 4, 5, 21).map(SupportLinks::daysText),
        )
    }
}
