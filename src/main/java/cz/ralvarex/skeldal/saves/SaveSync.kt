package cz.ralvarex.skeldal.saves

import cz.ralvarex.skeldal.install.ImportException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Two-way synchronisation of save games through a portable ZIP.
 *
 * Only the *save files* are synchronised. The archive also carries a manifest
 * (`skeldal-sync.txt`) remembering, per file, its modification time, size and
 * the device that last uploaded it, plus a small table of devices and their
 * last synchronisation.
 *
 * The state of the *last successful* synchronisation is kept on this device in
 * [knownFile]. Without it deleting a file would look exactly like a save that
 * had never existed.
 */
class SaveSync(
    private val savesDir: File,
    private val workDir: File,
    private val deviceId: String,
    private val deviceName: String,
    /** Last known state of this source; lets you tell whether a file has been deleted. */
    private val knownFile: File? = null,
) {
    data class Entry(
        val name: String,
        val mtime: Long,
        val size: Long,
        /** Device that last uploaded it; empty when the archive does not say. */
        val device: String,
    )

    data class Device(
        val id: String,
        val name: String,
        /** When this device last synchronised, in ms since the Unix epoch. */
        val lastSync: Long,
        val saves: Int,
    )

    /** Contents of the sync archive as read by [readRemote]. */
    class Remote(
        val entries: Map<String, Entry>,
        val devices: List<Device>,
        /** Temporary directory with the extracted copies. */
        val dir: File?,
    ) {
        /**
         * Counts only save entries; an archive holding just device rows is still empty.
         */
        val isEmpty: Boolean get() = entries.isEmpty()
        /** Newest modification time seen in the archive, for the UI. */
        fun newest(): Long = entries.values.maxOfOrNull { it.mtime } ?: 0L
    }

    /**
     * What synchronisation will do. Computed before anything is changed.
     */
    data class Plan(
        val download: List<Entry>,
        val upload: List<Entry>,
        val unchanged: Int,
        val deleteRemote: List<String> = emptyList(),
        val deleteLocal: List<String> = emptyList(),
    ) {
        val hasChanges get() = download.isNotEmpty() || upload.isNotEmpty() ||
            deleteRemote.isNotEmpty() || deleteLocal.isNotEmpty()
        /**
         * Local deletions count as downloads.
         */
        val downloadCount get() = download.size + deleteLocal.size
        /**
         * Remote deletions count as uploads.
         */
        val uploadCount get() = upload.size + deleteRemote.size
        /**
         * The same plan without its local changes: nothing is downloaded or
         * deleted on this device.
         */
        fun uploadOnly() = copy(download = emptyList(), deleteLocal = emptyList())
    }

    /**
     * total is the number of saves in the archive as written.
     */
    data class Result(val downloaded: Int, val uploaded: Int, val unchanged: Int, val total: Int)

    /** The save files on this device, as entries. */
    fun localEntries(): Map<String, Entry> =
        SaveGameManager.saveFiles(savesDir)
            .associate { it.name to Entry(it.name, it.lastModified(), it.length(), deviceId) }

    /**
     * Reads the save games from the archive into a temporary directory.
     *
     * Front-loads the validity check. If the downloaded file is not a ZIP
     * archive, it is reported at the beginning and nothing is corrupted.
     */
    fun readRemote(open: () -> InputStream?): Remote {
        // nanoTime gives each call its own directory, so two reads never share extracted copies.
        val dir = File(workDir, "sync_remote_${System.nanoTime()}")
        dir.mkdirs()
        var manifestText: String? = null
        // Fallback for files without a matching manifest entry: the time stored in the archive.
        val zipTimes = HashMap<String, Long>()
        var total = 0L
        try {
            open()?.use { stream ->
                // ZipInputStream reads bytes that are not a ZIP as an empty archive, so the start is
                // checked first: a local file header or an empty archive's end, or no bytes at all.
                val input = stream.buffered().apply { mark(4) }
                val head = List(4) { input.read() }
                input.reset()
                if (head[0] >= 0 && head != listOf(0x50, 0x4b, 3, 4) && head != listOf(0x50, 0x4b, 5, 6)) {
                    throw ZipException("Not a ZIP archive")
                }
                ZipInputStream(input).use { zip ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        if (entry.isDirectory) continue
                        val name = entry.name.substringAfterLast('/').substringAfterLast('\\')
                        if (name == MANIFEST) {
                            // A manifest in any folder of the archive is accepted; if there are
                            // several, the last one read wins.
                            manifestText = zip.readBytes().toString(Charsets.UTF_8)
                            continue
                        }
                        // The name was already cut after the last '/' or '\\', so every extracted
                        // file lands directly in dir. Paths containing ".." and names that are not
                        // saves are skipped unread.
                        if (entry.name.contains("..") || !SaveGameManager.isSaveName(name)) continue
                        val file = File(dir, name)
                        file.outputStream().use { out ->
                            while (true) {
                                val n = zip.read(buffer)
                                if (n < 0) break
                                total += n
                                // The limit counts decompressed bytes across all files together,
                                // not per entry.
                                if (total > MAX_TOTAL) throw ImportException("Synchronizační soubor je příliš velký.")
                                out.write(buffer, 0, n)
                            }
                        }
                        val zipTime = entry.time
                        // ZipEntry.time is -1 when the archive stores no time, and such entries
                        // get no fallback.
                        if (zipTime > 0) zipTimes[name] = zipTime
                    }
                }
            // A stream the provider cannot give is not an empty archive: that would read as
            // every known save deleted there.
            } ?: throw ImportException("Synchronizační soubor nelze otevřít.")
        } catch (e: ImportException) {
            // Lets the size and open errors pass through as they are, ahead of the ZipException
            // handler that would rewrap them. Each failure removes the copies extracted so far.
            dir.deleteRecursively()
            throw e
        } catch (e: ZipException) {
            dir.deleteRecursively()
            throw ImportException("Synchronizační soubor není platný ZIP archiv nebo je poškozený.", e)
        } catch (e: Exception) {
            dir.deleteRecursively()
            throw e
        }
        // The manifest supplies the original mtime, but only for files whose
        // size still matches what it describes.
        val (manifest, devices) = parseManifest(manifestText)
        // Built from what was actually extracted, so manifest rows without a file in the archive
        // are dropped.
        val entries = SaveGameManager.saveFiles(dir).associate { file ->
            val known = manifest[file.name]
            // A manifest row is trusted only when its size matches the extracted file. Otherwise
            // the ZIP entry time is used, then the file's own mtime, and the device is left empty.
            val entry = if (known != null && known.size == file.length()) known
            else Entry(file.name, zipTimes[file.name]?.takeIf { it > 0 } ?: file.lastModified(), file.length(), "")
            file.name to entry
        }
        return Remote(entries, devices, dir)
    }

    /**
     * Builds a sync plan. Files are matched by name.
     *
     * [known] is the state at the last synchronisation: when a file is missing on one
     * side, it tells whether it was deleted there or is new on the other side.
     */
    fun plan(
        remote: Remote,
        local: Map<String, Entry> = localEntries(),
        known: Map<String, Entry> = loadKnown(),
    ): Plan {
        val download = mutableListOf<Entry>()
        val upload = mutableListOf<Entry>()
        val deleteRemote = mutableListOf<String>()
        val deleteLocal = mutableListOf<String>()
        var unchanged = 0
        // Each name comes from at least one of the two maps, so when r is null, l is not, and the
        // l!! below cannot fail.
        for (name in (remote.entries.keys + local.keys).sorted()) {
            val r = remote.entries[name]
            val l = local[name]
            val k = known[name]
            if (r == null) {
                // Only here: if it is still the version last synchronised, it was deleted
                // from the archive; otherwise it is new here.
                if (k != null && sameVersion(l!!, k)) deleteLocal.add(name) else upload.add(l!!)
                continue
            }
            if (l == null) {
                // Only in the archive: if the archive still has the version last
                // synchronised, it was deleted here; otherwise it is new there.
                if (k != null && sameVersion(r, k)) deleteRemote.add(name) else download.add(r)
                continue
            }
            when {
                // Equal within TIME_TOLERANCE with the same size counts as unchanged. When sizes
                // differ but the mtimes are equal, the else branch uploads the local copy: mtime
                // 5000 on both sides with sizes 10 and 12 uploads.
                sameVersion(l, r) -> unchanged++
                r.mtime > l.mtime -> download.add(r)
                else -> upload.add(l)
            }
        }
        return Plan(download, upload, unchanged, deleteRemote, deleteLocal)
    }

    /**
     * The state of this source at the last successful synchronisation, from [knownFile].
     * Empty when there is no knownFile, so nothing is treated as deleted.
     */
    fun loadKnown(): Map<String, Entry> {
        val f = knownFile ?: return emptyMap()
        if (!f.isFile) return emptyMap()
        // An unreadable file behaves like no file: nothing is treated as deleted, so a file
        // missing on one side is copied across again.
        return try { parseManifest(f.readText()).first } catch (_: Exception) { emptyMap() }
    }

    /** Writes down on what both sides agree now — the basis of the next synchronisation. */
    private fun saveKnown(remoteEntries: Map<String, Entry>) {
        val f = knownFile ?: return
        // Re-read after downloads and deletions, so only files that really ended up on disk count
        // as agreed.
        val local = localEntries()
        // Only what is physically present here and matches is known. Anything else must
        // not get into “known”, otherwise it would be deleted from the archive.
        val synced = remoteEntries.values.filter { local[it.name]?.let { l -> sameVersion(l, it) } == true }
        // If the write fails, the previous known state stays in place and nothing is reported.
        try { f.writeText(writeManifest(synced, emptyList())) } catch (_: Exception) {}
    }

    /**
     * Forgets the synchronisation state.
     *
     * @param names the files to forget; the other files keep their state.
     *   Null clears everything.
     */
    fun forgetKnown(names: Collection<String>? = null) {
        val f = knownFile ?: return
        if (names == null) {
            f.delete()
            return
        }
        val kept = loadKnown() - names.toSet()
        try { f.writeText(writeManifest(kept.values, emptyList())) } catch (_: Exception) {}
    }

    /**
     * Deletes the game files that sync decided were deleted on the remote.
     */
    private fun deleteLocalSaves(names: List<String>) {
        for (name in names) File(savesDir, name).delete()
    }

    /**
     * Applies only the download part of the plan, including local deletions;
     * nothing is uploaded.
     */
    fun downloadOnly(remote: Remote, plan: Plan): Int {
        // Requires the directory filled by readRemote.
        val dir = remote.dir ?: error("remote not extracted")
        savesDir.mkdirs()
        for (entry in plan.download) {
            val target = File(savesDir, entry.name)
            File(dir, entry.name).copyTo(target, overwrite = true)
            target.setLastModified(entry.mtime)
        }
        deleteLocalSaves(plan.deleteLocal)
        // The extracted copies are gone after this, so the same Remote cannot be applied again.
        dir.deleteRecursively()
        saveKnown(remote.entries)
        return plan.download.size
    }

    /**
     * Applies sync: downloads to disk, writes the new archive to [out] and finally
     * updates the known state. [out] is requested only after the downloads.
     *
     * @param now time of this synchronisation.
     */
    fun apply(
        remote: Remote,
        plan: Plan,
        out: () -> OutputStream,
        now: Long = System.currentTimeMillis(),
    ): Result {
        // Requires the directory filled by readRemote.
        val dir = remote.dir ?: error("remote not extracted")
        savesDir.mkdirs()
        for (entry in plan.download) {
            val source = File(dir, entry.name)
            val target = File(savesDir, entry.name)
            source.copyTo(target, overwrite = true)
            // Keep the archive's mtime so that the next comparison sees the same version.
            target.setLastModified(entry.mtime)
        }
        deleteLocalSaves(plan.deleteLocal)
        // The remote manifest: everything it had on it, minus what we deleted there,
        // plus what we uploaded. Downloads stay as they were entered.
        val final = LinkedHashMap(remote.entries)
        for (name in plan.deleteRemote) final.remove(name)
        // An uploaded entry replaces the archive's row and carries this device's id.
        for (entry in plan.upload) final[entry.name] = entry
        val localNow = localEntries()
        // This device's old row is replaced. Its save count is taken after downloads and local
        // deletions.
        val devicesOut = remote.devices.filter { it.id != deviceId } +
            Device(deviceId, deviceName, now, localNow.size)
        // The archive is written in full, manifest first and then each save, sorted by name.
        out().use { os ->
            ZipOutputStream(os.buffered()).use { zip ->
                zip.putNextEntry(ZipEntry(MANIFEST))
                zip.write(writeManifest(final.values, devicesOut).toByteArray(Charsets.UTF_8))
                zip.closeEntry()
                for (entry in final.values.sortedBy { it.name }) {
                    // Uploaded files are read from the saves directory; everything else is copied
                    // from the extracted archive.
                    val source = if (plan.upload.any { it.name == entry.name }) File(savesDir, entry.name)
                    else File(dir, entry.name)
                    // The entry time is the fallback readRemote uses when the manifest does not
                    // describe the file.
                    zip.putNextEntry(ZipEntry(entry.name).apply { time = entry.mtime })
                    source.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
        // The extracted copies are gone after this, so the same Remote cannot be applied again.
        dir.deleteRecursively()
        // What the archive now holds is the new synchronisation state.
        saveKnown(final)
        return Result(plan.download.size, plan.upload.size, plan.unchanged, final.size)
    }

    companion object {
        const val MANIFEST = "skeldal-sync.txt"
        private const val HEADER = "skeldal-sync 1"
        /**
         * 512 shl 20 = 536,870,912 bytes, that is 512 MiB.
         */
        private const val MAX_TOTAL = 512L shl 20
        /** Two files with mtime within this time are considered the same one. */
        private const val TIME_TOLERANCE = 2_000L

        /** Same content: same size and (nearly) the same mtime. */
        fun sameVersion(a: Entry, b: Entry): Boolean =
            a.size == b.size && kotlin.math.abs(a.mtime - b.mtime) <= TIME_TOLERANCE

        /**
         * Tabs and line breaks would split a field or a row, so they become spaces.
         */
        private fun clean(s: String) = s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

        /** Manifest written in a simple tab-separated format. */
        fun writeManifest(entries: Collection<Entry>, devices: List<Device>): String = buildString {
            append(HEADER).append('\n')
            for (d in devices) {
                append("device").append('\t').append(clean(d.id)).append('\t').append(d.lastSync).append('\t')
                    .append(d.saves).append('\t').append(clean(d.name)).append('\n')
            }
            for (e in entries.sortedBy { it.name }) {
                append("file").append('\t').append(clean(e.name)).append('\t').append(e.mtime).append('\t')
                    .append(e.size).append('\t').append(clean(e.device)).append('\n')
            }
        }

        fun parseManifest(text: String?): Pair<Map<String, Entry>, List<Device>> {
            val entries = HashMap<String, Entry>()
            val devices = ArrayList<Device>()
            // Without the header nothing is parsed, and every remote file falls back to its ZIP
            // time.
            if (text == null || !text.startsWith(HEADER)) return entries to devices
            for (line in text.lineSequence()) {
                val parts = line.split('\t')
                when {
                    // Fields beyond the fifth are ignored. Rows with a bad number are skipped, and
                    // a later row for the same name replaces an earlier one.
                    parts.size >= 5 && parts[0] == "file" -> {
                        val mtime = parts[2].toLongOrNull() ?: continue
                        val size = parts[3].toLongOrNull() ?: continue
                        entries[parts[1]] = Entry(parts[1], mtime, size, parts[4])
                    }
                    parts.size >= 5 && parts[0] == "device" -> {
                        val lastSync = parts[2].toLongOrNull() ?: continue
                        val saves = parts[3].toIntOrNull() ?: continue
                        devices.add(Device(parts[1], parts[4], lastSync, saves))
                    }
                }
            }
            return entries to devices
        }
    }
}
