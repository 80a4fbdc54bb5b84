/*
 * Client for the short-drama HTTP API. requestApi builds a signed GET to the resolved API origin
 * under /api/shortdrama/, sends it on one shared OkHttpClient and turns the status into an
 * exception or a parsed JSON object; parseShow and fetchVariants turn such objects into models.
 * authToken, deviceId and quota are process-wide volatile state: the first two are sent as headers
 * when non-blank, and quota is replaced whenever a response carries a quota object. Checked
 * exceptions leave these methods undeclared through sneakyThrow.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import kotlin.text.Charsets;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ShortDramaApi {

   /**
    * Shared client: 10 s to connect, 25 s per read, 30 s for the whole call, and no redirect
    * following, so a 3xx reply reaches the status checks and fails as non-successful.
    */
   public static final OkHttpClient client;
   /**
    * An empty string means no token; blank values are never sent as headers.
    */
   public static volatile String authToken;
   public static volatile String deviceId;
   public static volatile ActivationLog quota;

   static {
      authToken = "";
      deviceId = "";
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      builder.connectTimeout(10L, TimeUnit.SECONDS);
      builder.readTimeout(25L, TimeUnit.SECONDS);
      builder.callTimeout(30L, TimeUnit.SECONDS);
      builder.followRedirects(false);
      client = builder.build();
   }

   /**
    * id and title are required (getString throws JSONException when absent) and the id must pass
    * validation; cover and intro default to empty and episode_count to 0.
    */
   public static final DramaSeries parseShow(JSONObject json) throws JSONException {
      String id = json.getString("id");
      requireValidId(id);
      String title = json.getString("title");
      String cover = json.optString("cover");
      String intro = json.optString("intro");
      int episodeCount = json.optInt("episode_count");
      return new DramaSeries(id, title, cover, intro, episodeCount);
   }

   public static JSONObject requestApi(String path, Map map) {
      try {
         String fallback = "";
         // The tested literal is blank, so this branch is always taken: the resolver is refreshed
         // whenever an app context is set, and the base is always the resolved "api" origin.
         if (TextUtils2.isBlank("")) {
            SignedDomainResolver resolver = SignedDomainResolver.INSTANCE;
            Context context = SignedDomainResolver.appContext;
            if (context != null) {
               resolver.refresh(context);
            }
         }

         String base;
         if (TextUtils2.isBlank("")) {
            base = SignedDomainResolver.originFor("api");
         } else {
            base = "";
         }

         HttpUrl.Builder baseBuilder = new HttpUrl.Builder();
         String error = null;
         baseBuilder.parse$okhttp(null, base);
         HttpUrl baseUrl = baseBuilder.build();
         // Only HTTPS, or plain HTTP to local/emulator hosts, is accepted
         if (!ObjectUtils.areEqual(baseUrl.scheme(), "https")
               && !CollectionsKt.listOf(new String[]{"127.0.0.1", "10.0.2.2", "localhost"}).contains(baseUrl.host())) {
            Failures.fail("Failed requirement.");
            return null;
         }

         // Trailing slashes are trimmed from the base so exactly one separator precedes
         // /api/shortdrama/ and the caller's path.
         String url = StringFormat.concat(TextUtils2.trimEnd(base, '/'), "/api/shortdrama/", path);
         HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
         urlBuilder.parse$okhttp(null, url);
         HttpUrl.Builder queryBuilder = urlBuilder.build().newBuilder();
         // Entries become query parameters; keys and values must be Strings or the casts fail.
         for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            queryBuilder.addQueryParameter((String) entry.getKey(), (String) entry.getValue());
         }

         Pair[] signHeaders = new Pair[3];
         HttpUrl requestUrl = queryBuilder.build();
         Request.Builder request = new Request.Builder();
         request.url(requestUrl);
         // The encoded path plus "?query" (only when a query exists) is what gets signed, so it
         // must match exactly what the request sends.
         String pathAndQuery = requestUrl.encodedPath() + (requestUrl.encodedQuery() != null ? "?" + requestUrl.encodedQuery() : "");
         // The timestamp is in whole seconds; the nonce is the first 12 characters of a random
         // UUID with its dashes removed.
         String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
         String uuid = UUID.randomUUID().toString();
         String nonce = TextUtils2.take(uuid.replace("-", ""), 12);
         // Request signature: HMAC-SHA256 over "METHOD|path|timestamp|nonce"
         Mac mac = Mac.getInstance("HmacSHA256");
         mac.init(new SecretKeySpec(SignKeys.secretKey, "HmacSHA256"));
         // The method is always GET; upper-casing with Locale.ROOT keeps the signed text the same
         // in every locale.
         String method = "GET".toUpperCase(Locale.ROOT);
         byte[] payload = (method + "|" + pathAndQuery + "|" + timestamp + "|" + nonce).getBytes(Charsets.UTF_8);
         byte[] digest = mac.doFinal(payload);
         // Each digest byte is formatted by the mapper and the results are concatenated with no
         // separator and no length limit.
         String signature = ArraysKt.joinToString(digest, "", "", "", -1, "...", new ValueMapper2(12));
         signHeaders[0] = new Pair("X-App-TS", timestamp);
         signHeaders[1] = new Pair("X-App-Nonce", nonce);
         signHeaders[2] = new Pair("X-App-Sign", signature);
         for (Map.Entry entry : (Set<Map.Entry>) MapsKt.mapOf(signHeaders).entrySet()) {
            request.header((String) entry.getKey(), (String) entry.getValue());
         }

         String token = ShortDramaApi.authToken;
         if (TextUtils2.isBlank(token)) {
            token = null;
         }
         if (token != null) {
            request.header("X-Auth-Token", token);
         }

         String device = ShortDramaApi.deviceId;
         if (TextUtils2.isBlank(device)) {
            device = null;
         }
         if (device != null) {
            request.header("X-Device-Id", device);
         }

         Request httpRequest = request.build();
         Response response;
         try {
            if (false) {
               throw new IOException();
            }
            OkHttpClient httpClient = client;
            // execute blocks the calling thread until a response arrives or the call timeout
            // expires.
            response = httpClient.newCall(httpRequest).execute();
         } catch (IOException e) {
            Failures.fail("\u77ed\u5267\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
            return null;
         }

         JSONObject result;
         try {
            int code = response.code();
            if (code == 402) {
               // Daily quota exhausted: pick up the updated quota and the server's message
               Object parsed;
               try {
                  ResponseBody errorBody = response.body();
                  String bodyText = errorBody != null ? errorBody.string() : null;
                  // At most the first 4096 characters of the error body are parsed, and a parse
                  // failure is captured as a Result failure and then treated as no JSON.
                  parsed = new JSONObject(TextUtils2.take(bodyText != null ? bodyText : fallback, 4096));
               } catch (Throwable e) {
                  parsed = kotlin.ResultKt.createFailure(e);
               }

               JSONObject errorJson = (JSONObject) (parsed instanceof kotlin.Result.Failure ? null : parsed);
               JSONObject quotaJson;
               if (errorJson != null) {
                  quotaJson = errorJson.optJSONObject("quota");
               } else {
                  quotaJson = null;
               }

               ActivationLog newQuota;
               if (quotaJson != null) {
                  // Missing quota fields default to vip false and used 0, and to -1 for limit and
                  // remaining.
                  newQuota = new ActivationLog(quotaJson.optBoolean("vip"), quotaJson.optInt("used"), quotaJson.optInt("limit", -1), quotaJson.optInt("remaining", -1));
               } else {
                  newQuota = null;
               }

               if (newQuota != null) {
                  quota = newQuota;
               }

               if (errorJson != null) {
                  String serverError = errorJson.optString("error");
                  if (serverError != null) {
                     // The server's message is shown only if it is non-blank and at most 80
                     // characters; a 120-character message, for example, falls back to the fixed
                     // text.
                     if (!TextUtils2.isBlank(serverError) && serverError.length() <= 80) {
                        error = serverError;
                     }
                     if (error == null) {
                        error = "\u4eca\u65e5\u514d\u8d39\u77ed\u5267\u5df2\u770b\u5b8c\uff0c\u5f00\u901a VIP \u4e0d\u9650\u96c6\u6570";
                     }
                  } else {
                     error = "\u4eca\u65e5\u514d\u8d39\u77ed\u5267\u5df2\u770b\u5b8c\uff0c\u5f00\u901a VIP \u4e0d\u9650\u96c6\u6570";
                  }
               } else {
                  error = "\u4eca\u65e5\u514d\u8d39\u77ed\u5267\u5df2\u770b\u5b8c\uff0c\u5f00\u901a VIP \u4e0d\u9650\u96c6\u6570";
               }

               // Thrown inside the inner try, so the catch below closes the response before it
               // propagates.
               throw new QuotaExceededException(error);
            }

            // 403 and 503 both mean the service is not open and raise the same exception.
            if (code == 503 || code == 403) {
               throw new ServiceUnavailableException("\u77ed\u5267\u670d\u52a1\u6682\u672a\u5f00\u653e");
            }

            if (!response.isSuccessful()) {
               String message;
               int failedCode = response.code();
               // 429 gets its own message; any other non-2xx status puts the code into the
               // message.
               if (failedCode == 429) {
                  message = "\u77ed\u5267\u8bf7\u6c42\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
               } else {
                  message = "\u77ed\u5267\u8bf7\u6c42\u5931\u8d25\uff08" + failedCode + "\uff09\uff0c\u8bf7\u91cd\u8bd5";
               }

               throw new IOException(message);
            }

            ResponseBody body = response.body();
            if (body == null) {
               throw new IOException("\u77ed\u5267\u54cd\u5e94\u4e3a\u7a7a");
            }

            // contentLength is -1 when the length is not declared, so only a declared size over 2
            // MiB is rejected here and an undeclared body is read in full.
            if (body.contentLength() > 2097152L) {
               throw new IOException("\u77ed\u5267\u54cd\u5e94\u8fc7\u5927");
            }

            ResponseBody bodySource = body;

            Object bytes;
            try {
               if (false) {
                  throw new IOException();
               }

               bytes = bodySource.bytes();
            } catch (IOException e) {
               throw new IOException("\u77ed\u5267\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
            }

            // A body that is not a JSON object throws JSONException, which is handled like any
            // other failure.
            result = new JSONObject(new String((byte[]) bytes, Charsets.UTF_8));
         } catch (Throwable failure) {
            try {
               throw failure;
            } finally {
               // closeFinally closes the response and attaches any close failure to the original
               // throwable before it propagates.
               ObjectUtils.closeFinally(response, failure);
            }
         }

         // On success the response is closed only after its body has been fully read and parsed.
         response.close();
         return result;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static void requireValidId(String id) {
      if (PlatformIds.isValidId(id)) {
         return;
      }
      Failures.fail("Failed requirement.");
   }

   /**
    * Both ids must come from the same source and be valid, and the response must echo both ids
    * back; otherwise the call fails before any variant is parsed.
    */
   public static ArrayList fetchVariants(String seriesId, String episodeId) {
      try {
         if (PlatformIds.isSameSource(seriesId, episodeId)) {
            requireValidId(seriesId);
            requireValidId(episodeId);
            JSONObject json = requestApi("play/" + seriesId + "/" + episodeId, MapsKt.emptyMap());
            if (ObjectUtils.areEqual(json.getString("series_id"), seriesId) && ObjectUtils.areEqual(json.getString("episode_id"), episodeId)) {
               JSONObject quotaJson = json.optJSONObject("quota");
               ActivationLog newQuota;
               if (quotaJson != null) {
                  newQuota = new ActivationLog(quotaJson.optBoolean("vip"), quotaJson.optInt("used"), quotaJson.optInt("limit", -1), quotaJson.optInt("remaining", -1));
               } else {
                  newQuota = null;
               }

               if (newQuota != null) {
                  quota = newQuota;
               }

               JSONArray variants = json.getJSONArray("variants");
               // At most 30 variants are used; with 45 in the array, indices 0 to 29 are read and
               // the rest are ignored.
               IntRange range = ObjectUtils.until(0, Math.min(variants.length(), 30));
               ArrayList list = new ArrayList<>(CollectionSizes.sizeOrDefault(range));
               Iterator iterator = range.iterator();

               while (true) {
                  IntIterator rangeIterator = (IntIterator) iterator;
                  if (!rangeIterator.hasNext()) {
                     return list;
                  }

                  JSONObject variantJson = variants.getJSONObject(rangeIterator.nextInt());
                  CacheRequest variant = CacheRequest.parseVariant(variantJson);
                  // Every variant must belong to the requested series
                  if (variant.isHls() != PlatformIds.usesHls(seriesId)) {
                     // A single mismatched variant fails the whole call instead of being skipped.
                     break;
                  }

                  list.add(variant);
               }

               Failures.fail("Failed requirement.");
               return null;
            }

            Failures.fail("Failed requirement.");
            return null;
         }

         Failures.fail("Failed requirement.");
         return null;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Erasure makes the cast unchecked, so any Throwable is rethrown unchanged without a throws
    * clause; the method never returns normally.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
