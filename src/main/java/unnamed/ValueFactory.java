package unnamed;

import com.welrarex.sevennovel.data.SignUtils;

import kotlin.jvm.functions.Function0;

/**
 * Produces one value, chosen by kind; handed to a lazy holder, it runs once on first use.
 */
public final class ValueFactory implements Function0 {
    public final int kind;

    public ValueFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 5:
                // The HMAC signing key: SignUtils.keyBytes, which the h2sec library fills when it
                // loads. Without the library the bytes stay as the class declares them.
                return SignUtils.keyBytes;
            default:
                throw new IllegalArgumentException("ValueFactory kind " + this.kind);
        }
    }
}
