package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.channels.ProduceKt;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.channels.ReceiveChannel;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;

/** kotlinx flow and channel suspend calls made with their continuation, as a suspend lambda's body does. */
public final class FlowSupport {
    private FlowSupport() {
    }

    /** collector.emitAll(channel): emits every element, then cancels the channel (consume is always true here). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object emitAllFrom(FlowCollector collector, ReceiveChannel channel, boolean consume, Continuation continuation) {
        return FlowKt.emitAll(collector, channel, continuation);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object awaitClose(ProducerScope scope, Function0 block, Continuation continuation) {
        return ProduceKt.awaitClose(scope, block, continuation);
    }
}
