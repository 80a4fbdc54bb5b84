/*
 * Holds the state of one cacheImage call across suspension, with fields for the files, maps, names
 * and label that the call keeps between steps. On resumption it records the result, flags the
 * label, and reenters cacheImage with itself as the continuation and null for every other
 * argument.
 */
package unnamed;

import java.io.File;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumableFileOp extends ContinuationImpl {
    public String alias;
    public File sourceFile;
    public Map config;
    public File targetFile;
    public Map headers;
    public String keyName;
    public String valueName;
    public String prefix;
    public String suffix;
    public Object result;
    public int suspendLabel;
    public final SourceChannelHandler owner;

    public ResumableFileOp(SourceChannelHandler owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets only the sign bit, so the lower bits of the label keep their value.
        this.suspendLabel |= Integer.MIN_VALUE;
        return this.owner.cacheImage(null, null, null, null, this);
    }
}
