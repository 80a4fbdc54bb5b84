package unnamed;

import java.io.IOException;

/**
 * Receives the outcome of a Job2 call: either a result or an IOException.
 */
public interface ResponseCallback {
    void onSuccess(Job2 call, HttpResult response);

    void onFailure(Job2 call, IOException e);
}
