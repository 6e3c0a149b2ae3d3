package cz.ralvarex.skeldal.support

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * Odkazy podpůrné obrazovky + výpočet do konce crowdfundingu.
 * Vše natvrdo. Datum posuneš v CAMPAIGN_LAST_DAY a vše se přepočítá; po konci kampaně
 * vrátí zbytek -1.
 */
object SupportLinks {

    const val STEAM_URL = "https://store.steampowered.com/app/3533830/Br%C3%A1ny_Skeldalu/"
    const val AUTHOR_URL = "https://ko-fi.com/example_author"
    const val CAMPAIGN_URL = "https://www.startovac.cz/projekty/brany-skeldalu-4"

    /**
     * Poslední den crowdfundingu, do kterého se ukazuje odpočet. Posunem tohoto dne se odpočet
     * znovu zapne beze změny logiky ([campaignDaysLeft]).
     */
    val CAMPAIGN_LAST_DAY: LocalDate = LocalDate.of(2026, 12, 2)

    private val ZONE = ZoneId.of("Europe/Prague")

    /** Kolik celých dnů zbývá do konce crowdfundingu (0 = končí dnes, -1 = už proběhl). */
    fun campaignDaysLeft(now: ZonedDateTime = ZonedDateTime.now(ZONE)): Int {
        // Converting to Prague first makes the day change at Prague midnight, whatever zone the
        // caller passes.
        val today = now.withZoneSameInstant(ZONE).toLocalDate()
        // Two days before the last day gives 2, the last day itself gives 0, and every later day
        // is clamped to -1.
        return ChronoUnit.DAYS.between(today, CAMPAIGN_LAST_DAY).toInt().coerceAtLeast(-1)
    }

    /** True, dokud crowdfunding běží (včetně dneška) — kdy stojí za to ukazovat odpočet. */
    val campaignRunning: Boolean get() = campaignDaysLeft() >= 0

    /** Česká skloňovačka pro zbývající dny. */
    fun daysText(n: Int): String = when {
        // This branch also catches -1, so check campaignRunning before showing the text.
        n <= 0 -> "končí dnes"
        n == 1 -> "zbývá 1 den"
        n in 2..4 -> "zbývají $n dny"
        else -> "zbývá $n dní"
    }
}
