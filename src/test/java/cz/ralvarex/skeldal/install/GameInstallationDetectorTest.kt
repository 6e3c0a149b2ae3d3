package cz.ralvarex.skeldal.install

import cz.ralvarex.skeldal.install.GameInstallationDetector.SourceType
import cz.ralvarex.skeldal.install.GameInstallationDetector.Status
import cz.ralvarex.skeldal.install.GameInstallationDetector.detect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GameInstallationDetectorTest {
    private fun entries(vararg paths: String) = paths.map { SourceEntry(it, 10) }

    @Test
    fun gameFolderIsTheTopMostDdlAndBinariesAreSkipped() {
        val r = detect(entries(
            "Game/Old/SKELDAL.DDL", "Game/skeldal.ddl", "Game/maps/lespred.map", "Game/GAME.EXE",
            "Game/skeldal.ini", "Game/temp/x.sav", "Game/maps/temp/y.dat", "Game/v1.dll/readme",
            "Game/music/a.MUS", "Game/music/b.txt", "Game/Video/INTRO.mgf", "Other/z.dat",
        ))
        assertEquals("Game/", r.rootPrefix)
        assertEquals(Status.VALID, r.status)
        assertEquals(listOf("GAME.EXE", "skeldal.ini", "temp/x.sav"), r.skipped)
        assertEquals(
            listOf("Old/SKELDAL.DDL", "skeldal.ddl", "maps/lespred.map", "maps/temp/y.dat",
                "v1.dll/readme", "music/a.MUS", "music/b.txt", "Video/INTRO.mgf"),
            r.files.map { it.path },
        )
        assertEquals(80L, r.totalBytes)
        assertEquals(1, r.musicTracks)
        assertTrue(r.hasIntroVideo)
    }

    @Test
    fun missingDdlIsInvalidAndMissingDefaultMapIncomplete() {
        val none = detect(entries("maps/LESPRED.MAP"))
        assertEquals(Status.INVALID, none.status)
        assertEquals(listOf(GameInstallationDetector.DDL), none.missingRequired)
        val noMap = detect(entries("SKELDAL.DDL", "maps/OTHER.MAP"))
        assertEquals(Status.INCOMPLETE, noMap.status)
        assertEquals(listOf(GameInstallationDetector.DEFAULT_MAP), noMap.missingExpected)
    }

    @Test
    fun sourceTypeComesFromFilesInTheGameFolderOnly() {
        fun type(vararg more: String) = detect(entries("G/SKELDAL.DDL", *more.map { "G/$it" }.toTypedArray())).sourceType
        assertEquals(SourceType.STEAM, type("SDL2.dll", "steam_api64.dll", "game.exe"))
        assertEquals(SourceType.STEAM, type("steam_appid.txt"))
        assertEquals(SourceType.GOG, type("Galaxy.dll", "SDL2.dll"))
        assertEquals(SourceType.PC_SDL, type("sdl2.DLL", "game.exe"))
        assertEquals(SourceType.ORIGINAL, type("SKELDAL.EXE"))
        assertEquals(SourceType.PC_NEW, type("lang/cz/texts.csv"))
        assertEquals(SourceType.UNKNOWN, type("lang/cz/sub/texts.csv", "bin/steam_api.dll"))
        assertEquals(SourceType.UNKNOWN, detect(entries("G/SKELDAL.DDL", "steam_api.dll")).sourceType)
    }

    @Test
    fun languagesAreFoldersUnderLangHoldingAcceptedFiles() {
        val r = detect(entries(
            "SKELDAL.DDL", "lang/en/a.csv", "LANG/cz/b.csv", "lang/cz/c.csv", "lang/readme.txt",
            "lang/de/tool.exe",
        ))
        assertEquals(listOf("cz", "en"), r.languages)
    }
}
