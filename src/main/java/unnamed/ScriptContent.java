package unnamed;

/** A source script's text and the fingerprint SourceRegistry.loadScriptContent computes for it. */
public final class ScriptContent {
    public final String script;
    public final String sourceId;

    public ScriptContent(String script, String sourceId) {
        this.script = script;
        this.sourceId = sourceId;
    }
}
