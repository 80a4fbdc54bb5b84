package unnamed;

import android.app.Activity;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

/** The window backend that reports layout changes of an activity (androidx.window's WindowBackend). */
public interface LicenseManager {
    void register(Activity activity, Executor executor, Consumer<Object> callback);

    void unregister(Consumer<Object> callback);
}
