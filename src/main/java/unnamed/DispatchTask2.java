/*
 * Runnable whose kind selects the job to run, with owner and target cast to different types for
 * each kind. Kind 0 resolves a host name off the caller's thread and resumes a continuation with
 * up to eight unique addresses. Kind 1 reports a player session's position and reposts itself.
 * Kind 3 drains a serial task queue. Kind 2 and every other kind resume a continuation
 * undispatched on the target dispatcher.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.List;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;

public final class DispatchTask2 implements Runnable {
    public final int kind;
    /**
     * Not final because kind 3 replaces it with each task it takes from the queue.
     */
    public Object target;
    public final Object owner;

    public DispatchTask2(int kind, Object target, Object owner) {
        this.kind = kind;
        this.target = target;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object owner = this.owner;
        switch (kind) {
            case 0: {
                // Resolves the host name and resumes the waiting continuation with the addresses
                CancellableContinuation continuation = (CancellableContinuation) owner;
                List list;
                try {
                    String host = (String) this.target;
                    List addresses;
                    try {
                        InetAddress[] allByName = InetAddress.getAllByName(host);
                        addresses = ArraysKt.toList(allByName);
                    } catch (NullPointerException e) {
                        UnknownHostException unknownHost = new UnknownHostException("Broken system behaviour for dns lookup of "
                                .concat(host));
                        unknownHost.initCause(e);
                        throw unknownHost;
                    }
                    // A LinkedHashSet drops duplicate addresses but keeps their resolver order,
                    // and only the first 8 are kept. The UnknownHostException thrown above is
                    // caught here as well, so any failure resumes with an empty list.
                    list = CollectionsKt.take(CollectionsKt.toList(new LinkedHashSet<>(addresses)), 8);
                } catch (Exception e) {
                    list = CollectionsKt.emptyList();
                }
                // A cancelled continuation is not resumed.
                if (continuation.isActive()) {
                    continuation.resumeWith(list);
                }
                return;
            }
            case 1: {
                // Reports the playback position and reschedules itself while the session is open
                DramaPlayerBridge bridge = (DramaPlayerBridge) owner;
                ActivationRequest session = (ActivationRequest) this.target;
                ExoPlayer player = session.player;
                if (player != null && !session.closed) {
                    long position = player.getCurrentPosition();
                    // A negative position is reported as 0, and a negative duration as 0 as well.
                    Long positionValue = position < 0L ? 0L : position;
                    Pair positionPair = new Pair("ms", positionValue);
                    long duration = player.getDuration();
                    long durationValue = duration >= 0L ? duration : 0L;
                    Pair[] values = new Pair[2];
                    values[0] = positionPair;
                    Long durationBoxed = durationValue;
                    values[1] = new Pair("duration", durationBoxed);
                    // sendEvent drops the event if this session is no longer the bridge's current
                    // one.
                    DramaPlayerBridge.sendEvent(bridge, session, "position", MapsKt.mapOf(values));
                    // Reposts every 500 ms. The loop ends once the player is gone or the session
                    // is closed, and stopCurrentSession also removes any pending post.
                    bridge.handler.postDelayed(this, 500L);
                }
                return;
            }
            case 2:
                ((CancellableContinuation) owner).resumeUndispatched((CoroutineDispatcher) this.target, Unit.INSTANCE);
                return;
            case 3: {
                // Runs queued tasks, handing back to the dispatcher after 16 in a row when it asks for it
                SerialDispatcher serial = (SerialDispatcher) owner;
                CoroutineDispatcher dispatcher = serial.dispatcher;
                int count = 0;
                do {
                    try {
                        ((Runnable) this.target).run();
                    } catch (Throwable e) {
                        CoroutineExceptionHandlerKt.handleCoroutineException(EmptyCoroutineContext.INSTANCE, e);
                    }
                    // Stops as soon as the queue is empty; otherwise the next task is run on the
                    // following pass.
                    Runnable next = serial.nextTask();
                    if (next == null) {
                        return;
                    }
                    this.target = next;
                } while (++count < 16 || !dispatcher.isDispatchNeeded(serial));
                // This runnable is re-dispatched with the next task still in target, so the
                // remaining tasks continue on a later dispatch.
                dispatcher.dispatch(serial, this);
                return;
            }
            default:
                ((CancellableContinuation) owner).resumeUndispatched((CoroutineDispatcher) this.target, Unit.INSTANCE);
                return;
        }
    }

    /**
     * The boolean only selects this overload, and it takes owner before target.
     */
    public DispatchTask2(Object owner, Object target, int kind, boolean marker) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }
}
