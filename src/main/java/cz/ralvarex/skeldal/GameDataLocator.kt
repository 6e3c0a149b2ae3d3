package cz.ralvarex.skeldal

import android.content.Context
import cz.ralvarex.skeldal.install.InstallationRepository

/** Kde leží data hry: repozitář instalace nad `filesDir` aplikace. */
object GameDataLocator {
    fun repository(context: Context): InstallationRepository = InstallationRepository(context.filesDir)
}
