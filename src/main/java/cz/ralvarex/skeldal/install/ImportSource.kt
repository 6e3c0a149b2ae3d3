package cz.ralvarex.skeldal.install

import java.io.IOException
import java.io.InputStream

/**
 * A readable source of game files.
 * Paths are relative to the source root and '/' separated.
 */
interface ImportSource {
    /**
     * Entry paths here use the same root-relative '/' form that copy takes in its path set.
     */
    @Throws(ImportException::class)
    fun list(): List<SourceEntry>

    /** Hands the stream of each requested file to [sink]. */
    @Throws(IOException::class)
    fun copy(paths: Set<String>, sink: (path: String, input: InputStream) -> Unit)
}
