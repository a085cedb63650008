/*
 * Stand-in for Google Play Billing's BillingClient (not served here). It plays the Play Store on
 * the device, plainly: the store's products are a catalogue that a caller fills; startConnection
 * answers setupResponseCode (OK unless a test set another); a billing flow answers unpaid
 * (USER_CANCELED, no purchases) unless a test's own call queued a purchase, which it then reports
 * and keeps as owned; consume and acknowledge work on the owned purchases. Before a successful
 * connection every call answers SERVICE_DISCONNECTED. Listeners are called on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** Stand-in only: the store's products. */
    public static final List<ProductDetails> catalogue = new ArrayList<>();
    /** Stand-in only: the purchases this device owns. */
    public static final List<Purchase> owned = new ArrayList<>();
    /** Stand-in only: purchases that a test queued; each billing flow reports the oldest. */
    public static final List<Purchase> queued = new ArrayList<>();
    /** Stand-in only: the code that startConnection answers. */
    public static int setupResponseCode = BillingResponseCode.OK;

    /** Stand-in only: an empty store that connects. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        queued.clear();
        setupResponseCode = BillingResponseCode.OK;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        int code = setupResponseCode;
        mainHandler.post(() -> {
            ready = code == BillingResponseCode.OK;
            listener.onBillingSetupFinished(new BillingResult(code, ready ? "" : "Setup failed."));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : ready ? catalogue : List.<ProductDetails>of()) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (product.productId.equals(details.getProductId()) && product.productType.equals(details.getProductType())) {
                    found.add(details);
                }
            }
        }
        BillingResult result = answer(true, 0, null);
        mainHandler.post(() -> listener.onProductDetailsResponse(result, found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = answer(!queued.isEmpty(), BillingResponseCode.USER_CANCELED, "The user left the purchase unpaid.");
        List<Purchase> bought = null;
        if (result.getResponseCode() == BillingResponseCode.OK) {
            bought = List.of(queued.remove(0));
            owned.addAll(bought);
        }
        List<Purchase> purchases = bought;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        return answer(true, 0, null);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = ownedPurchase(params.purchaseToken);
        BillingResult result = answer(purchase != null, BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.");
        owned.remove(purchase);
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = ownedPurchase(params.purchaseToken);
        BillingResult result = answer(purchase != null, BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.");
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /** Answers the owned purchases whose product the catalogue lists under the asked type. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : ready ? owned : List.<Purchase>of()) {
            for (ProductDetails details : catalogue) {
                if (purchase.getProducts().contains(details.getProductId()) && details.getProductType().equals(params.productType)) {
                    found.add(purchase);
                    break;
                }
            }
        }
        BillingResult result = answer(true, 0, null);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    /** The owned purchase with this token, or null; none before a successful connection. */
    private Purchase ownedPurchase(String purchaseToken) {
        for (Purchase purchase : ready ? owned : List.<Purchase>of()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /** SERVICE_DISCONNECTED before a successful connection, else OK when ok holds, else the failure. */
    private BillingResult answer(boolean ok, int failure, String debugMessage) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the store.");
        }
        return ok ? new BillingResult(BillingResponseCode.OK, "") : new BillingResult(failure, debugMessage);
    }
}
