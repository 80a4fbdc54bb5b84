/*
 * Holds the suspended state of PaymentApiClient.fetchRechargePage, namely the client, the resume
 * label and the last result, and re-enters that method when it is resumed.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RechargePageContinuation extends ContinuationImpl {
    public final PaymentApiClient client;
    public int label;
    public Object result;

    public RechargePageContinuation(PaymentApiClient paymentApiClient, Continuation completion) {
        super(completion);
        this.client = paymentApiClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit of label is set before re-entering with this same object, after result has
        // taken the resumed value.
        this.label |= Integer.MIN_VALUE;
        return this.client.fetchRechargePage(this);
    }
}
