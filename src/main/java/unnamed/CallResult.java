package unnamed;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;

/**
 * The result handed to a method call that arrived as a binary message (Flutter's incoming method
 * call handler): it encodes the answer with the channel's codec and replies. handler is the
 * MediaBridge serving the channel.
 */
public final class CallResult implements MethodChannel.Result {
    public final int kind;
    public final MediaBridge handler;
    public final BinaryMessenger.BinaryReply reply;

    public CallResult(int kind, MediaBridge handler, BinaryMessenger.BinaryReply reply) {
        this.kind = kind;
        this.handler = handler;
        this.reply = reply;
    }

    private MethodCodec codec() {
        return ((MethodChannel) handler.secondary).codec;
    }

    @Override
    public void success(Object result) {
        reply.reply(codec().encodeSuccessEnvelope(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply.reply(codec().encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        reply.reply(null);
    }
}
