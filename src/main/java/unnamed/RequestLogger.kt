package unnamed

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/** Network interceptor that logs each source request's method, host and status code. */
object RequestLogger : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        Log.d("VeneraJs", "${request.method} ${request.url.host} ${response.code}")
        return response
    }
}
