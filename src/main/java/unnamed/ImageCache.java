package unnamed;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The network interceptor SourceScriptEngine's client registers for images. What it did to image
 * responses is not part of this code, so it passes each request on unchanged.
 */
public final class ImageCache implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
