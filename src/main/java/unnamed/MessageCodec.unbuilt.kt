// The roles of MessageCodec (an R8-merged class) left out of the build, kept verbatim as the first
// commit has them: a bridge factory (Bridge, StandardBridge, BridgeConfig), a time mapper and a
// background step (ContextTask kind 4) whose types and bodies are found nowhere in this version;
// nothing in the program calls them. See the README.
package unnamed

private abstract class MessageCodecLibraryRoles {
    override fun createDefaultBridge(): Bridge = StandardBridge(BridgeConfig.DEFAULT, null)

    override fun createBridge(config: BridgeConfig, options: BridgeOptions?): Bridge = StandardBridge(config, options)

    override fun identity(l: Long): Long = l

    suspend fun awaitResult(context: Context): Result<Any?> {
        return withContext(AppDispatchers.background, ContextTask(context, null, 4))
    }
}
