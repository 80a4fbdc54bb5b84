/*
 * One suspend lambda class with two jobs chosen by variant. Variant 0 closes a DataRef, or the
 * VideoSource when there is no DataRef, and ignores any error. Variant 1 redeems an activation
 * code. It normalizes the code and posts it as JSON with the machine ID and an optional token. It
 * then turns the reply into a Pair of success flag and user message, updating the stored license
 * or the VIP status on success. invoke creates a fresh copy through create and runs invokeSuspend
 * on it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class RedeemCardCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int variant;
    /**
     * Variant 0 copies get the coroutine scope here in create. Variant 1 holds the code string
     * passed to its constructor.
     */
    public Object input;
    public final Object context;
    public final Object extra;

    public RedeemCardCoroutine(DataRef dataRef, VideoSource videoSource, Continuation continuation) {
        super(2, continuation);
        variant = 0;
        context = dataRef;
        extra = videoSource;
    }

    public RedeemCardCoroutine(String str, Context context, String str2, Continuation continuation) {
        super(2, continuation);
        variant = 1;
        input = str;
        this.context = context;
        extra = str2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int variant = this.variant;
        Unit unit = Unit.INSTANCE;
        CoroutineScope coroutineScope2 = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (variant) {
            case 0:
                ((RedeemCardCoroutine) create(continuation, coroutineScope2)).invokeSuspend(unit);
                return unit;
            default:
                RedeemCardCoroutine r2 = (RedeemCardCoroutine) create(continuation, coroutineScope2);
                return r2.invokeSuspend(unit);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Swaps the argument order into the two-argument overload below.
        return create(completion, value);
    }

    public final Continuation create(Continuation completion, Object value) {
        int variant = this.variant;
        Object obj2 =  this.extra;
        Object obj3 =  this.context;
        Continuation continuation = completion;
        switch (variant) {
            case 0:
                RedeemCardCoroutine disposableReleaseCoroutine = new RedeemCardCoroutine((DataRef) obj3, (VideoSource) obj2, continuation);
                disposableReleaseCoroutine.input = value;
                return disposableReleaseCoroutine;
            default:
                // Variant 1 copies keep the code string and ignore value, so the scope is not
                // stored.
                return new RedeemCardCoroutine((String) this.input, (Context) obj3, (String) obj2, continuation);
        }
    }

    @Override
    public final Object invokeSuspend(Object input) {
        int variant = this.variant;
        Object extra = this.extra;
        Object context = this.context;
        switch (variant) {
            case 0:
                CoroutineScope coroutineScope2 = (CoroutineScope) this.input;
                ObjectUtils.throwOnFailure(input);
                DataRef dataRef = (DataRef) context;
                VideoSource videoSource = (VideoSource) extra;
                try {
                    // Only one resource is closed: the DataRef when present, otherwise the
                    // VideoSource.
                    if (dataRef != null) {
                        dataRef.close();
                    } else if (videoSource != null) {
                        videoSource.close();
                    }
                } catch (Throwable unused) {
                }
                return Unit.INSTANCE;
            default:
                Context context2 = (Context) context;
                ObjectUtils.throwOnFailure(input);
                String str = (String) this.input;
                // Trimmed and upper-cased with Locale.ROOT so the result does not depend on the
                // device language, turning "  ab12 " into "AB12". A blank result returns failure
                // before any network call.
                String upperCase = TextUtils2.trim(str).toString().toUpperCase(Locale.ROOT);
                Objects.requireNonNull(upperCase);
                if (TextUtils2.isBlank(upperCase)) {
                    return new Pair(Boolean.FALSE, "请输入有效的激活卡密");
                }
                VipManager vipManager = VipManager.INSTANCE;
                String machineId = VipManager.getMachineId(context2);
                String str2 = (String) extra;
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("card_code", upperCase);
                    jSONObject.put("machine_id", machineId);
                    // The token field is sent only when the token is not blank.
                    if (!TextUtils2.isBlank(str2)) {
                        jSONObject.put("token", str2);
                    }
                    String jSONObject2 = jSONObject.toString();
                    Objects.requireNonNull(jSONObject2);
                    Pattern pattern = null;
                    RequestBody requestBody = RequestBody.create(jSONObject2, MediaType.parse("application/json; charset=utf-8"));
                    Request.Builder builder = new Request.Builder();
                    builder.url((SignedDomainResolver.originFor("vip") + "/api").concat("/account.php?action=vip_redeem"));
                    builder.method("POST", requestBody);
                    Request request = builder.build();
                    Response newCall = VipManager.httpClient.newCall(request).execute();
                    ResponseBody body = newCall.body();
                    String str3;
                    if (body != null) {
                        str3 = body.string();
                    } else {
                        str3 = null;
                    }
                    // A missing body becomes an empty string, which the JSONObject constructor
                    // rejects, so it ends in the network failure result.
                    String responseText = str3 == null ? "" : str3;
                    newCall.close();
                    JSONObject jSONObject3 = new JSONObject(responseText);
                    boolean z = jSONObject3.optBoolean("success", false);
                    String optString;
                    // success defaults to false, so a reply without it takes the error branch with
                    // its error field or a default message.
                    if (z) {
                        optString = jSONObject3.optString("offline_license", "");
                        optString.getClass();
                        // A non-blank offline_license is saved before tryOfflineLicense runs. When
                        // that call returns true, the server message is returned and the expiry
                        // fields below are not read.
                        if (!TextUtils2.isBlank(optString)) {
                            SharedPreferences sharedPreferences = context2.getSharedPreferences("h2read_vip_prefs", 0);
                            sharedPreferences.getClass();
                            sharedPreferences.edit().putString("offline_rsa_license", optString).apply();
                        }
                        if (vipManager.tryOfflineLicense(context2)) {
                            optString = jSONObject3.optString("message", "VIP 特权激活成功！");
                            return new Pair(Boolean.TRUE, optString);
                        }
                        long optLong = jSONObject3.optLong("expire_time", 0L);
                        boolean optBoolean = jSONObject3.optBoolean("is_permanent", false);
                        boolean z2;
                        // Permanent when is_permanent is true or expire_time is at least
                        // 9999999999.
                        if (!optBoolean && optLong < 9999999999L) {
                            z2 = false;
                        } else {
                            z2 = true;
                        }
                        long longValue = ((Number) vipManager.readClock(context2).getFirst()).longValue();
                        int i;
                        if (z2) {
                            i = 99999;
                        } else {
                            // 剩余天数，已过期时为 0
                            int days = (int) ((optLong - longValue) / 86400L + 1L);
                            i = days >= 0 ? days : 0;
                        }
                        // expire_time is multiplied by 1000 for Date, so it is in seconds. A
                        // permanent status gets a fixed label and 99999 days instead.
                        String format = z2 ? "永久 VIP" : new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(optLong * 1000L));
                        Objects.requireNonNull(format);
                        VipManager.vipStatus.setValue(new VipStatus(true, z2, false, optLong, format, i));
                        optString = jSONObject3.optString("message", "VIP 特权激活成功！");
                        return new Pair(Boolean.TRUE, optString);
                    } else {
                        optString = jSONObject3.optString("error", "兑换失败，请检查卡密");
                        return new Pair(Boolean.FALSE, optString);
                    }
                } catch (Exception unused2) {
                    Log.e("VipManager", "redeemCard request failed");
                    return new Pair(Boolean.FALSE, "网络请求失败，请检查手表网络连接");
                }
        }
    }
}
