/*
 * Presents a folder as an import source: it lists each regular file by slash-separated
 * root-relative path and size, and streams requested paths to a sink.
 */
package cz.ralvarex.skeldal.install

import java.io.File
import java.io.InputStream

/** Import ze složky. */
class DirectorySource(private val root: File) : ImportSource {

    override fun list(): List<SourceEntry> =
        root.walkTopDown()
            .filter { it.isFile }
            .map { SourceEntry(it.relativeTo(root).invariantSeparatorsPath, it.length()) }
            .toList()

    override fun copy(paths: Set<String>, sink: (String, InputStream) -> Unit) {
        // Each stream is closed after the sink returns, even if the sink throws.
        for (p in paths) File(root, p).inputStream().use { sink(p, it) }
    }
}
