package unnamed

import android.content.Context
import android.system.Os
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** The Venera source scripts kept by the app, and the app's trash folder. */
object SourceManager {

    /**
     * Returns the source with its current script: the installed script file in the sources
     * directory when it has one, else the script it carries, else the bundled default
     * `venera_defaults/<fileName>`.
     */
    fun refreshSourceScript(context: Context, source: SourceConfig): SourceConfig {
        val script = when {
            source.scriptFile.isNotEmpty() ->
                SourceIndexStore.indexChild(SourceIndexStore.sourcesDir(context), source.scriptFile).readText()
            source.script.isNotBlank() -> source.script
            else -> context.assets.open("venera_defaults/${source.fileName}").bufferedReader().use { it.readText() }
        }
        return source.copy(script = script)
    }

    /** Moves a file or folder into `h2read/.Trash` under the files directory, under a timestamped name. */
    fun moveToTrash(context: Context, file: File) {
        val trashDir = File(context.filesDir, "h2read/.Trash")
        trashDir.mkdirs()
        if (!file.renameTo(File(trashDir, "${file.name}_${System.currentTimeMillis()}"))) {
            throw IllegalArgumentException("移至回收站失败")
        }
    }

    /** The installed Venera sources, in index order. */
    fun installedItems(context: Context): ArrayList<SourceConfig> =
        readItems(SourceIndexStore.readIndex(context).getJSONArray("items"))

    /** The sources of the last imported index.json, waiting to be chosen for installation. */
    fun stagedItems(context: Context): ArrayList<SourceConfig> =
        readItems(SourceIndexStore.readIndex(context).getJSONArray("staged_items"))

    private fun readItems(array: JSONArray): ArrayList<SourceConfig> {
        val items = ArrayList<SourceConfig>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            items += SourceConfig(
                item.getString("key"), item.getString("name"), item.getString("fileName"), item.getString("version"),
                item.optBoolean("enabled", true), "", item.optString("scriptFile"), item.optString("indexUrl"),
                item.optString("scriptVersion"),
            )
        }
        return items
    }

    /** The index form of sources (the script text lives in its own file, named by scriptFile). */
    @JvmStatic
    fun toJsonArray(items: List<*>): JSONArray {
        val array = JSONArray()
        for (item in items) {
            val source = item as SourceConfig
            val json = JSONObject().put("key", source.key).put("name", source.name).put("fileName", source.fileName)
                .put("version", source.version).put("enabled", source.enabled).put("scriptVersion", source.scriptVersion)
                .put("scriptFile", source.scriptFile)
            if (source.baseUrl.isNotEmpty()) json.put("indexUrl", source.baseUrl)
            array.put(json)
        }
        return array
    }

    /**
     * Writes a script as `<key>_<sha256>.js` in the sources directory (to a temporary file, then
     * renamed) and returns that file name.
     */
    @JvmStatic
    fun saveScript(context: Context, key: String, script: String): String {
        val bytes = script.toByteArray()
        val name = key + "_" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } + ".js"
        val dir = SourceIndexStore.sourcesDir(context)
        val temp = SourceIndexStore.indexChild(dir, ".$name.tmp")
        temp.writeBytes(bytes)
        Os.rename(temp.absolutePath, SourceIndexStore.indexChild(dir, name).absolutePath)
        return name
    }

    /** Stores a new script for an installed source and puts the given config in its place. */
    fun replaceSource(context: Context, source: SourceConfig, script: String) {
        synchronized(this) {
            val path = saveScript(context, source.key, script)
            val items = installedItems(context).map { if (it.key == source.key) source.copy(scriptFile = path) else it }
            val index = SourceIndexStore.readIndex(context)
            index.put("items", toJsonArray(items))
            SourceIndexStore.writeIndex(context, index)
        }
    }

    /** Takes the required "jm" source off the deleted list, so the bundled one is used again. */
    fun restoreRequired(context: Context) {
        val index = SourceIndexStore.readIndex(context)
        val deleted = index.getJSONArray("deleted_builtin_keys")
        index.put("deleted_builtin_keys", JSONArray((0 until deleted.length()).map { deleted.getString(it) }.filter { it != "jm" }))
        SourceIndexStore.writeIndex(context, index)
    }

    /** Whether a MyACG source (by its "myacg:"/"myacgm:" key) is switched on; sources start on. */
    @JvmStatic
    fun isSourceEnabled(context: Context, key: String): Boolean =
        context.getSharedPreferences("myacg_sources", Context.MODE_PRIVATE).getBoolean(key, true)
}
