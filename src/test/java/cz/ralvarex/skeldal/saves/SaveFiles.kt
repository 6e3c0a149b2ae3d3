package cz.ralvarex.skeldal.saves

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** A minimal save file: the 32-byte Kam name header, then [body] bytes of game state. */
internal fun writeSave(dir: File, file: String, name: String, mtime: Long = 1_600_000_000_000L, body: Int = 100) =
    File(dir.apply { mkdirs() }, file).apply {
        writeBytes(SaveInfo.encode(name) + ByteArray(body) { (it % 251).toByte() })
        setLastModified(mtime)
    }

/** A ZIP of [entries] in order; null content makes a directory entry. */
internal fun zipOf(vararg entries: Pair<String, ByteArray?>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { z -> for ((n, c) in entries) { z.putNextEntry(ZipEntry(n)); c?.let(z::write); z.closeEntry() } }
}.toByteArray()

/** Entry names of a ZIP file, in order. */
internal fun zipNames(file: File) = ZipFile(file).use { z -> z.entries().toList().map { it.name } }
