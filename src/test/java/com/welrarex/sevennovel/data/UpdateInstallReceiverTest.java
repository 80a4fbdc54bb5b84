/*
 * Feeds PackageInstaller status intents to UpdateInstallReceiver. It checks the text the receiver
 * keeps under install_message in update_prefs and, for the success case, the toast it shows.
 */
package com.welrarex.sevennovel.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns null while nothing has been stored.
     */
    private String storedMessage() {
        return context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).getString("install_message", null);
    }

    @Test
    public void installerStatusBecomesTheStoredMessageAndToast() {
        UpdateInstallReceiver receiver = new UpdateInstallReceiver();
        // STATUS_SUCCESS maps to a fixed message that is both stored and shown as a toast.
        receiver.onReceive(context, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("更新安装成功", storedMessage());
        assertEquals("更新安装成功", ShadowToast.getTextOfLatestToast());

        // The same receiver handles each intent, and each result overwrites the previously stored
        // message.
        receiver.onReceive(context, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT));
        assertEquals("安装包签名或版本冲突，未覆盖现有应用", storedMessage());

        // An unlisted failure shows the system's message, or the status when it has none.
        receiver.onReceive(context, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_TEST"));
        assertEquals("安装失败：INSTALL_FAILED_TEST", storedMessage());
        // An intent with no EXTRA_STATUS yields the text for STATUS_FAILURE with no system
        // message, so a missing status is read as STATUS_FAILURE.
        receiver.onReceive(context, new Intent());
        assertEquals("安装失败：系统错误 " + PackageInstaller.STATUS_FAILURE, storedMessage());
    }
}
