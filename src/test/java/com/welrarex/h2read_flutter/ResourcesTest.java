/*
 * Checks the packaged resources and the manifest's file provider: a file in the exports folder
 * under the app's files directory is shared as a content URI whose authority is the package name.
 */
package com.welrarex.h2read_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import androidx.core.content.FileProvider;
import org.robolectric.RuntimeEnvironment;
import com.welrarex.sevennovel.R;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void manifestProviderSharesExportsFromAaptResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("ic_launcher", context.getResources().getResourceEntryName(R.mipmap.ic_launcher));
        File dir = new File(context.getFilesDir(), "h2read/exports");
        // mkdirs returns false when the folder already exists, so isDirectory accepts a folder
        // left by an earlier run.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), new File(dir, "a.txt"));
        assertEquals("content://com.welrarex.sevennovel/exports/a.txt", uri.toString());
    }
}
