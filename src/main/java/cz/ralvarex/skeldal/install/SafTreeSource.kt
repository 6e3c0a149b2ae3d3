/*
 * Exposes the files of a Storage Access Framework document tree as import entries. list walks the
 * tree depth-first, builds slash-joined relative paths and records each file's DocumentFile in
 * byPath. copy then resolves the requested paths through that map and streams each file to the
 * sink. So copy depends on an earlier list call, and each list call rebuilds the map.
 */
package cz.ralvarex.skeldal.install

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Import source backed by a SAF document tree. Uses the `DocumentFile` API; files are read
 * through content-resolver streams.
 */
class SafTreeSource(
    private val context: Context,
    treeUri: Uri,
) : ImportSource {

    /**
     * Resolved once in the constructor, so a tree that cannot be opened fails when the source is
     * created.
     */
    private val root: DocumentFile =
        DocumentFile.fromTreeUri(context, treeUri)
            ?: throw ImportException("Vybranou složku nelze otevřít.")

    private val byPath = HashMap<String, DocumentFile>()

    @Throws(ImportException::class)
    override fun list(): List<SourceEntry> {
        byPath.clear()
        val out = ArrayList<SourceEntry>()
        walk(root, "", out)
        if (out.isEmpty()) throw ImportException("Ve vybrané složce nejsou žádné soubory.")
        return out
    }

    private fun walk(dir: DocumentFile, prefix: String, out: MutableList<SourceEntry>) {
        for (child in dir.listFiles()) {
            val name = child.name ?: continue
            // Children with null names or names that fail isSafeName are skipped together with any
            // subtree below them.
            if (!PathRules.isSafeName(name)) continue
            val rel = if (prefix.isEmpty()) name else "$prefix/$name"
            if (child.isDirectory) {
                walk(child, rel, out)
            } else if (child.isFile) {
                byPath[rel] = child
                out.add(SourceEntry(rel, child.length()))
            }
        }
    }

    @Throws(ImportException::class, FileNotFoundException::class)
    override fun copy(paths: Set<String>, sink: (String, InputStream) -> Unit) {
        for (p in paths) {
            val df = byPath[p] ?: throw ImportException("Soubor zmizel během importu: $p")
            val input: InputStream = context.contentResolver.openInputStream(df.uri)
                ?: throw ImportException("Soubor nelze přečíst: $p")
            // use closes each stream after the sink returns or throws.
            input.use { sink(p, it) }
        }
    }
}
