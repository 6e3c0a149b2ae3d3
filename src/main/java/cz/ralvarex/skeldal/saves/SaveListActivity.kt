/*
 * Shows the saved game positions from the app's saves folder, grouped by campaign, with the newest
 * campaign first and each campaign's header followed by its saves from newest to oldest. Tapping a
 * save opens a rename, export or delete menu, and tapping a header offers export or delete for the
 * whole group. Every change ends in reload(), which rebuilds the list from disk. Export has two
 * steps: export() stores the files in pendingExport and opens a document picker, then
 * onActivityResult writes the zip on a background thread and posts the result through the
 * main-thread handler.
 */
package cz.ralvarex.skeldal.saves

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import cz.ralvarex.skeldal.R
import cz.ralvarex.skeldal.install.ImportException
import java.io.File
import java.util.Date

/**
 * Průzkumník uložených pozic.
 *
 * Pozice jsou seskupené podle kampaní; každou jde přejmenovat, exportovat
 * nebo smazat, a celou kampaň jde exportovat nebo smazat najednou.
 */
class SaveListActivity : Activity() {

    /**
     * Set in onCreate before reload(), and used for backups and zip export.
     */
    private lateinit var manager: SaveGameManager
    private lateinit var list: LinearLayout
    /**
     * Lets the export thread show its result dialog on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    /** Soubory čekající na export, než se vrátí výsledek výběru cílového souboru. Drží se i v
     *  uloženém stavu, protože aktivita může být mezitím znovu vytvořena. */
    private var pendingExport: List<File> = emptyList()

