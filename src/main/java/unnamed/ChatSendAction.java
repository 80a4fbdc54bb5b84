/*
 * Takes a Boolean flag and a non-null String and hands both to v70.C. It also passes the request's
 * d field, nj.b, a new pd0 built from the handler and the request, and 2, then returns rw0.a
 * immediately.
 */
package unnamed;

public final class ChatSendAction implements av {
    public final PaymentRequest scope;
    public final p9 handler;

    public ChatSendAction(PaymentRequest scope, p9 handler) {
        this.scope = scope;
        this.handler = handler;
    }

    @Override
    public final Object e(Object obj, Object obj2) {
        boolean booleanValue = ((Boolean) obj).booleanValue();
        String str = (String) obj2;
        // Throws NullPointerException on a null string before anything is scheduled.
        str.getClass();
        PaymentRequest paymentRequest = this.scope;
        v70.C((de) paymentRequest.d, nj.b, new pd0(this.handler, paymentRequest, booleanValue, str, null), 2);
        return rw0.a;
    }
}
