package cz.ralvarex.skeldal.install

/**
 * Platform-independent safety rules for entry paths and filenames:
 * rejects traversal, NULs and absolute/Windows-drive forms.
 */
object PathRules {

    /**
     * Normalize a raw archive entry name. Returns the cleaned relative path
     * (forward slashes, original case) or `null` if the path must be rejected.
     */
    fun normalize(raw: String): String? {
        if (raw.isEmpty() || raw.contains('\u0000')) return null
        // Backslashes are converted first so Windows-style paths get the same checks; "a\..\b" is
        // rejected.
        val s = raw.replace('\\', '/')
        if (s.startsWith("/")) return null
        // Covers both "C:/x" and "C:x".
        if (s.length >= 2 && s[1] == ':') return null // drive-letter absolute path
        // Empty and "." segments are dropped, so "a//./b/" becomes "a/b".
        val parts = s.split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.isEmpty()) return null
        for (p in parts) if (p == "..") return null
        return parts.joinToString("/")
    }

    /** Safe for use as a single filename (no traversal, no separators, no NUL). */
    fun isSafeName(name: String): Boolean =
        name.isNotEmpty() &&
            name != "." && name != ".." &&
            !name.contains('/') && !name.contains('\\') && !name.contains('\u0000')
}
