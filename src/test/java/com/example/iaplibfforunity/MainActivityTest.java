/*
 * Drives MainActivity under Robolectric through its public Unity entry points against the
 * BillingClient under stubs, and checks the exact strings that UnityPlayer.messages records. Each
 * test starts from a reset store holding three products, a freshly set-up activity and an empty
 * message list. The helpers idle the main looper so that the billing client's posted listeners run
 * before any assertion. Purchases are signed with a generated RSA key whose public half init
 * passes in, so a signature can be made to verify or to fail.
 */
package com.example.iaplibfforunity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static, so the one RSA pair made on the first setUp serves every later test in the run.
     */
    private static KeyPair keys;
    /**
     * This is the same list object as UnityPlayer.messages, so clearing or reading it here sees
     * every message the activity sends.
     */
    private final List<String> received = UnityPlayer.messages;
    private MainActivity activity;
    /**
     * Counts RequestProduct callbacks. JUnit makes a new instance for each test, so the count
     * starts at 0 every time.
     */
    private int callbacks;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        // The store is reset before the activity is built so that its billing client meets an
        // OK-answering store holding only these products. received is cleared afterwards so that
        // any message from activity setup is dropped.
        BillingClient.reset();
        BillingClient.catalogue.add(new ProductDetails("gem", "inapp", "Gem", "A gem", "$0.99", 990000, "USD"));
        BillingClient.catalogue.add(new ProductDetails("sword", "inapp", "Sword", "A sword", "$1.99", 1990000, "USD"));
        BillingClient.catalogue.add(new ProductDetails("vip", "subs", "VIP", "Monthly VIP", "€4.99", 4990000, "EUR"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        received.clear();
    }

    /**
     * idle runs only tasks already due; idleFor also advances the clock, which is needed to fire
     * delayed retries.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void init() {
        // The key is passed as the X.509 encoding of the RSA public key, in Base64 without line
        // breaks.
        activity.InitHandle(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        idle();
    }

    private void request(String type, String... ids) {
        activity.RequestProduct(type, ids, () -> callbacks++);
        idle();
    }

    /**
     * Builds the purchase JSON by hand, with the token set to "token-" plus the id (for example
     * token-gem), and signs it with SHA1withRSA. When goodSignature is false, the signature covers
     * the JSON plus a trailing space, so it will not verify against the JSON the Purchase carries.
     */
    private static Purchase purchase(String id, int state, boolean acknowledged, boolean goodSignature) throws Exception {
        String json = "{\"productIds\":[\"" + id + "\"],\"purchaseToken\":\"token-" + id + "\",\"purchaseState\":" + state
                + ",\"acknowledged\":" + acknowledged + "}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update((goodSignature ? json : json + " ").getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    private void buy(String id, boolean isConsumable) {
        activity.BuyProduct(id, isConsumable);
        idle();
    }

    private String last() {
        return received.get(received.size() - 1);
    }

    @Test
    public void initSendsInitSuccess() {
        init();
        assertEquals(List.of("IAPLibForUnity.InitSuccess()"), received);
    }

    @Test
    public void requestSendsProductsInRequestOrderThenRunsCallback() {
        init();
        // "unknown" is not in the catalogue and is dropped, and the other two come back in request
        // order, sword before gem, although the catalogue lists gem first.
        request("inapp", "sword", "unknown", "gem");
        assertEquals("IAPLibForUnity.RecieveProductInfo({\"type\":\"inapp\",\"products\":["
                + "{\"productId\":\"sword\",\"type\":\"inapp\",\"localizedTitle\":\"Sword\",\"localizedDescription\":\"A sword\","
                + "\"localizedPriceString\":\"$1.99\",\"localizedPrice\":1.99,\"isoCurrencyCode\":\"USD\"},"
                + "{\"productId\":\"gem\",\"type\":\"inapp\",\"localizedTitle\":\"Gem\",\"localizedDescription\":\"A gem\","
                + "\"localizedPriceString\":\"$0.99\",\"localizedPrice\":0.99,\"isoCurrencyCode\":\"USD\"}]})", last());
        assertEquals(1, callbacks);
        request("subs", "vip");
        assertTrue(last(), last().contains("\"productId\":\"vip\",\"type\":\"subs\",\"localizedTitle\":\"VIP\",\"localizedDescription\":\"Monthly VIP\","
                + "\"localizedPriceString\":\"€4.99\",\"localizedPrice\":4.99,\"isoCurrencyCode\":\"EUR\""));
    }

    @Test
    public void consumableBuySendsBuyCompleteAndConsumes() throws Exception {
        init();
        request("inapp", "gem");
        // The queued purchase makes the billing flow succeed and become owned; because the buy is
        // consumable, the consume then removes it, leaving owned empty.
        BillingClient.queued.add(purchase("gem", Purchase.PurchaseState.PURCHASED, false, true));
        buy("gem", true);
        assertEquals("IAPLibForUnity.BuyComplete(gem)", last());
        assertTrue(BillingClient.owned.isEmpty());
    }

    @Test
    public void subscriptionQueryListsOnlyPurchasedAndAcknowledged() throws Exception {
        BillingClient.catalogue.add(new ProductDetails("pro", "subs", "Pro", "", "$9.99", 9990000, "USD"));
        BillingClient.catalogue.add(new ProductDetails("max", "subs", "Max", "", "$19.99", 19990000, "USD"));
        // Of the three subscriptions, only vip is both PURCHASED and acknowledged. pro is
        // unacknowledged and max is pending, so both are left out.
        BillingClient.owned.add(purchase("vip", Purchase.PurchaseState.PURCHASED, true, true));
        BillingClient.owned.add(purchase("pro", Purchase.PurchaseState.PURCHASED, false, true));
        BillingClient.owned.add(purchase("max", Purchase.PurchaseState.PENDING, true, true));
        init();
        activity.QuerySubscriptionPurchases();
        idle();
        assertEquals("IAPLibForUnity.QuerySubscriptionResult({\"skuItems\":[\"vip\"]})", last());
    }

    @Test
    public void nonConsumableQueryListsOwnedInappOnly() throws Exception {
        // vip is listed in the catalogue as a subscription, so the inapp query does not return it
        // and only sword appears.
        BillingClient.owned.add(purchase("vip", Purchase.PurchaseState.PURCHASED, true, true));
        BillingClient.owned.add(purchase("sword", Purchase.PurchaseState.PURCHASED, true, true));
        init();
        activity.QueryNonConsumablePurchases();
        idle();
        assertEquals("IAPLibForUnity.QueryNonConsumableResult({\"skuItems\":[\"sword\"]})", last());
    }

    @Test
    public void iapIsSupported() {
        assertTrue(activity.IsIAPSupported());
    }

    @Test
    public void unavailableBillingSendsInitFailedWithoutRetry() {
        // BILLING_UNAVAILABLE (3) gets no retry: even after the code returns to OK and 16 minutes
        // pass, InitFailed(3) stays the only message.
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        init();
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.OK;
        idleFor(16 * 60 * 1000);
        assertEquals(List.of("IAPLibForUnity.InitFailed(3)"), received);
    }

    @Test
    public void otherInitFailuresRetryAfter10Then20SecondsAndSuccessResetsTheDelay() {
        // Trace: init fails with ERROR. The retry at 10 s still sees ERROR and fails, so the next
        // retry comes 20 s later. At 29999 ms nothing has been sent, and at 30000 ms InitSuccess
        // arrives. After a disconnect, the retry again waits only 10 s, which shows that success
        // reset the delay.
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.ERROR;
        init();
        idleFor(10000);
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.OK;
        idleFor(19999);
        assertTrue(received.isEmpty());
        idleFor(1);
        assertEquals(List.of("IAPLibForUnity.InitSuccess()"), received);
        activity.onBillingServiceDisconnected();
        idleFor(10000);
        assertEquals(2, received.size());
    }

    @Test
    public void failedRequestSendsFailureThenRunsCallback() {
        // Setup fails, so the client never becomes ready and the product query answers
        // SERVICE_DISCONNECTED. The activity sends RequestProductsFail and still runs the
        // callback.
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
        init();
        request("inapp", "gem");
        assertEquals("IAPLibForUnity.RequestProductsFail()", last());
        assertEquals(1, callbacks);
    }

    @Test
    public void laterRequestAddsToEarlierProductsAndSkipsEmptyIds() {
        init();
        request("inapp", "gem");
        // The empty id is skipped, and the reply lists gem from the first request ahead of sword,
        // so products accumulate across requests.
        request("inapp", "", "sword");
        assertTrue(last(), last().matches(".*\"products\":\\[\\{\"productId\":\"gem\".*\\},\\{\"productId\":\"sword\"[^{]*\\}\\]\\}\\)"));
    }

    @Test
    public void unpaidBadlySignedOrPendingBuysSendBuyFailAndStayUnconsumed() throws Exception {
        init();
        request("inapp", "gem");
        // Nothing is queued, so the flow answers USER_CANCELED, and its debug message becomes the
        // error.
        buy("gem", true);
        assertEquals("IAPLibForUnity.BuyFail({\"productId\":\"gem\",\"error\":\"The user left the purchase unpaid.\"})", last());
        // A badly signed purchase and a pending one each become owned through the flow, but
        // neither is consumed. Each is reported as unknown purchaseToken followed by the id.
        BillingClient.queued.add(purchase("gem", Purchase.PurchaseState.PURCHASED, false, false));
        BillingClient.queued.add(purchase("gem", Purchase.PurchaseState.PENDING, false, true));
        for (int buys = 0; buys < 2; buys++) {
            buy("gem", true);
            assertEquals("IAPLibForUnity.BuyFail({\"productId\":\"gem\",\"error\":\"unknown purchaseToken:gem\"})", last());
        }
        // The 5 messages are InitSuccess, one RecieveProductInfo and three BuyFail; the 2 owned
        // purchases are the two that were never consumed.
        assertEquals(5, received.size());
        assertEquals(2, BillingClient.owned.size());
    }

    @Test
    public void nonConsumableBuyIsAcknowledgedAndListed() throws Exception {
        init();
        request("inapp", "sword");
        BillingClient.queued.add(purchase("sword", Purchase.PurchaseState.PURCHASED, false, true));
        buy("sword", false);
        assertEquals("IAPLibForUnity.BuyComplete(sword)", last());
        activity.QueryNonConsumablePurchases();
        idle();
        assertEquals("IAPLibForUnity.QueryNonConsumableResult({\"skuItems\":[\"sword\"]})", last());
    }

    @Test
    public void failedConsumeOrAcknowledgeSendsBuyFail() throws Exception {
        init();
        request("inapp", "gem");
        // BuyProduct returns before the posted purchase update runs, so clearing owned before
        // idle() makes the later consume or acknowledge find no purchase with that token, and the
        // ITEM_NOT_OWNED message becomes the error.
        for (boolean isConsumable : new boolean[] {true, false}) {
            BillingClient.queued.add(purchase("gem", Purchase.PurchaseState.PURCHASED, false, true));
            activity.BuyProduct("gem", isConsumable);
            BillingClient.owned.clear();
            idle();
            assertEquals("IAPLibForUnity.BuyFail({\"productId\":\"gem\",\"error\":\"No owned purchase has this token.\"})", last());
        }
    }

    @Test
    public void buyOfUnrequestedIdSendsNothing() {
        init();
        // Without an earlier RequestProduct for gem, the buy sends no message, so only InitSuccess
        // is recorded.
        buy("gem", true);
        assertEquals(1, received.size());
    }
}
