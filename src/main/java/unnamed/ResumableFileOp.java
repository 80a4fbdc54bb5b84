package unnamed;

import android.system.ErrnoException;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONException;

public final class ResumableFileOp extends ContinuationCallback {
    public String alias;
    public File sourceFile;
    public Map config;
    public File targetFile;
    public TransferState headers;
    public String keyName;
    public String valueName;
    public String prefix;
    public String suffix;
    public Object result;
    public int suspendLabel;
    public final SourceChannelHandler owner;

    public ResumableFileOp(SourceChannelHandler owner, ContinuationCallback continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {
        this.result = obj;
        // Sets the sign bit of suspendLabel before cacheImage is re-entered with this object. The
        // null arguments are passed as shown, and the fields keep the other values.
        this.suspendLabel |= Integer.MIN_VALUE;
        return this.owner.cacheImage(null, null, null, null, this);
    }
}
