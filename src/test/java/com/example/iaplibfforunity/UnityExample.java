package com.example.iaplibfforunity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part, and no more: Robolectric launches MainActivity as Unity's launcher
 * activity, then this calls its public methods as a game does; the stand-in UnityPlayer prints
 * each message that Unity receives. Not a test: it asserts nothing, and the plain test run skips
 * it. Input (-D values): products (id:type:title:price in dollars, comma-separated) fill the
 * stand-in store's catalogue; inapp and subs are the ids to request; buy is the id to buy.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        for (String product : System.getProperty("products", "").split(",")) {
            String[] f = product.split(":");
            long micros = Math.round(Double.parseDouble(f[3]) * 1000000);
            BillingClient.catalogue.add(new ProductDetails(f[0], f[1], f[2], f[2], "$" + f[3], micros, "USD"));
        }
        MainActivity unity = Robolectric.buildActivity(MainActivity.class).setup().get();
        unity.InitHandle("");
        idle();
        for (String type : new String[] {"inapp", "subs"}) {
            unity.RequestProduct(type, System.getProperty(type, "").split(","), () -> System.out.println("callback ran: " + type));
            idle();
        }
        unity.BuyProduct(System.getProperty("buy", ""), true);
        idle();
        unity.QuerySubscriptionPurchases();
        unity.QueryNonConsumablePurchases();
        idle();
        System.out.println("IsIAPSupported: " + unity.IsIAPSupported());
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
