package unnamed;

public final class RechargePageContinuation extends fe {
    public final PaymentApiClient client;
    public int label;
    public Object result;

    public RechargePageContinuation(PaymentApiClient paymentApiClient, fe completion) {
        super(completion);
        this.client = paymentApiClient;
    }

    @Override
    public final Object g(Object obj) {
        this.result = obj;
        // The sign bit of label marks a resumed call. The lower bits keep the suspension point.
        this.label |= Integer.MIN_VALUE;
        return PaymentApiClient.loadRechargePage(this.client, this);
    }
}
