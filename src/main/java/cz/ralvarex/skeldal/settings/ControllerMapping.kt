/*
 * Holds two parallel 23-entry action lists for gamepad buttons, indexed the same as BUTTON_NAMES:
 * one for the plain layer and one used while the modifier is active. The mapping is immutable, so
 * edits go through withNormal or withMod, which return a copy with one slot replaced. The
 * companion supplies the button labels, the editor order, the table of action ids with their user
 * labels, id validation and the default layout.
 */
package cz.ralvarex.skeldal.settings

/**
 * Mapování tlačítek gamepadu na akce hry, zvlášť pro běžnou vrstvu a pro
 * vrstvu s modifikátorem. Seznamy jsou indexované číslem tlačítka.
 */
data class ControllerMapping(
    /** Akce tlačítka při zmáčknutí. */
    val normal: List<String>,
    /** Akce tlačítka při zmáčknutí s aktivním modifikátorem. */
    val withMod: List<String>,
) {
    /**
     * Every mapping must cover exactly BUTTON_COUNT buttons in both layers; a shorter or longer
     * list throws IllegalArgumentException at construction.
     */
    init {
        require(normal.size == BUTTON_COUNT && withMod.size == BUTTON_COUNT)
    }

    /**
     * Copies the list and replaces one slot; a button outside 0..22 throws
     * IndexOutOfBoundsException. The action string is not checked against ACTION_NAMES, so valid
     * is where that check lives.
     */
    fun withNormal(button: Int, action: String) =
        copy(normal = normal.toMutableList().apply { this[button] = action })

    fun withMod(button: Int, action: String) =
        copy(withMod = withMod.toMutableList().apply { this[button] = action })

    companion object {
        const val BUTTON_COUNT = 23
        // FIRST_EXTRA equals BUTTON_COUNT, so it is the first index just past the fixed buttons.
        const val FIRST_EXTRA = 23
        const val MAX_EXTRA = 9
        /** Indexy analogových spouští v poli tlačítek. */
        const val LEFT_TRIGGER = 21
        // RIGHT_TRIGGER is the last fixed index, BUTTON_COUNT - 1.
        const val RIGHT_TRIGGER = 22

        // One label per index, 23 in all, so BUTTON_NAMES[9] labels both normal[9] and withMod[9].
        val BUTTON_NAMES = listOf(
            "A / ✕", "B / ○", "X / □", "Y / △",
            "Back / Share", "Guide / PS", "Start / Options",
            "L3 (levá páčka)", "R3 (pravá páčka)",
            "LB / L1", "RB / R1",
            "D-pad ↑", "D-pad ↓", "D-pad ←", "D-pad →",
            "Misc / Capture",
            "Pádlo 1", "Pádlo 2", "Pádlo 3", "Pádlo 4",
            "Touchpad",
            "LT / L2 (spoušť)", "RT / R2 (spoušť)",
        )

        /** Pořadí tlačítek v editoru. */
        val MAIN_ORDER = listOf(0, 1, 2, 3, 9, 10, 21, 22, 7, 8, 4, 5, 6, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20)

        /**
         * Dostupné akce: interní název a popis pro uživatele.
         */
        val ACTIONS = listOf(
            "disabled" to "— nic —",
            "lclick" to "Levé tlačítko myši",
            "rclick" to "Pravé tlačítko myši (zpět)",
            "ctrl+lclick" to "Ctrl + levé tlačítko (rozdělit skupinu)",
            "enter" to "Enter (začít boj, potvrdit)",
            "space" to "Mezerník (akce na stěně, další postava)",
            "escape" to "Esc (ukončit / zavřít okno)",
            "backspace" to "Backspace (zrušit akci v boji)",
            "mod_key" to "Modifikátor (druhá vrstva tlačítek)",
            "slow_cursor" to "Pomalý kurzor (držet – přesné míření)",
            "map" to "Mapa",
            "merge_group" to "Spojit skupinu",
            "pickup_all" to "Sebrat vše ze země",
            "manual" to "Návod",
            "up" to "Krok vpřed",
            "down" to "Krok vzad",
            "turn_left" to "Otočit vlevo",
            "turn_right" to "Otočit vpravo",
            "right" to "Úkrok vlevo",
            "left" to "Úkrok vpravo",
            "split1" to "Oddělit postavu 1",
            "split2" to "Oddělit postavu 2",
            "split3" to "Oddělit postavu 3",
            "split4" to "Oddělit postavu 4",
            "split5" to "Oddělit postavu 5",
            "split6" to "Oddělit postavu 6",
            "F1" to "F1 Nastavení",
            "F2" to "F2 Uložit hru",
            "F3" to "F3 Nahrát hru",
            "F4" to "F4 Odpočinek",
            "F5" to "F5 Automatické uložení",
            "F6" to "F6 Kniha",
            "F7" to "F7 Kouzla",
            "F8" to "F8 Útok (boj)",
            "F9" to "F9 Pohyb (boj)",
            "F10" to "F10 Výzbroj a inventář (boj)",
            "F11" to "F11 Útěk (boj)",
            "F12" to "F12 Žádná akce (boj)",
        )

        // Set of internal ids only, used for quick lookup in valid.
        val ACTION_NAMES = ACTIONS.map { it.first }.toSet()

        // Null, and any id not in ACTIONS such as "F13", give false.
        fun valid(action: String?) = action != null && action in ACTION_NAMES

        // Both layers list 23 entries in index order. RB (10) holds mod_key in both layers, and
        // the triggers keep right and left in both. The id "right" carries the strafe-left label,
        // so D-pad ← (13) and LT (21) map to it.
        fun defaults() = ControllerMapping(
            // normal
            listOf(
                "lclick", "rclick", "enter", "space",          // A B X Y
                "F1", "F1", "escape", "disabled",              // Back Guide Start L3
                "ctrl+lclick", "backspace", "mod_key", "map",  // R3 LB RB D-pad ↑
                "merge_group", "right", "left",                // D-pad ↓←→
                "disabled", "disabled", "disabled", "disabled", "disabled", // Misc, pádla
                "disabled", "right", "left",                   // Touchpad LT RT
            ),
            // withMod
            listOf(
                "F10", "F9", "F7", "F8",
                "F2", "escape", "F3", "disabled",
                "disabled", "F4", "mod_key", "F11",
                "F6", "backspace", "F12",
                "disabled", "disabled", "disabled", "disabled", "disabled",
                "disabled", "right", "left",
            ),
        )

    }
}
