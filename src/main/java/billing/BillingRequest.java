package billing;

/**
 * A payment-bridge request that BridgeMessages.parse accepted: params only for purchase,
 * purchaseToken only for acknowledge.
 */
public final class BillingRequest {
    public final String id;
    public final String type;
    public final purchase.PurchaseParams params;
    public final String purchaseToken;

    public BillingRequest(String id, String type, purchase.PurchaseParams params, String purchaseToken) {
        this.id = id;
        this.type = type;
        this.params = params;
        this.purchaseToken = purchaseToken;
    }
}
