/*
 * Runs one of three coroutine actions chosen by kind: kind 0 fetches variants for two strings
 * through ShortDramaApi, kind 1 moves a cached directory into a ".Trash" folder under the drama
 * store root, and any other kind reports a success message to an optional callback. Each invoke
 * call builds a fresh instance through create with the given continuation and then runs
 * invokeSuspend on that copy, so first, second and kind pass unchanged from the original to the
 * copy that does the work.
 */
package unnamed;

import android.content.Context;

import java.io.File;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class CacheActionLambda extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * Selects the action in invoke, create and invokeSuspend; 0 and 1 have their own branches and
     * every other value takes the default branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Stores the callback in second and the expiry in first, the reverse of the argument order;
     * create's default branch passes them back in that same swapped order, so both must change
     * together.
     */
    public CacheActionLambda(Function2 callback, String expiry, Continuation continuation) {
        super(2, continuation);
        this.kind = 2;
        this.second = callback;
        this.first = expiry;
    }

    public CacheActionLambda(Object first, Object second, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                CoroutineScope scope = (CoroutineScope) scopeArg;
                Continuation continuation = (Continuation) continuationArg;
                // The suspend body's return value is passed through, so a suspension marker or the
                // fetched variants reach the caller.
                return ((CacheActionLambda) create(scope, continuation)).invokeSuspend(unit);
            case 1:
                CoroutineScope scope1 = (CoroutineScope) scopeArg;
                Continuation continuation1 = (Continuation) continuationArg;
                ((CacheActionLambda) create(scope1, continuation1)).invokeSuspend(unit);
                // Kind 1 discards whatever invokeSuspend returned and always reports Unit.
                return unit;
            default:
                CoroutineScope scope2 = (CoroutineScope) scopeArg;
                Continuation continuation2 = (Continuation) continuationArg;
                return ((CacheActionLambda) create(scope2, continuation2)).invokeSuspend(unit);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        int i = this.kind;
        Object firstValue = this.first;
        Object secondValue = this.second;
        switch (i) {
            case 0:
                // The scope passed in as value is not kept; only the stored first and second are
                // copied into the new instance.
                return new CacheActionLambda((String) firstValue, (String) secondValue, continuation, 0);
            case 1:
                return new CacheActionLambda((Context) firstValue, (CacheFile) secondValue, continuation, 1);
            default:
                return new CacheActionLambda((Function2) secondValue, (String) firstValue, continuation);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int i = this.kind;
        Unit unit = null;
        switch (i) {
            case 0:
                ObjectUtils.throwOnFailure(result);
                return ShortDramaApi.fetchVariants((String) this.first, (String) this.second);
            case 1:
                ObjectUtils.throwOnFailure(result);
                File rootDir = DramaStore.rootDir((Context) this.first);
                // mkdirs' result is ignored, so an existing ".Trash" folder is reused.
                File trashDir = new File(rootDir, ".Trash");
                trashDir.mkdirs();
                CacheFile cacheFile = (CacheFile) this.second;
                File file = cacheFile.dir;
                // Move the file into the trash folder under a timestamped name
                if (file.renameTo(new File(trashDir, file.getName() + "_" + System.currentTimeMillis()))) {
                    // Unit is produced only when renameTo succeeds; for a directory named "abc"
                    // and a clock of 12345 the target is ".Trash/abc_12345".
                    unit = Unit.INSTANCE;
                } else {
                    // On a failed move unit stays null, and null is returned if Failures.fail
                    // returns normally.
                    Failures.fail("移至回收站失败");
                }
                return unit;
            default:
                ObjectUtils.throwOnFailure(result);
                Function2 callback = (Function2) this.second;
                // With no callback nothing is reported and null is returned instead of Unit.
                if (callback != null) {
                    Boolean bool = Boolean.TRUE;
                    // The callback receives TRUE plus a message that ends with the expiry string
                    // held in first.
                    callback.invoke(bool, "VIP 特权已激活！有效期至: " + ((String) this.first));
                    unit = Unit.INSTANCE;
                }
                return unit;
        }
    }
}
