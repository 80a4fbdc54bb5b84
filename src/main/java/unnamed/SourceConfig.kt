package unnamed

/**
 * One Venera comic source: its key, name, script file name and version, whether it is enabled,
 * the script text and the file it is stored in, the index URL it came from and the version the
 * script declares.
 */
data class SourceConfig(
    @JvmField val key: String,
    @JvmField val name: String,
    @JvmField val fileName: String,
    @JvmField val version: String,
    @JvmField val enabled: Boolean,
    @JvmField val script: String = "",
    @JvmField val scriptFile: String = "",
    @JvmField val baseUrl: String = "",
    @JvmField val scriptVersion: String = "",
)
