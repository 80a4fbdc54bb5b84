/*
 * Static helpers for byte-level I/O, logging, argument checks and network diagnostics, mostly
 * independent of each other. Little-endian integers are read through readBytes and written through
 * writeLittleEndian. Zlib data is produced by compress and unpacked by readCompressed. Every
 * logging method formats its text with formatLogMessage while holding LOCK, the only shared
 * mutable monitor, so log calls run one at a time. probeApiConnections times requests against the
 * api origin and labels failures through describeFailure, while several other methods only hand
 * work to OkHttp, okio or kotlinx internals.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.DataSource;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntRange;
import kotlin.reflect.KClass;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.internal.ConcurrentLinkedListKt;
import kotlinx.coroutines.internal.Segment;
import kotlinx.coroutines.internal.Symbol;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.AsyncTimeout;

public abstract class CommonUtils {
   /**
    * Indexed by nibble value, so HEX_DIGITS[0xb] is 'b'; text built from it is lower case.
    */
   public static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
   public static final Symbol CLOSED_STATE = new Symbol("CLOSED");
   /**
    * Monitor shared by all logging methods and formatLogMessage. Java monitors are reentrant, so a
    * log method that holds it can call formatLogMessage, which takes it again, without blocking
    * itself.
    */
   public static final Object LOCK = new Object();
   public static final byte[] VERSION_015 = new byte[]{48, 49, 53, 0};
   public static final byte[] VERSION_010 = new byte[]{48, 49, 48, 0};
   public static final byte[] VERSION_009 = new byte[]{48, 48, 57, 0};
   public static final byte[] VERSION_005 = new byte[]{48, 48, 53, 0};
   public static final byte[] VERSION_001 = new byte[]{48, 48, 49, 0};
   /**
    * Holds the same bytes as VERSION_001 but is a separate array, so an identity comparison tells
    * the two apart while Arrays.equals does not.
    */
   public static final byte[] SECONDARY_VERSION_001 = new byte[]{48, 48, 49, 0};
   public static final byte[] SECONDARY_VERSION_002 = new byte[]{48, 48, 50, 0};

   // Reads the 33-bit timestamp from the adaptation field of the packet at the given position, if it belongs to pid.
   public static long readPacketTimestamp(ParsableByteArray packet, int position, int pid) {
      packet.setPosition(position);
      // Long.MIN_VALUE + 1, returned whenever no timestamp can be taken from this packet.
      long noTimestamp = -9223372036854775807L;
      if(packet.bytesLeft() < 5) {
         return noTimestamp;
      }
      // The four header bytes form one big-endian int: bit 23 is the transport error indicator,
      // bits 8 to 20 hold the 13-bit PID, and bit 5 says an adaptation field follows.
      int header = packet.readInt();
      if((header & 8388608) != 0) {
         return noTimestamp;
      }
      // Example: header 0x47010030 masks to 0x010000, and shifting right by 8 gives PID 0x100.
      if((header & 2096896) >> 8 != pid) {
         return noTimestamp;
      }
      // The conditions short-circuit in order: the adaptation field length byte must be at least
      // 7, seven bytes must remain, and the flags byte must have its PCR flag 0x10 set. The first
      // two reads consume the length and flags bytes.
      if((header & 32) != 0 && packet.readUnsignedByte() >= 7 && packet.bytesLeft() >= 7 && (packet.readUnsignedByte() & 16) == 16) {
         byte[] bytes = new byte[6];
         packet.readBytes(bytes, 0, 6);
         // Bytes 0 to 3 fill bits 32 down to 1 and the top bit of byte 4 fills bit 0, giving a
         // 33-bit value; masking with 255 stops negative bytes from sign-extending.
         return ((long)bytes[0] & 255L) << 25 | ((long)bytes[1] & 255L) << 17 | ((long)bytes[2] & 255L) << 9 | ((long)bytes[3] & 255L) << 1 | ((long)bytes[4] & 255L) >> 7;
      }
      return noTimestamp;
   }

   /**
    * Assembles byteCount bytes least significant first, so bytes {0x34, 0x12} with byteCount 2
    * give 0x1234; up to eight bytes fit in the long.
    */
   public static long readLittleEndian(InputStream stream, int byteCount) throws IOException {
      byte[] bytes = readBytes(stream, byteCount);
      long value = 0L;

      for(int index = 0; index < byteCount; ++index) {
         // The & 255 turns a negative byte such as 0xFF into 255 before it is shifted.
         value += (long)(bytes[index] & 255) << index * 8;
      }

      return value;
   }

   // Times two OkHttp requests for each client setup and one HttpsURLConnection request; returns the results as a JSON array.
   public static String probeApiConnections(CoroutineScope scope) throws IOException, JSONException {
      CoroutineContext context = scope.getCoroutineContext();
      Job.Key jobKey = Job.Key;
      JSONArray results = new JSONArray();
      // There are two passes: FALSE keeps OkHttp defaults and TRUE forces HTTP/1.1. Each pass
      // builds its own client and makes two attempts, so with the final system request an
      // uncancelled run yields five entries.
      for(Boolean http1Flag : (List<Boolean>) CollectionsKt.listOf(new Boolean[]{Boolean.FALSE, Boolean.TRUE})) {
         boolean http1Only = http1Flag;
         // Throws CancellationException once the scope's job is cancelled, here and before every
         // attempt, so a cancelled probe starts no new requests.
         JobKt.ensureActive(context);
         OkHttpClient.Builder builder = new OkHttpClient.Builder();
         // Redirects and retries are off, so each timing covers exactly one request and its reply.
         builder.followRedirects(false);
         builder.followSslRedirects(false);
         builder.retryOnConnectionFailure(false);
         builder.connectTimeout(5L, TimeUnit.SECONDS);
         builder.readTimeout(5L, TimeUnit.SECONDS);
         TimeUnit unit = TimeUnit.SECONDS;
         // callTimeout bounds the whole call, connecting and reading included, at 8 seconds, above
         // either 5-second limit.
         builder.callTimeout(8L, unit);
         if(http1Only) {
            builder.protocols(CollectionsKt.listOf(Protocol.HTTP_1_1));
            // A pool that keeps no idle connections makes every attempt in this pass open a fresh
            // connection, whereas in the default pass attempt 2 can reuse the connection from
            // attempt 1.
            builder.connectionPool(new ConnectionPool(0, 1L, unit));
         }
         OkHttpClient client = builder.build();
         try {
            for(int attempt = 1; attempt < 3; ++attempt) {
               JobKt.ensureActive(context);
               // Timing starts before the request is built and stops after the result is set, so
               // failed attempts are timed too.
               long start = System.nanoTime();
               String label;
               if(http1Only) {
                  label = "原生新连接HTTP1 #" + attempt;
               } else {
                  label = "原生默认 #" + attempt;
               }
               JSONObject entry = new JSONObject().put("label", label);
               Request.Builder requestBuilder = new Request.Builder();
               requestBuilder.url(SignedDomainResolver.originFor("api") + "/");
               requestBuilder.method("GET", null);
               Request request = requestBuilder.build();
               Call call = client.newCall(request);
               Job job = (Job) context.get(jobKey);
               DisposableHandle cancelHandle;
               if(job != null) {
                  // With onCancelling set to true, the handler built from this call runs as soon
                  // as the job starts cancelling, not when it completes. It is disposed in
                  // finally, so it stays registered only for this attempt.
                  cancelHandle = job.invokeOnCompletion(true, true, new CancelOnCompletion(call, 0));
               } else {
                  cancelHandle = null;
               }
               try {
                  // try-with-resources closes the response, and with it the body, on every path.
                  try (Response response = call.execute()) {
                     entry.put("result", "HTTP " + response.code() + " / " + response.message());
                     ResponseBody body = response.body();
                     if(body != null) {
                        try (InputStream stream = body.byteStream()) {
                           // Reads at most about 64 KiB of the body
                           byte[] buffer = new byte[4096];
                           int read;
                           // total grows only after a read, so one more 4096-byte read can pass
                           // 65536. After 16 full reads total is 65536, a 17th read brings it to
                           // 69632, and the loop ends.
                           for(int total = 0; total <= 65536; total += read) {
                              JobKt.ensureActive(context);
                              read = stream.read(buffer);
                              if(read < 0) {
                                 break;
                              }
                           }
                        }
                     }
                  }
               } catch (Exception e) {
                  // Checked first, so an exception caused by cancellation is rethrown as
                  // CancellationException instead of being recorded as a failed attempt.
                  JobKt.ensureActive(context);
                  entry.put("result", describeFailure(e));
               } finally {
                  if(cancelHandle != null) {
                     cancelHandle.dispose();
                  }
               }
               // Elapsed nanoseconds are divided by 1,000,000 into whole milliseconds, truncating.
               // put returns the same object, so the complete entry is appended.
               results.put(entry.put("ms", (System.nanoTime() - start) / 1000000L));
            }
         } finally {
            // Runs even when an attempt throws: it drops pooled connections and stops the
            // dispatcher's threads, because this client is discarded after its pass.
            client.connectionPool().evictAll();
            ((ThreadPoolExecutor) client.dispatcher().executorService()).shutdown();
         }
      }

      JobKt.ensureActive(context);
      long start = System.nanoTime();
      JSONObject entry = new JSONObject().put("label", "系统HTTPS");
      // The cast below requires the api origin to use https; any other scheme yields a connection
      // the cast rejects with ClassCastException.
      URLConnection connection = new URL(SignedDomainResolver.originFor("api") + "/").openConnection();
      HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
      httpsConnection.setConnectTimeout(5000);
      httpsConnection.setReadTimeout(5000);
      httpsConnection.setInstanceFollowRedirects(false);
      // Asks for the connection to be closed after the reply, so the system client does not keep
      // it for reuse.
      httpsConnection.setRequestProperty("Connection", "close");
      Job job = (Job) context.get(jobKey);
      DisposableHandle disconnectHandle;
      if(job != null) {
         // This is the same early-cancellation hook as above. Disconnecting closes the socket that
         // a blocked getResponseCode is waiting on.
         disconnectHandle = job.invokeOnCompletion(true, true, cause -> {
            httpsConnection.disconnect();
            return Unit.INSTANCE;
         });
      } else {
         disconnectHandle = null;
      }
      try {
         try {
            // getResponseCode connects, sends the request and reads the status line; only the code
            // is recorded, and no body is read.
            entry.put("result", "HTTP " + httpsConnection.getResponseCode());
         } catch (Exception e) {
            JobKt.ensureActive(context);
            entry.put("result", describeFailure(e));
         }
      } finally {
         if(disconnectHandle != null) {
            disconnectHandle.dispose();
         }
         // Runs on every path, releasing the connection whether or not the request succeeded.
         httpsConnection.disconnect();
      }
      results.put(entry.put("ms", (System.nanoTime() - start) / 1000000L));
      return results.toString();
   }

   public static Set singletonSet(Object element) {
      return Collections.singleton(element);
   }

   /**
    * No arguments give the empty set and one gives a singleton. Otherwise a LinkedHashSet keeps
    * first-seen order and drops duplicates, so newSet("a", "b", "a") iterates a, b.
    */
   public static Set newSet(Object... elements) {
      int length = elements.length;
      if(length == 0) {
         return SetsKt.emptySet();
      }
      if(length == 1) {
         return singletonSet(elements[0]);
      }
      // mapCapacity sizes the table for every element, so the adds never trigger a resize.
      LinkedHashSet set = new LinkedHashSet<>(MapsKt.mapCapacity(elements.length));
      for(int index = 0; index < elements.length; ++index) {
         set.add(elements[index]);
      }
      return set;
   }

   // Scrambles the bits of a hash code
   public static int mixHash(int hashCode) {
      // Multiplies by the MurmurHash3 32-bit constant c1, rotates left by 15, then multiplies by
      // c2. Each long product is cast to int, keeping its low 32 bits exactly as int overflow
      // would.
      return (int)(Integer.rotateLeft((int)((long)hashCode * -862048943L), 15) * 461845907L);
   }

   public static int mixedHashCode(Object value) {
      // A null value hashes as 0, and mixHash(0) is 0.
      return mixHash(value == null ? 0 : value.hashCode());
   }

   public static void warn(String tag, String message) {
      synchronized(LOCK) {
         // With a null throwable, formatLogMessage returns the message unchanged.
         Log.w(tag, formatLogMessage(message, null));
      }
   }

   public static void warn(String tag, String message, Throwable throwable) {
      synchronized(LOCK) {
         Log.w(tag, formatLogMessage(message, throwable));
      }
   }

   public static void writeLittleEndian(ByteArrayOutputStream stream, long value, int byteCount) throws IOException {
      byte[] bytes = new byte[byteCount];

      for(int index = 0; index < byteCount; ++index) {
         // Writes the least significant byte first: value 0x1234 with byteCount 2 writes {0x34,
         // 0x12}, and bits above byteCount * 8 are dropped.
         bytes[index] = (byte)((int)(value >> index * 8 & 255L));
      }

      stream.write(bytes);
   }

   public static void writeUInt16(ByteArrayOutputStream stream, int value) throws IOException {
      // Only the low 16 bits are written, so 65536 writes {0, 0}.
      writeLittleEndian(stream, value, 2);
   }

   public static final int hexDigitValue(char digit) {
      // ':' follows '9' and 'g' follows 'f', so these are the inclusive ranges 0-9 and a-f; 'c' -
      // 87 gives 12.
      if('0' <= digit && digit < ':') {
         return digit - 48;
      }
      if('a' <= digit && digit < 'g') {
         return digit - 87;
      }
      if('A' > digit || digit >= 'G') {
         throw new IllegalArgumentException("Unexpected hex digit: " + digit);
      }
      // Upper case is accepted as well: 'C' - 55 gives 12.
      return digit - 55;
   }

   public static final MatchResult findMatch(Matcher matcher, int from, CharSequence input) {
      // find(from) resets the matcher and searches from index from; with no match the result is
      // null.
      if(!matcher.find(from)) {
         return null;
      }
      // kotlin keeps its Matcher-backed MatchResult private, so the match is taken through Regex.
      return new Regex(matcher.pattern()).find(input, from);
   }

   // Appends the indented stack trace, or a short note when the cause is a missing network
   public static String formatLogMessage(String message, Throwable throwable) {
      String details;
      if(throwable != null) {
         synchronized(LOCK) {
            Throwable cause = throwable;
            // Follows the cause chain. The first UnknownHostException found anywhere in it
            // replaces the whole trace with a short note; reaching the end of the chain without
            // one uses the full trace.
            while(true) {
               if(cause == null) {
                  // Tabs become four spaces so the trace lines up with the two-space indent added
                  // below.
                  details = Log.getStackTraceString(throwable).trim().replace("\t", "    ");
                  break;
               }
               if(cause instanceof UnknownHostException) {
                  details = "UnknownHostException (no network)";
                  break;
               }
               cause = cause.getCause();
            }
         }
      } else {
         details = null;
      }
      // Each detail line is indented two spaces: message "m" with details "A\nB" gives "m\n  A\n
      // B\n". Null or empty details return the message alone.
      return !TextUtils.isEmpty(details) ? message + "\n  " + details.replace("\n", "\n  ") + "\n" : message;
   }

   // Sums the penalty for runs of five or more equal cells along rows or columns
   public static int runPenalty(ByteMatrix matrix, boolean horizontal) {
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      // For rows the outer loop walks y and the inner loop walks x, and for columns the reverse;
      // getArray is indexed [y][x].
      int outerLimit = horizontal ? height : width;
      int innerLimit = horizontal ? width : height;
      byte[][] cells = matrix.getArray();
      int penalty = 0;
      for(int outer = 0; outer < outerLimit; ++outer) {
         // previous restarts at -1 on each line, and the first cell leaves runLength at 1
         // whichever branch it takes, so a run never spans two lines.
         byte previous = -1;
         int runLength = 0;
         for(int inner = 0; inner < innerLimit; ++inner) {
            byte cell;
            if(horizontal) {
               cell = cells[outer][inner];
            } else {
               cell = cells[inner][outer];
            }
            if(cell == previous) {
               ++runLength;
            } else {
               if(runLength >= 5) {
                  // A run of n cells adds n - 2, which is 3 for five cells plus one for each extra
                  // cell; a run of 7 adds 5.
                  penalty += runLength - 2;
               }
               runLength = 1;
               previous = cell;
            }
         }
         // Counts a run that reaches the end of the line, which the inner loop never closes.
         if(runLength >= 5) {
            penalty += runLength - 2;
         }
      }
      return penalty;
   }

   // Removes and returns the first timed-out node, or null after waiting; returns the head when the queue stayed idle
   public static AsyncTimeout awaitTimeout() throws InterruptedException {
      // okio keeps the timeout queue private, so its own awaitTimeout is called.
      return AsyncTimeout.Companion.awaitTimeout$okio();
   }

   public static void checkElementsNotNull(int count, Object[] array) {
      for(int index = 0; index < count; ++index) {
         // Only the first count entries are checked, and the message names the first null index.
         if(array[index] == null) {
            throw new NullPointerException(StringFormat.concat("at index ", index));
         }
      }
   }

   public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
      // ORing offset and byteCount gives a negative result if either is negative, so one test
      // covers both. Comparing size - offset avoids the overflow offset + byteCount could cause.
      // Example: size 10, offset 8, byteCount 3 throws because 2 < 3.
      if((offset | byteCount) < 0L || offset > size || size - offset < byteCount) {
         throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
      }
   }

   public static void checkRadix(int radix) {
      // Accepts 2 through 36 inclusive, the bases that digits plus 26 letters can express; 1 and
      // 37 throw.
      if(2 > radix || radix >= 37) {
         throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
      }
   }

   public static int checkedAdd(int first, int second) {
      // Adding in long cannot overflow for two ints, and the sum fits only if casting it to int
      // leaves it unchanged. Example: Integer.MAX_VALUE + 1 is 2147483648, whose int cast is
      // -2147483648, so it throws.
      long sum = (long)first + second;
      int result = (int)sum;
      if(sum != result) {
         throw new ArithmeticException("overflow: checkedAdd(" + first + ", " + second + ")");
      }
      return result;
   }

   public static void closeQuietly(DataSource source) {
      if(source != null) {
         try {
            // An IOException from close is ignored, and a null source is skipped.
            source.close();
         } catch (IOException e) {
         }
      }
   }

   public static byte[] compress(byte[] data) throws IOException {
      // Level 1 favours speed over ratio. The default Deflater wraps the deflate data in a zlib
      // header and checksum.
      Deflater deflater = new Deflater(1);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Closing the stream finishes the deflate output before toByteArray reads it. The finally
      // then ends the Deflater, which the stream leaves open when one is passed in, freeing its
      // native memory.
      try (DeflaterOutputStream deflaterStream = new DeflaterOutputStream(output, deflater)) {
         deflaterStream.write(data);
      } finally {
         deflater.end();
      }
      return output.toByteArray();
   }

   public static void copy(InputStream input, ByteArrayOutputStream output) throws IOException {
      byte[] buffer = new byte[8192];
      // Copies until read returns -1, leaving input open for the caller.
      for(int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
         output.write(buffer, 0, read);
      }
   }

   public static void debug(String tag, String message) {
      synchronized(LOCK) {
         Log.d(tag, formatLogMessage(message, null));
      }
   }

   public static void error(String tag, String message) {
      synchronized(LOCK) {
         Log.e(tag, formatLogMessage(message, null));
      }
   }

   public static void error(String tag, String message, Throwable throwable) {
      synchronized(LOCK) {
         Log.e(tag, formatLogMessage(message, throwable));
      }
   }

   public static final boolean charEquals(char first, char second, boolean ignoreCase) {
      if(first == second) {
         return true;
      }
      if(!ignoreCase) {
         return false;
      }
      char upperFirst = Character.toUpperCase(first);
      char upperSecond = Character.toUpperCase(second);
      // Comparing both the upper and lower forms matches characters whose case mappings do not
      // round-trip, which a single comparison would miss.
      return upperFirst == upperSecond || Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond);
   }

   public static String describeFailure(Exception e) {
      // The order of checks matters: SocketTimeoutException is an InterruptedIOException and
      // ConnectException is a SocketException, so each is caught before its broader type and every
      // exception gets exactly one label.
      if(e instanceof UnknownHostException) {
         return "DNS失败";
      } else if(e instanceof SSLException) {
         return "TLS失败";
      } else if(!(e instanceof SocketTimeoutException) && !(e instanceof InterruptedIOException)) {
         if(e instanceof ConnectException) {
            return "连接失败";
         } else {
            if(e instanceof SocketException) {
               String message = e.getMessage();
               // A SocketException whose message contains "reset", in any case, gets its own
               // label; other SocketExceptions share a second label.
               if(message != null && StringsKt.contains(message, "reset", true)) {
                  return "连接重置";
               }

               return "连接中断";
            }

            return "请求失败";
         }
      } else {
         return "超时";
      }
   }

   // Walks from segment to the first live segment whose id is at least id, appending new segments as needed
   public static final Object findSegment(Segment segment, long id, Function2 createSegment) {
      // kotlinx keeps the next links private, so its own findSegmentInternal walks them. It
      // returns the segment, or its CLOSED symbol when a next slot is closed.
      return ConcurrentLinkedListKt.findSegmentInternal(segment, id, createSegment);
   }

   public static MediaType parseMediaType(String value) {
      // okhttp keeps its media type patterns and constructor internal, so its own parser is called.
      return MediaType.get(value);
   }

   public static Protocol parseProtocol(String name) {
      // Matches exact lower-case names, so "HTTP/1.1" is not recognised; any other name goes to
      // Failures.fail with the name in the message.
      if(name.equals("http/1.0")) {
         return Protocol.HTTP_1_0;
      } else if(name.equals("http/1.1")) {
         return Protocol.HTTP_1_1;
      } else if(name.equals("h2_prior_knowledge")) {
         return Protocol.H2_PRIOR_KNOWLEDGE;
      } else if(name.equals("h2")) {
         return Protocol.HTTP_2;
      } else if(name.equals("spdy/3.1")) {
         return Protocol.SPDY_3;
      } else if(name.equals("quic")) {
         return Protocol.QUIC;
      }

      Failures.fail("Unexpected protocol: ".concat(name));
      return null;
   }

   public static final Class boxedClass(KClass kotlinClass) {
      Class type = JvmClassMappingKt.getJavaClass(kotlinClass);
      // Primitive classes map to their wrappers, such as int to Integer and void to Void;
      // reference types are returned as they are.
      if(type.isPrimitive()) {
         switch(type.getName()) {
         case "double":
            return Double.class;
         case "int":
            return Integer.class;
         case "byte":
            return Byte.class;
         case "char":
            return Character.class;
         case "long":
            return Long.class;
         case "void":
            return Void.class;
         case "boolean":
            return Boolean.class;
         case "float":
            return Float.class;
         case "short":
            return Short.class;
         default:
            break;
         }
      }

      return type;
   }

   public static void info(String tag, String message) {
      synchronized(LOCK) {
         Log.i(tag, formatLogMessage(message, null));
      }
   }

   public static boolean isDigit(char c) {
      // Accepts ASCII digits only, unlike Character.isDigit, which also accepts digits from other
      // scripts.
      return c >= '0' && c <= '9';
   }

   public static boolean isWhitespace(char c) {
      // isSpaceChar adds Unicode space separators that isWhitespace leaves out, such as the
      // no-break space U+00A0.
      return Character.isWhitespace(c) || Character.isSpaceChar(c);
   }

   public static byte[] readBytes(InputStream stream, int length) throws IOException {
      byte[] bytes = new byte[length];
      int read;

      for(int offset = 0; offset < length; offset += read) {
         // read may return fewer bytes than asked for, so the loop continues at the new offset
         // until length bytes have been read.
         read = stream.read(bytes, offset, length - offset);
         // A short stream throws, never returning a partly filled array.
         if(read < 0) {
            Failures.fail(StringFormat.concat("Not enough bytes to read: ", length));
            return null;
         }
      }

      return bytes;
   }

   public static byte[] readCompressed(FileInputStream stream, int compressedSize, int uncompressedSize) throws IOException {
      // The default Inflater expects zlib-wrapped data, the format compress writes.
      Inflater inflater = new Inflater();
      byte[] result;
      try {
         // The output array has exactly the expected size, and each inflate call is limited to the
         // remaining space, so it never writes past the array.
         result = new byte[uncompressedSize];
         byte[] buffer = new byte[2048];
         int totalRead = 0;
         int totalInflated = 0;
         // Stops when the inflater reaches the end of the data, when a preset dictionary is
         // needed, or once compressedSize bytes have been read.
         while(!inflater.finished() && !inflater.needsDictionary() && totalRead < compressedSize) {
            // Never reads past compressedSize, so any bytes after this entry stay in the stream.
            int read = stream.read(buffer, 0, Math.min(buffer.length, compressedSize - totalRead));
            if(read < 0) {
               throw new IllegalStateException("Invalid zip data. Stream ended after " + totalRead + " bytes. Expected " + compressedSize + " bytes");
            }

            inflater.setInput(buffer, 0, read);
            int remaining = uncompressedSize - totalInflated;
            try {
               totalInflated += inflater.inflate(result, totalInflated, remaining);
               totalRead += read;
            } catch (DataFormatException e) {
               // DataFormatException is rethrown as IllegalStateException, keeping only its
               // message.
               throw new IllegalStateException(e.getMessage());
            }
         }

         // After the loop, every compressed byte must have been consumed and the inflater must
         // report the end of the data.
         if(totalRead != compressedSize) {
            throw new IllegalStateException("Didn't read enough bytes during decompression. expected=" + compressedSize + " actual=" + totalRead);
         }

         if(!inflater.finished()) {
            throw new IllegalStateException("Inflater did not finish");
         }
      } finally {
         // Frees the inflater's native memory on both success and failure.
         inflater.end();
      }

      return result;
   }
}
