package cz.ralvarex.skeldal.install

import cz.ralvarex.skeldal.install.GameInstallationDetector.SourceType
import cz.ralvarex.skeldal.install.GameInstallationDetector.Status
import cz.ralvarex.skeldal.install.InstallationRepository.Installation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class InstallationRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun meta(repoDir: File, text: String) =
        File(repoDir, "installations/default.properties").apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun missingOrBadValuesTakeDefaultsAndSaveReplaces() {
        val dir = tmp.root
        val repo = InstallationRepository(dir)
        assertNull(repo.load())
        meta(dir, "type=steam\nstatus=INCOMPLETE\nfileCount=12x\ntotalBytes=99\nlanguages=cz, en,,\n")
        assertEquals(
            Installation("default", SourceType.UNKNOWN, Status.INCOMPLETE, "", 0, 0, 99, 0, false, listOf("cz", "en"), emptyList()),
            repo.load(),
        )
        val inst = Installation("default", SourceType.GOG, Status.VALID, "Hra: ř=1", 5, 2, 7, 1, true, listOf("en"), listOf("maps/LESPRED.MAP"))
        repo.save(inst)
        assertEquals(inst, repo.load())
        assertFalse(File(dir, "installations/default.properties.tmp").exists())
    }

    @Test
    fun corruptFileLoadsAsNoInstallation() {
        meta(tmp.root, "id=default\nsourceName=\\u12zz\n")
        assertNull(InstallationRepository(tmp.root).load())
    }
}
