package unnamed;

import android.content.pm.PackageManager;

import com.welrarex.h2read_flutter.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * The values behind MainActivity's lazies, chosen by index: 0 the system input dialog state, 1
 * whether the device is a watch, 2 whether its rotary encoder is low-resolution, 3 the
 * keep-screen-on manager of the activity's window.
 */
public final class LazyFactory implements Function0 {
    public final MainActivity activity;
    public final int index;

    public LazyFactory(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        PackageManager packageManager = this.activity.getPackageManager();
        switch (this.index) {
            case 0:
                return new ImeDialogState(this.activity);
            case 1:
                return packageManager.hasSystemFeature("android.hardware.type.watch");
            case 2:
                return packageManager.hasSystemFeature("android.hardware.rotaryencoder.lowres");
            default:
                return new ScreenKeeper(this.activity.getWindow());
        }
    }
}
