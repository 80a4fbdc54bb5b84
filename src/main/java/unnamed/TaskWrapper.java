package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Runs one HTTP call and yields its body text; a response that is not 2xx fails. */
public final class TaskWrapper implements Callable<String> {
    public final Call call;

    public TaskWrapper(Call call) {
        this.call = call;
    }

    @Override
    public final String call() throws IOException {
        try (Response response = this.call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            return body.string();
        }
    }
}
