/*
 * Immutable holder: the constructor copies its five arguments into final fields, so a
 * PurchaseParams never changes once a BillingRequest holds it.
 */
package purchase;

/**
 * The purchase values BridgeMessages.parse validated; dynamicPriceToken may be null.
 */
public final class PurchaseParams {
    /**
     * An int, so an order number outside the 32-bit range cannot be carried.
     */
    public final int orderId;
    public final String sku;
    public final String skuType;
    public final String developerPayload;
    public final String dynamicPriceToken;

    public PurchaseParams(int orderId, String sku, String skuType, String developerPayload, String dynamicPriceToken) {
        this.orderId = orderId;
        this.sku = sku;
        this.skuType = skuType;
        this.developerPayload = developerPayload;
        this.dynamicPriceToken = dynamicPriceToken;
    }
}