    /**
     * Converts dp to pixels, so 20 dp of padding becomes 40 px at density 2.0.
     */
    private val density get() = resources.displayMetrics.density

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else, so an export result that arrives after the activity was
        // recreated still has its file list.
        pendingExport = savedInstanceState?.getStringArrayList(KEY_PENDING_EXPORT)?.map(::File) ?: emptyList()
        manager = SavesActivity.manager(this)
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * density).toInt(), (20 * density).toInt(),
                (20 * density).toInt(), (20 * density).toInt())
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#FF1B1410"))
            addView(list)
        })
        reload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the paths are stored, and onCreate rebuilds File objects from them.
        outState.putStringArrayList(KEY_PENDING_EXPORT, ArrayList(pendingExport.map { it.path }))
    }

    private val savesDir get() = File(filesDir, "saves")

    private fun text(s: String, size: Float, color: String, bold: Boolean = false) =
        TextView(this).apply {
            text = s
            textSize = size
            setTextColor(Color.parseColor(color))
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    private fun fmt(millis: Long): String =
        java.text.DateFormat.getDateTimeInstance(
            java.text.DateFormat.SHORT, java.text.DateFormat.SHORT
        ).format(Date(millis))

    private fun fmtDate(millis: Long): String =
        java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(Date(millis))

    /**
     * Clears and rebuilds the whole list, so every rename or delete becomes visible by calling
     * this again.
     */
    private fun reload() {
        list.removeAllViews()
        list.addView(text(getString(R.string.savelist_title), 22f, "#FFE8D9A8", bold = true))

        // Every file returned by saveFiles is parsed into a SaveInfo, and the list of saves comes
        // only from these results.
        val saves = SaveGameManager.saveFiles(savesDir).map { SaveInfo.read(it) }
        if (saves.isEmpty()) {
            list.addView(text(getString(R.string.saves_none), 16f, "#FFBFB59A"))
            return
        }
        list.addView(text(getString(R.string.savelist_hint), 13f, "#FFBFB59A"))

        // Groups are ordered by their newest save, so a group with saves at 100 and 300 comes
        // before a group whose only save is at 200.
        saves.groupBy { it.campaign }
            .entries
            .sortedByDescending { (_, s) -> s.maxOf { x -> x.savedAt } }
            .forEach { (campaign, inGame) ->
                val title = getString(R.string.savelist_campaign,
                    if (campaign > 0) fmtDate(campaign * 1000) else "?",
                    inGame.size)
                list.addView(text(title, 16f, "#FFE8D9A8", bold = true).apply {
                    setPadding(0, (18 * density).toInt(), 0, (6 * density).toInt())
                    isFocusable = true
                    isClickable = true
                    setOnClickListener { campaignMenu(campaign, inGame) }
                    foreground = getDrawable(R.drawable.focus_frame)
                })
                inGame.sortedByDescending { it.savedAt }.forEach { save ->
                    list.addView(row(save))
                }
            }
    }

    private fun row(save: SaveInfo): TextView {
        // A blank name shows the placeholder string instead.
        val name = save.name.ifBlank { getString(R.string.savelist_noname) }
        val auto = if (save.autosave) "  " + getString(R.string.savelist_autosave) else ""
        val line1 = name + auto
        val line2 = getString(R.string.savelist_detail, fmt(save.savedAt))
        return TextView(this).apply {
            text = "$line1\n$line2"
            textSize = 15f
            setTextColor(resources.getColorStateList(
                R.color.launcher_button_text, theme))
            background = getDrawable(R.drawable.launcher_button)
            setPadding((12 * density).toInt(), (12 * density).toInt(),
                (12 * density).toInt(), (12 * density).toInt())
            gravity = Gravity.START
            isFocusable = true
            isClickable = true
            setOnClickListener { saveMenu(save) }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (6 * density).toInt() }
        }
    }

    // --- akce nad jednou pozicí ------------------------------------------------

    private fun saveMenu(save: SaveInfo) {
        val items = arrayOf(
            getString(R.string.savelist_rename),
            getString(R.string.savelist_export),
            getString(R.string.savelist_delete),
        )
        AlertDialog.Builder(this)
            .setTitle(save.name.ifBlank { getString(R.string.savelist_noname) })
            .setItems(items) { _, which ->
                when (which) {
                    // These indices follow the order of the items array above, so reordering the
                    // items means changing these branches too.
                    0 -> rename(save)
                    1 -> export(listOf(save.file), save.name)
                    2 -> confirmDelete(listOf(save.file),
                        getString(R.string.savelist_delete_one, save.name))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Akce nad celou kampaní: export nebo smazání všech jejích pozic. */
    private fun campaignMenu(campaign: Long, saves: List<SaveInfo>) {
        val items = arrayOf(
            getString(R.string.savelist_export_campaign),
            getString(R.string.savelist_delete_campaign),
        )
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.savelist_campaign,
                if (campaign > 0) fmtDate(campaign * 1000) else "?", saves.size))
            .setItems(items) { _, which ->
                val files = saves.map { it.file }
                when (which) {
                    // Every index other than 0 deletes, which in this menu is only index 1.
                    0 -> export(files, "kampan")
                    else -> confirmDelete(files,
                        getString(R.string.savelist_delete_many, files.size))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun rename(save: SaveInfo) {
        val input = EditText(this).apply {
            setText(save.name)
            setSelection(text.length)
            // Limits new names to 31 characters.
            filters = arrayOf(InputFilter.LengthFilter(31))
            setSingleLine()
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.savelist_rename)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                try { SaveInfo.rename(save.file, input.text.toString().trim()) }
                catch (_: Exception) { message(getString(R.string.saves_failed)) }
                reload()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmDelete(files: List<File>, what: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.saves_delete_title)
            .setMessage("$what\n\n${getString(R.string.savelist_delete_note)}")
            .setPositiveButton(R.string.saves_delete_do) { _, _ ->
                val deleted = delete(files)
                // The message reports how many files were actually deleted, which can be fewer
                // than were selected.
                reload()
                message(getString(R.string.saves_deleted, deleted))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun delete(files: List<File>): Int {
        // Před mazáním se udělá záloha.
        manager.backupNow(version())
        // Counts only the files whose delete() returned true.
        val removed = files.count { it.delete() }
        // Smazané soubory sync zapomene.
        SyncConfig(this).sync().forgetKnown(files.map { it.name })
        return removed
    }

    private fun export(files: List<File>, label: String) {
        pendingExport = files
        // Keeps letters, digits, spaces and hyphens, then turns spaces into hyphens, so "Moje
        // hra!" becomes "Moje-hra" and the suggested name is "skeldal-Moje-hra.zip"; an empty
        // result falls back to "pozice".
        val clean = label.filter { it.isLetterOrDigit() || it == ' ' || it == '-' }
            .trim().replace(' ', '-').ifEmpty { "pozice" }
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_TITLE, "skeldal-$clean.zip")
        startActivityForResult(intent, REQ_EXPORT)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any missing data, cancellation or other request code ends the handling here, and
        // pendingExport is left unchanged.
        data ?: return
        val uri = data.data ?: return
        if (resultCode != Activity.RESULT_OK || requestCode != REQ_EXPORT) return

        // Captures the list before the thread starts, so the thread works on this snapshot.
        val files = pendingExport
        Thread {
            val result = try {
                // Opens the target in "wt" mode, and a null stream becomes an ImportException
                // whose message is shown.
                contentResolver.openOutputStream(uri, "wt")?.use { out ->
                    manager.exportFiles(files, out, version())
                } ?: throw ImportException("Soubor nelze vytvořit.")
                getString(R.string.saves_exported, files.size)
            } catch (e: Exception) {
                (e as? ImportException)?.message ?: getString(R.string.saves_failed)
            }
            // Posts to the main thread because the dialog cannot be built on this worker thread.
            ui.post { message(result) }
        }.start()
    }

    private fun message(text: String) {
        AlertDialog.Builder(this).setMessage(text)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * Returns the app's versionName, or "?" when it is missing or the lookup throws.
     */
    private fun version(): String = try {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (_: Exception) { "?" }

    companion object {
        /**
         * Request code that ties the document picker result back to export().
         */
        private const val REQ_EXPORT = 1
        private const val KEY_PENDING_EXPORT = "pending_export"
    }
}
