package cz.ralvarex.skeldal.settings

import android.content.Context

/**
 * Ukládá [GameSettings] do SharedPreferences aplikace, každou hodnotu pod jejím vlastním typem.
 */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun load(): GameSettings = GameSettings.fromMap(prefs.all)

    /**
     * Replaces everything stored. commit(), not apply(): the game process that starts right after
     * reads the file.
     */
    fun save(settings: GameSettings) {
        val e = prefs.edit().clear()
        for ((key, value) in settings.toMap()) {
            when (value) {
                is Boolean -> e.putBoolean(key, value)
                is Int -> e.putInt(key, value)
                is Float -> e.putFloat(key, value)
                is String -> e.putString(key, value)
                // null values are not stored; fromMap keeps the default
            }
        }
        e.commit()
    }
}
