/*
 * Callback pair for an HTTP call: one method receives the response, the other receives the
 * IOException on failure.
 */
package unnamed;

import java.io.IOException;
import okhttp3.Call;
import okhttp3.Response;

public interface ResponseCallback {
    void onSuccess(Call call, Response response);

    void onFailure(Call call, IOException e);
}
