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

public final class ImageInterceptor implements i20 {
   public static final ImageInterceptor INSTANCE = new ImageInterceptor();
   public static final Dispatcher limiter = new Dispatcher(3);
   public static final Semaphore connectionPermits = new Semaphore(2, true);
   public static final ScheduledThreadPoolExecutor scheduler;
   public static final ImageCache imageCache;

   static {
      ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory(2));
      exec.setRemoveOnCancelPolicy(true);
      scheduler = exec;
      imageCache = new ImageCache();
   }

   /**
    * Identifies the image by its magic bytes, not by any header. Bodies under 12 bytes or over 8
    * MiB (8388608) are rejected before any byte is read.
    */
   public static String sniffMimeType(o8 body) throws UnsupportedFormatException {
      long size = body.l;
      if (size < 12L || size > 8388608L) {
         throw new UnsupportedFormatException();
      }
      // JPEG needs the FF D8 start marker and the FF D9 end marker, so a truncated JPEG fails
      // here.
      if ((body.g(0L) & 255) == 255 && (body.g(1L) & 255) == 216 && (body.g(size - 2L) & 255) == 255
            && (body.g(size - 1L) & 255) == 217) {
         return "image/jpeg";
      }
      if (bytesMatch(body, 0L, "RIFF") && bytesMatch(body, 8L, "WEBP")) {
         // Little-endian RIFF chunk size stored at offset 4
         Iterator iterator = new h20(0, 3, 1).iterator();
         long webpSize = 0L;
         while (true) {
            g20 progression = (g20) iterator;
            if (!progression.m) {
               break;
            }
            int index = progression.nextInt();
            webpSize |= (long) (body.g(index + 4L) & 255) << index * 8;
         }
         // The RIFF size leaves out the 8-byte "RIFF" and size header, e.g. a 1000-byte file
         // stores 992.
         if (webpSize + 8L == size) {
            return "image/webp";
         }
      }
      // The size of at least 20 keeps size - 8 past the signature. "IEND" sits 8 bytes from the
      // end because a 4-byte CRC follows it.
      if ((body.g(0L) & 255) == 137 && bytesMatch(body, 1L, "PNG\r\n\u001a\n") && size >= 20L
            && bytesMatch(body, size - 8L, "IEND")) {
         return "image/png";
      }
      // GIF must end with the trailer byte 59 (';'). Anything not matched by now throws.
      if (!bytesMatch(body, 0L, "GIF87a") && !bytesMatch(body, 0L, "GIF89a") || (body.g(size - 1L) & 255) != 59) {
         throw new UnsupportedFormatException();
      }
      return "image/gif";
   }

   /**
    * Compares each char of ascii with the byte at offset + i. An empty string always matches.
    */
   public static final boolean bytesMatch(o8 bufferedSource, long offset, String ascii) {
      f20 indices = new h20(0, ascii.length() - 1, 1);
      if (indices instanceof Collection && ((Collection) indices).isEmpty()) {
         return true;
      }
      Iterator iterator = indices.iterator();
      while (true) {
         g20 progression = (g20) iterator;
         if (!progression.m) {
            return true;
         }
         int i = progression.nextInt();
         if ((bufferedSource.g(i + offset) & 255) != ascii.charAt(i)) {
            return false;
         }
      }
   }

   @Override
   public final ej0 a(ai0 chain) {
      try {
         List entries = PolicyUtils.entries;
         // Requests that are not handled pass through unchanged.
         if (!PolicyUtils.isHandled(chain.e)) {
            return chain.b(chain.e);
         }
         List candidates = SourceHosts.candidates();
         TimeUnit timeUnit = TimeUnit.MILLISECONDS;
         aj0 request = chain.e;
         if (!PolicyUtils.isHandled(request)) {
            return chain.b(request);
         }
         // Watchdog set to 25 s. It is cancelled in finally however this method exits.
         Future<?> timeout = scheduler.schedule(new ChainTask(9, chain), 25L, TimeUnit.SECONDS);
         boolean slotAcquired = false;
         try {
            // Polls in 100 ms steps so cancellation is seen while waiting. At most 2 downloads run
            // at once, in fair order.
            while (!slotAcquired) {
               if (chain.a.x) {
                  throw new IOException("Canceled");
               }
               slotAcquired = connectionPermits.tryAcquire(100L, timeUnit);
            }

            IOException clientException = null;
            Iterator iterator = limiter.orderedCandidates(request.a.d, candidates).iterator();
            while (iterator.hasNext()) {
               String candidate = (String) iterator.next();
               if (chain.a.x) {
                  throw new IOException("Canceled");
               }

               long startNanos = System.nanoTime();
               u2 builder = request.a();
               c00 urlBuilder = request.a.f();
               urlBuilder.f(candidate);
               builder.k = urlBuilder.b();
               builder.k(ScopeKey.class, new ScopeKey(0));
               // Drop credential headers before contacting the candidate host
               ((jw) builder.m).i("Authorization");
               ((jw) builder.m).i("Cookie");
               ((jw) builder.m).i("X-Auth-Token");
               for (Map.Entry entry : (Set<Map.Entry>) HeaderDefaults.headers().entrySet()) {
                  builder.f((String) entry.getKey(), (String) entry.getValue());
               }
               // Identity encoding keeps the bytes counted and sniffed equal to the raw image.
               builder.f("Accept-Encoding", "identity");
               builder.f("Accept", "image/webp,image/jpeg,image/png,image/gif");
               aj0 imageRequest = builder.b();

               try {
                  ej0 response = chain.c().d().b(imageRequest);
                  ej0 result;
                  try {
                     if (!response.c()) {
                        throw new ResponseException(response.n);
                     }
                     gj0 body = response.q;
                     if (body == null) {
                        throw new UnsupportedFormatException();
                     }
                     // Read deadline of 10 s counted from the start of this attempt
                     body.h().b().d(10000000000L + startNanos);
                     // A declared length of -1 (unknown) passes this check and is bounded while
                     // reading instead.
                     if (body.f() > 8388608L) {
                        throw new UnsupportedFormatException();
                     }
                     o8 buffer = new o8();
                     try {
                        ln0 source = body.h();
                        while (true) {
                           if (chain.a.x) {
                              throw new IOException("Canceled");
                           }
                           // Reads 16 KiB per step and checks the 8 MiB cap after each read, so an
                           // endless body stops soon after the cap.
                           if (source.n(16384L, buffer) >= 0L) {
                              if (buffer.l > 8388608L) {
                                 throw new UnsupportedFormatException();
                              }
                              continue;
                           }
                           // A body shorter or longer than its declared length is treated as
                           // truncated or invalid.
                           if (body.f() >= 0L && body.f() != buffer.l) {
                              throw new UnsupportedFormatException();
                           }
                           String mime = sniffMimeType(buffer);
                           limiter.recordSuccess(candidate, (System.nanoTime() - startNanos) / 1000000L);
                           AtomicBoolean closed = new AtomicBoolean(false);
                           BufferSourceHolder holder = new BufferSourceHolder(buffer, closed);
                           rh0 imageSource = new rh0(holder);
                           // The permit is no longer released in the finally block below
                           slotAcquired = false;
                           dj0 responseBuilder = response.f();
                           responseBuilder.g = new BodyWrapper(buffer, mime, imageSource);
                           responseBuilder.f.i("Content-Encoding");
                           responseBuilder.f.j("Content-Type", mime);
                           responseBuilder.f.j("Content-Length", String.valueOf(buffer.l));
                           result = responseBuilder.a();
                           slotAcquired = false;
                           break;
                        }
                     } catch (Exception failure) {
                        // Frees the partial download before the error moves on.
                        buffer.a();
                        throw failure;
                     }
                  } catch (Throwable failure) {
                     m20.l(response, failure);
                     throw failure;
                  }
                  // The body is already copied into the buffer, so the original response can
                  // close.
                  response.close();
                  return result;
               } catch (ResponseException failure) {
                  clientException = failure;
                  int code = failure.code;
                  // Redirects, 404, 410 and 5xx fall through to the next candidate. Any other
                  // status aborts all candidates.
                  if (!(300 <= code && code < 400)) {
                     Integer[] retryCodes = new Integer[]{404, 410};
                     if (!mb.Y(retryCodes).contains(failure.code) && (500 > code || code >= 600)) {
                        throw failure;
                     }
                  }
                  limiter.recordFailure(candidate);
               } catch (IOException failure) {
                  clientException = failure;
                  // After cancellation an I/O error ends the loop instead of trying the next host.
                  if (chain.a.x) {
                     throw failure;
                  }
                  limiter.recordFailure(candidate);
               }
            }

            // Reached when every candidate failed or the candidate list was empty.
            if (clientException == null) {
               clientException = new IOException("JM \u56fe\u7247\u7ebf\u8def\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
            throw clientException;
         } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before turning the wait into a cancel.
            Thread.currentThread().interrupt();
            throw new IOException("Canceled", interrupted);
         } finally {
            timeout.cancel(false);
            if (slotAcquired) {
               connectionPermits.release();
            }
         }
      } catch (Throwable thrown) {
         // Passes checked exceptions up unchanged through a method that does not declare them.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
