/*
 * A deferred job whose kind picks one of two tasks. Kind 0 runs a FontSource, then opens the File
 * through the importer's opener and returns the stream. Any other kind builds a script call to
 * globalThis.__source.comic.loadInfo with the string as its argument, and returns what
 * SourceScriptEngine evaluates for the context and config.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

import com.welrarex.sevennovel.data.SourceScriptEngine;

import kotlin.jvm.functions.Function0;

public final class LoaderTask implements Function0 {
    public final int kind;
    public final Object first;
    public final Object third;
    public final Object second;

    public LoaderTask(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        // The constructor takes first, second and third in that order. For kind 0 these are the
        // source, importer and file; for other kinds they are the context, config and string.
        Object obj = this.first;
        Object obj2 = this.third;
        Object obj3 = this.second;
        switch (i) {
            case 0:
                FontSource source = (FontSource) obj;
                FileImporter importer = (FileImporter) obj3;
                File file = (File) obj2;
                // The source is checked again before the file is opened.
                source.invoke();
                return (InputStream) importer.opener.invoke(file);
            default:
                Context context = (Context) obj;
                SourceConfig config = (SourceConfig) obj3;
                String str = (String) obj2;
                SourceScriptEngine engine = SourceScriptEngine.INSTANCE;
                // JSONObject.quote wraps the string in quotes and escapes quotes and backslashes
                // inside it, so any text becomes one string literal in the script.
                return engine.evaluateScript(context, config, StringFormat.r("globalThis.__source.comic.loadInfo(", JSONObject.quote(str), ")"), true);
        }
    }
}
