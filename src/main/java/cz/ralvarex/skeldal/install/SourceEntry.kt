package cz.ralvarex.skeldal.install

/**
 * A single selectable file inside an import source.
 *
 * [path] is the relative path with forward slashes.
 */
data class SourceEntry(
    val path: String,
    val size: Long,
) {
    /** Base filename (last path segment). */
    val name: String get() = path.substringAfterLast('/')
}
