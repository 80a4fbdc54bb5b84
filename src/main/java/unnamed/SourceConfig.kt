package unnamed

/**
 * One Venera comic source: its key, name, script file name and version, whether it is enabled,
 * the script text and the file it is stored in, the index URL it came from and the version the
 * script declares.
 */
data class SourceConfig(
    val key: String,
    val name: String,
    val fileName: String,
    val version: String,
    val enabled: Boolean,
    val script: String = "",
    val scriptFile: String = "",
    val baseUrl: String = "",
    val scriptVersion: String = "",
)
