package unnamed

import android.content.Context
import java.io.File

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
}
