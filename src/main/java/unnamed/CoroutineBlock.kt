@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import io.flutter.plugin.common.MethodCall
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.internal.ChannelFlow

/**
 * Two coroutine bodies SuspendTask runs. Kind 1 is a channel flow's producer: it collects the
 * flow into the producer scope. Kind 3 answers one call of the VIP channel (first: the call,
 * second: the channel's PaymentRequest) with a map for Dart; any failure is left to the caller,
 * which rejects the call.
 */
class CoroutineBlock(
    private val first: Any?,
    private val second: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend (Any?) -> Any? {
    constructor(first: Any?, completion: Continuation<Any?>?, kind: Int) : this(first, null, completion, kind)

    override suspend fun invoke(scope: Any?): Any? {
        if (kind == 1) {
            (first as ChannelFlow<Any?>).collectTo(scope as ProducerScope<Any?>)
            return Unit
        }
        val call = first as MethodCall
        val vip = second as PaymentRequest
        val context = vip.activity
        val manager = VipManager.INSTANCE
        when (call.method) {
            "localStatus" -> manager.checkVipStatus(context)
            "purchasePreflight" -> {
                // The device id is the VIP machine id; without it queryVip refuses before any request.
                val result = ActivationTask(null, { null }, null).queryVip(VipManager.getMachineId(context) ?: "", PaymentApiClient())
                // Every check passed and the recharge page answered: Dart may show the recharge entry.
                return statusMap() + mapOf("isVip" to result.isVip)
            }
            "refresh" -> {
                val result = PaymentApiClient().queryVipStatus(VipManager.getMachineId(context) ?: "")
                // A licence in the answer is stored and must verify before it counts.
                if (result.offlineLicense.isNotBlank()) {
                    context.getSharedPreferences("h2read_vip_prefs", 0).edit().putString("offline_rsa_license", result.offlineLicense).apply()
                }
                manager.checkVipStatus(context)
            }
            "redeem" -> {
                val redeem = RedeemCardCoroutine(call.argument<String>("card") ?: "", context, call.argument<String>("token") ?: "", null)
                val answer = kotlinx.coroutines.coroutineScope { (redeem as suspend kotlinx.coroutines.CoroutineScope.() -> Any?).invoke(this) } as Pair<*, *>
                return statusMap() + mapOf("success" to answer.first, "message" to answer.second)
            }
        }
        return statusMap()
    }

    private fun statusMap(): Map<String, Any?> {
        val status = VipManager.vipStatus.value as VipStatus
        return mapOf(
            "active" to status.active,
            "permanent" to status.permanent,
            "trial" to status.trial,
            "expireTime" to status.expireTime,
            "description" to status.description,
            "daysLeft" to status.daysLeft,
        )
    }
}
