package unnamed;

import android.content.Context;

import java.io.File;

public final class CacheActionLambda extends kq0 implements av {

    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Always builds kind 2; callback lands in second and expiry in first, the reverse of the
     * argument order.
     */
    public CacheActionLambda(av callback, String expiry, ee continuation) {
        super(2, continuation);
        this.kind = 2;
        this.second = callback;
        this.first = expiry;
    }

    public CacheActionLambda(Object first, Object second, ee continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // unnamed.av
    public final Object e(Object scopeArg, Object continuationArg) {
        int i = this.kind;
        rw0 unit = rw0.a;
        switch (i) {
            case 0:
                ue scope = (ue) scopeArg;
                ee continuation = (ee) continuationArg;
                return ((CacheActionLambda) f(continuation, scope)).g(unit);
            case 1:
                ue scope1 = (ue) scopeArg;
                ee continuation1 = (ee) continuationArg;
                ((CacheActionLambda) f(continuation1, scope1)).g(unit);
                return unit;
            default:
                ue scope2 = (ue) scopeArg;
                ee continuation2 = (ee) continuationArg;
                return ((CacheActionLambda) f(continuation2, scope2)).g(unit);
        }
    }

    @Override // unnamed.kq0
    public final ee f(ee continuation, Object value) {
        int i = this.kind;
        Object firstValue = this.first;
        Object secondValue = this.second;
        switch (i) {
            case 0:
                return new CacheActionLambda((String) firstValue, (String) secondValue, continuation, 0);
            case 1:
                return new CacheActionLambda((Context) firstValue, (CacheFile) secondValue, continuation, 1);
            default:
                // Passes second then first so the three-argument constructor puts each back into
                // its original field.
                return new CacheActionLambda((av) secondValue, (String) firstValue, continuation);
        }
    }

    @Override // unnamed.kq0
    public final Object g(Object result) {
        int i = this.kind;
        rw0 unit = null;
        switch (i) {
            case 0:
                m20.R(result);
                return ShortDramaApi.fetchVariants((String) this.first, (String) this.second);
            case 1:
                m20.R(result);
                File rootDir = DramaStore.getRootDir((Context) this.first);
                File trashDir = new File(rootDir, ".Trash");
                // The mkdirs result is ignored; if the folder cannot be created, renameTo fails
                // and the error is reported.
                trashDir.mkdirs();
                CacheFile cacheFile = (CacheFile) this.second;
                File file = cacheFile.file;
                // Move the file into the trash folder under a timestamped name
                if (file.renameTo(new File(trashDir, file.getName() + "_" + System.currentTimeMillis()))) {
                    unit = rw0.a;
                } else {
                    ErrorReporter.report("移至回收站失败");
                }
                return unit;
            default:
                m20.R(result);
                av callback = (av) this.second;
                // With a null callback nothing is reported and null is returned instead of unit.
                if (callback != null) {
                    Boolean bool = Boolean.TRUE;
                    callback.e(bool, "VIP 特权已激活！有效期至: " + ((String) this.first));
                    unit = rw0.a;
                }
                return unit;
        }
    }
}
