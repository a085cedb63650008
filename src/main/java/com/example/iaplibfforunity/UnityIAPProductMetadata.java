/*
 * Copies one product's store details into final fields at construction, then ToJson renders them
 * as one element of the products array that RecieveProductInfo sends to Unity.
 */
package com.example.iaplibfforunity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What Unity learns of one product. The price comes from the one-time offer, or for a
 * subscription from its first offer's first pricing phase.
 */
public class UnityIAPProductMetadata {
    private final String productId;
    private final String type;
    private final String localizedTitle;
    private final String localizedDescription;
    private final String localizedPriceString;
    private final long priceAmountMicros;
    private final String isoCurrencyCode;

    public UnityIAPProductMetadata(boolean isInapp, String productId, ProductDetails productDetails) {
        this.productId = productId;
        // The type is the billing library's constant, "inapp" or "subs", so it matches the
        // top-level type of the message.
        this.type = isInapp ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
        this.localizedTitle = productDetails.getTitle();
        this.localizedDescription = productDetails.getDescription();
        // isInapp picks which offer to read. For a subscription only the first offer's first
        // pricing phase is used, so later offers or phases never reach Unity, and an empty offer
        // or phase list makes get(0) throw.
        if (isInapp) {
            ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
            localizedPriceString = offer.getFormattedPrice();
            priceAmountMicros = offer.getPriceAmountMicros();
            isoCurrencyCode = offer.getPriceCurrencyCode();
        } else {
            ProductDetails.PricingPhase phase = productDetails.getSubscriptionOfferDetails().get(0)
                    .getPricingPhases().getPricingPhaseList().get(0);
            localizedPriceString = phase.getFormattedPrice();
            priceAmountMicros = phase.getPriceAmountMicros();
            isoCurrencyCode = phase.getPriceCurrencyCode();
        }
    }

    /**
     * localizedPrice is the price in currency units, from the price in micros.
     */
    public JSONObject ToJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", productId);
        json.put("type", type);
        json.put("localizedTitle", localizedTitle);
        json.put("localizedDescription", localizedDescription);
        json.put("localizedPriceString", localizedPriceString);
        // Dividing by the double 1000000.0 avoids integer division: 1990000 micros becomes 1.99,
        // where dividing by 1000000 would give 1.
        json.put("localizedPrice", priceAmountMicros / 1000000.0);
        json.put("isoCurrencyCode", isoCurrencyCode);
        return json;
    }
}
