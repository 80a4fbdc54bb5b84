/*
 * Media3 data source that fetches byte ranges of short-drama segments over HTTP. open checks the
 * DataSpec and the domain, sends a GET with a Range header, and checks the status, Content-Range,
 * encoding and size before keeping the response and its stream. read copies bytes while counting
 * what was read and what remains, with a 16 MiB cap per open. close releases the stream and
 * response, and the opened flag makes transferEnded fire once for each successful open, pairing
 * with transferStarted.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ShortDramaDataSource extends BaseDataSource {

   public Response response;
   public InputStream inputStream;
   public Uri uri;
   public boolean opened;
   public long bytesRead;
   /**
    * Holds -1 when neither the request nor the response gives a length.
    */
   public long bytesRemaining;

   @Override
   public final void close() {
      try {
         try {
            InputStream stream = this.inputStream;
            if (stream != null) {
               stream.close();
            }
         } finally {
            this.inputStream = null;
            Response current = this.response;
            if (current != null) {
               current.close();
            }
            this.response = null;
            this.uri = null;
         }

         // opened is set only at the end of a successful open, so a failed open that calls close
         // reports no transfer end.
         if (this.opened) {
            this.opened = false;
            transferEnded();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final long open(DataSpec dataSpec) {
      Uri requestUri = dataSpec.uri;
      long length = dataSpec.length;
      long position = dataSpec.position;
      transferInitializing(dataSpec);
      // Only DataSpec.HTTP_METHOD_GET (value 1) is accepted.
      if (dataSpec.httpMethod != 1) {
         Failures.fail("Failed requirement.");
         return 0L;
      } else {
         OkHttpClient hlsClient = HlsUtils.client;
         String uriString = requestUri.toString();
         HlsUtils.checkAllowedDomain(uriString);
         // The position must be non-negative, the length must be -1 (unknown) or at most 16 MiB,
         // and position plus length must not overflow; for example position Long.MAX_VALUE - 10
         // with length 100 is rejected.
         if (position >= 0L && length <= 16777216L && length >= -1L && (length <= 0L || position <= Long.MAX_VALUE - length)) {
            Request.Builder request = new Request.Builder();
            String requestUrl = requestUri.toString();
            request.url(requestUrl);
            // Identity encoding keeps the received bytes identical to the file's bytes at those
            // offsets, and the Content-Encoding check below enforces it.
            request.header("Accept-Encoding", "identity");
            if (position > 0L || length != -1L) {
               // Position 1000 with length 500 gives bytes=1000-1499; position 1000 with unknown
               // length gives bytes=1000-.
               request.header("Range", "bytes=" + position + "-" + (length >= 0L ? String.valueOf(position + length - 1L) : ""));
            }

            try {
               OkHttpClient downloadClient = DownloadUtil.client;
               Request httpRequest = request.build();
               Response newResponse = downloadClient.newCall(httpRequest).execute();
               int code = newResponse.code();
               this.response = newResponse;
               // Only 200 and 206 are accepted, and a nonzero start requires 206 because a 200
               // reply would start at byte 0.
               if (!CollectionsKt.listOf(new Integer[]{200, 206}).contains(code) || position > 0L && code != 206) {
                  throw new IOException("\u77ed\u5267\u5206\u7247\u8bf7\u6c42\u5931\u8d25");
               }

               if (code == 206) {
                  String contentRange = newResponse.header("Content-Range");
                  // For position 1000 the header must begin with "bytes 1000-".
                  if (contentRange == null || !StringsKt.startsWith(contentRange, "bytes " + position + "-", false)) {
                     throw new IOException("\u77ed\u5267\u5206\u7247\u8303\u56f4\u4e0d\u5339\u914d");
                  }
               }

               String contentEncoding = newResponse.header("Content-Encoding");
               if (contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity")) {
                  throw new IOException("\u77ed\u5267\u5206\u7247\u7f16\u7801\u5f02\u5e38");
               }

               ResponseBody body = newResponse.body();
               if (body == null) {
                  throw new IOException("\u77ed\u5267\u5206\u7247\u4e3a\u7a7a");
               }

               if (body.contentLength() > 16777216L) {
                  throw new IOException("\u77ed\u5267\u5206\u7247\u8fc7\u5927");
               }

               // A requested length takes precedence; otherwise the declared body length is used,
               // which is -1 when the length is unknown.
               this.bytesRemaining = length < 0L ? body.contentLength() : length;
               this.inputStream = body.byteStream();
               this.uri = requestUri;
               this.bytesRead = 0L;
               this.opened = true;
               transferStarted(dataSpec);
               return bytesRemaining;
            } catch (Exception e) {
               close();
               Failures.fail("\u77ed\u5267\u5206\u7247\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
               return 0L;
            }
         } else {
            Failures.fail("\u77ed\u5267\u5206\u7247\u8303\u56f4\u65e0\u6548");
            return 0L;
         }
      }
   }

   @Override
   public final int read(byte[] buffer, int offset, int length) {
      // A zero-length read returns 0 without touching the stream.
      if (length == 0) {
         return 0;
      } else {
         long remaining = this.bytesRemaining;
         // Once the expected bytes are used up, -1 signals end of input.
         if (remaining == 0L) {
            return -1;
         } else {
            if (remaining >= 0L) {
               // When the remaining count is known, the read never asks for more than that.
               length = (int) Math.min(length, remaining);
            }

            int read;
            try {
               InputStream stream = this.inputStream;
               if (stream != null) {
                  read = stream.read(buffer, offset, length);
               } else {
                  read = -1;
               }
            } catch (IOException e) {
               Failures.fail("\u77ed\u5267\u5206\u7247\u4f20\u8f93\u4e2d\u65ad");
               return 0;
            }

            if (read < 0) {
               // End of stream is normal only when no bytes are still expected, which includes the
               // unknown-length case of -1; otherwise the segment is incomplete.
               if (this.bytesRemaining <= 0L) {
                  return -1;
               }

               Failures.fail("\u77ed\u5267\u5206\u7247\u4e0d\u5b8c\u6574");
               return 0;
            } else {
               long previous = this.bytesRead;
               long count = read;
               // The running total for this open is capped at 16 MiB; a read that carries it past
               // 16777216 bytes fails.
               if ((this.bytesRead = previous + count) <= 16777216L) {
                  long left = this.bytesRemaining;
                  if (left >= 0L) {
                     this.bytesRemaining = left - count;
                  }

                  bytesTransferred(read);
                  return read;
               } else {
                  Failures.fail("\u77ed\u5267\u5206\u7247\u8fc7\u5927");
                  return 0;
               }
            }
         }
      }
   }

   @Override
   public final Uri getUri() {
      return this.uri;
   }

   /**
    * The flag is passed to BaseDataSource to mark whether transfers are network transfers.
    */
   public ShortDramaDataSource(boolean isNetwork) {
      super(isNetwork);
   }

   /**
    * Rethrows any Throwable unchanged without declaring it; the method never returns normally.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
