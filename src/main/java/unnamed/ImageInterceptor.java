/*
 * Fetches image requests that PolicyUtils accepts from alternative hosts, trying them in the order
 * ImageHostRanker gives and reporting each host's latency or failure back to it. A fair two-permit
 * semaphore limits concurrent downloads, and a single-thread scheduler cancels the call after 25
 * seconds. Each body is read fully into memory, capped at 8 MiB, and its format is identified from
 * magic bytes. The response is then rebuilt around the buffered bytes with the detected
 * Content-Type and exact Content-Length, while other requests pass through untouched.
 */
package unnamed;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;

public final class ImageInterceptor implements Interceptor {
   public static final ImageInterceptor INSTANCE = new ImageInterceptor();
   public static final ImageHostRanker limiter = new ImageHostRanker();
   /**
    * Fair, so calls waiting for one of the two download slots get them in arrival order.
    */
   public static final Semaphore connectionPermits = new Semaphore(2, true);
   public static final ScheduledThreadPoolExecutor scheduler;
   public static final ImageCache imageCache;

   static {
      ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory(2));
      // Cancelled timeout tasks leave the queue at once instead of lingering until their 25-second
      // delay expires.
      exec.setRemoveOnCancelPolicy(true);
      scheduler = exec;
      imageCache = new ImageCache();
   }

   /**
    * Accepts 12 bytes to 8 MiB (8388608) and identifies the format by leading and trailing
    * markers, throwing when nothing matches; 12 is the smallest size at which the WebP check,
    * reading offsets 8 to 11, stays in range.
    */
   public static String sniffMimeType(Buffer body) throws UnsupportedFormatException {
      long size = body.size();
      if (size < 12L || size > 8388608L) {
         throw new UnsupportedFormatException();
      }
      // JPEG must start with FF D8 and end with FF D9.
      if ((body.getByte(0L) & 255) == 255 && (body.getByte(1L) & 255) == 216 && (body.getByte(size - 2L) & 255) == 255
            && (body.getByte(size - 1L) & 255) == 217) {
         return "image/jpeg";
      }
      if (bytesMatch(body, 0L, "RIFF") && bytesMatch(body, 8L, "WEBP")) {
         // Little-endian RIFF chunk size stored at offset 4
         Iterator iterator = new IntRange(0, 3).iterator();
         long webpSize = 0L;
         while (true) {
            IntIterator progression = (IntIterator) iterator;
            if (!progression.hasNext()) {
               break;
            }
            int index = progression.nextInt();
            webpSize |= (long) (body.getByte(index + 4L) & 255) << index * 8;
         }
         // The RIFF size excludes the 8-byte header, so a 1000-byte file must store 992; a
         // truncated or padded file falls through to the other checks.
         if (webpSize + 8L == size) {
            return "image/webp";
         }
      }
      // PNG signature at offsets 0 to 8, and the IEND chunk type sits 8 bytes before the end
      // because only its 4-byte CRC follows it.
      if ((body.getByte(0L) & 255) == 137 && bytesMatch(body, 1L, "PNG\r\n\u001a\n") && size >= 20L
            && bytesMatch(body, size - 8L, "IEND")) {
         return "image/png";
      }
      // Either GIF header plus a final 0x3B trailer byte is required; otherwise no format matched
      // and the body is rejected.
      if (!bytesMatch(body, 0L, "GIF87a") && !bytesMatch(body, 0L, "GIF89a") || (body.getByte(size - 1L) & 255) != 59) {
         throw new UnsupportedFormatException();
      }
      return "image/gif";
   }

   /**
    * Compares each character code of the ASCII string with the byte at offset plus its index; an
    * empty string matches at once, and the caller must keep offset plus length inside the buffer.
    */
   public static final boolean bytesMatch(Buffer bufferedSource, long offset, String ascii) {
      IntProgression indices = new IntRange(0, ascii.length() - 1);
      if (indices instanceof Collection && ((Collection) indices).isEmpty()) {
         return true;
      }
      Iterator iterator = indices.iterator();
      while (true) {
         IntIterator progression = (IntIterator) iterator;
         if (!progression.hasNext()) {
            return true;
         }
         int i = progression.nextInt();
         if ((bufferedSource.getByte(i + offset) & 255) != ascii.charAt(i)) {
            return false;
         }
      }
   }

   @Override
   public final Response intercept(Interceptor.Chain chain) {
      try {
         List entries = PolicyUtils.entries;
         // Requests outside the policy go straight down the chain.
         if (!PolicyUtils.isHandled(chain.request())) {
            return chain.proceed(chain.request());
         }
         List candidates = SourceHosts.candidates();
         TimeUnit timeUnit = TimeUnit.MILLISECONDS;
         Request request = chain.request();
         if (!PolicyUtils.isHandled(request)) {
            return chain.proceed(request);
         }
         // Cancels the whole call after 25 seconds, which every isCanceled check below turns into
         // an IOException.
         Future<?> timeout = scheduler.schedule(() -> chain.call().cancel(), 25L, TimeUnit.SECONDS);
         boolean slotAcquired = false;
         try {
            // Polls in 100 ms steps instead of blocking, so a cancelled call stops waiting for a
            // slot.
            while (!slotAcquired) {
               if (chain.call().isCanceled()) {
                  throw new IOException("Canceled");
               }
               slotAcquired = connectionPermits.tryAcquire(100L, timeUnit);
            }

            IOException clientException = null;
            // Each attempt replaces only the host of the original URL, keeping scheme, path and
            // query.
            Iterator iterator = limiter.orderedCandidates(request.url().host(), candidates).iterator();
            while (iterator.hasNext()) {
               String candidate = (String) iterator.next();
               if (chain.call().isCanceled()) {
                  throw new IOException("Canceled");
               }

               long startNanos = System.nanoTime();
               Request.Builder builder = request.newBuilder();
               HttpUrl.Builder urlBuilder = request.url().newBuilder();
               urlBuilder.host(candidate);
               builder.url(urlBuilder.build());
               builder.tag(ScopeKey.class, new ScopeKey(0));
               // Drop credential headers before contacting the candidate host
               builder.removeHeader("Authorization");
               builder.removeHeader("Cookie");
               builder.removeHeader("X-Auth-Token");
               // Defaults are applied after credentials are stripped, so they can set any header,
               // including one just removed.
               for (Map.Entry entry : (Set<Map.Entry>) HeaderDefaults.headers().entrySet()) {
                  builder.header((String) entry.getKey(), (String) entry.getValue());
               }
               // Identity encoding keeps the received bytes equal to the image, so Content-Length
               // can be compared with the buffered size and magic bytes read directly.
               builder.header("Accept-Encoding", "identity");
               builder.header("Accept", "image/webp,image/jpeg,image/png,image/gif");
               Request imageRequest = builder.build();

               try {
                  Response response = chain.proceed(imageRequest);
                  Response result;
                  try {
                     if (!response.isSuccessful()) {
                        throw new ResponseException(response.code());
                     }
                     ResponseBody body = response.body();
                     if (body == null) {
                        throw new UnsupportedFormatException();
                     }
                     // Read deadline of 10 s counted from the start of this attempt
                     body.source().timeout().deadlineNanoTime(10000000000L + startNanos);
                     if (body.contentLength() > 8388608L) {
                        throw new UnsupportedFormatException();
                     }
                     Buffer buffer = new Buffer();
                     try {
                        BufferedSource source = body.source();
                        while (true) {
                           if (chain.call().isCanceled()) {
                              throw new IOException("Canceled");
                           }
                           // Reads at most 16 KiB per step so cancellation and the 8 MiB cap are
                           // checked between chunks; a negative count marks end of stream.
                           if (source.read(buffer, 16384L) >= 0L) {
                              if (buffer.size() > 8388608L) {
                                 throw new UnsupportedFormatException();
                              }
                              continue;
                           }
                           // A declared length of -1 means unknown and skips this check; any other
                           // mismatch means a truncated or padded body.
                           if (body.contentLength() >= 0L && body.contentLength() != buffer.size()) {
                              throw new UnsupportedFormatException();
                           }
                           String mime = sniffMimeType(buffer);
                           // Latency in milliseconds from the start of this attempt, covering
                           // connection and download.
                           limiter.recordSuccess(candidate, (System.nanoTime() - startNanos) / 1000000L);
                           AtomicBoolean closed = new AtomicBoolean(false);
                           BufferSourceHolder holder = new BufferSourceHolder(buffer, closed);
                           BufferedSource imageSource = Okio.buffer(holder);
                           // The permit is no longer released in the finally block below
                           slotAcquired = false;
                           Response.Builder responseBuilder = response.newBuilder();
                           // The new body serves the in-memory bytes, so the host response can be
                           // closed below without losing data.
                           responseBuilder.body(ResponseBody.create(imageSource, MediaType.get(mime), buffer.size()));
                           // The body is now uncompressed, so the host's encoding and length
                           // headers are replaced.
                           responseBuilder.removeHeader("Content-Encoding");
                           responseBuilder.header("Content-Type", mime);
                           responseBuilder.header("Content-Length", String.valueOf(buffer.size()));
                           result = responseBuilder.build();
                           slotAcquired = false;
                           break;
                        }
                     } catch (Exception failure) {
                        buffer.clear();
                        throw failure;
                     }
                  } catch (Throwable failure) {
                     ObjectUtils.closeFinally(response, failure);
                     throw failure;
                  }
                  response.close();
                  return result;
               } catch (ResponseException failure) {
                  clientException = failure;
                  int code = failure.code;
                  // Redirects, 404, 410 and 5xx count as host failures and move on to the next
                  // candidate; any other status aborts the whole request, so 503 is recorded and
                  // retried while 401 is rethrown.
                  if (!(300 <= code && code < 400)) {
                     Integer[] retryCodes = new Integer[]{404, 410};
                     if (!CollectionsKt.listOf(retryCodes).contains(failure.code) && (500 > code || code >= 600)) {
                        throw failure;
                     }
                  }
                  limiter.recordFailure(candidate);
               } catch (IOException failure) {
                  clientException = failure;
                  // A cancelled call stops without blaming the host; other I/O errors mark it
                  // failed and try the next one.
                  if (chain.call().isCanceled()) {
                     throw failure;
                  }
                  limiter.recordFailure(candidate);
               }
            }

            // Reached when every candidate failed or none was listed; the last error is rethrown,
            // or a generic one when nothing was tried.
            if (clientException == null) {
               clientException = new IOException("JM \u56fe\u7247\u7ebf\u8def\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
            throw clientException;
         } catch (InterruptedException interrupted) {
            // Restores the interrupt flag cleared by tryAcquire before reporting the wait as a
            // cancellation.
            Thread.currentThread().interrupt();
            throw new IOException("Canceled", interrupted);
         } finally {
            // Runs on every exit: the timeout task is dropped without interrupting anything, and
            // the permit is returned unless the success path cleared slotAcquired.
            timeout.cancel(false);
            if (slotAcquired) {
               connectionPermits.release();
            }
         }
      } catch (Throwable thrown) {
         // Lets IOException and other checked throwables leave intercept unchanged although its
         // signature declares none.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
