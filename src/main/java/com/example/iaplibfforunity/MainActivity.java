/*
 * Bridges a Unity game to Google Play Billing: it connects a BillingClient, fetches product
 * details, launches purchases, then checks each result's signature and consumes or acknowledges it
 * before reporting back. Calls arrive through base-class hooks (OnInitHandle, OnRequestProduct,
 * OnBuyProduct, the query hooks), and results leave through SendUnityMessage, RecieveProductInfo,
 * BuyComplete and BuyFail. Product details must be requested before a purchase, because
 * OnBuyProduct reads only productDetailsMap, which RecieveProducts fills. A single purchase is in
 * flight at a time: buyProductId marks it and is cleared when the outcome is reported. Lost or
 * failed connections are retried on the main thread with a doubling delay.
 */
package com.example.iaplibfforunity;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the purchase listener and the connection-state listener for its own BillingClient,
 * so every purchase result and setup result comes back through the overrides below.
 */
public class MainActivity extends BaseMainActivity implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 10 * 1000L;//服务连接初始等待10s
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L;//最长连接时间间隔15min

    /**
     * Metadata for in-app products that were found, in the order they were requested; entries are
     * appended on each successful details response.
     */
    private final List<UnityIAPProductMetadata> inapp_Available_List = new ArrayList<>();
    private final List<UnityIAPProductMetadata> subs_Available_List = new ArrayList<>();
    /**
     * The last product id arrays requested per type; RecieveProducts walks them to keep the
     * caller's order and to report ids the store did not return.
     */
    private String[] inapp_cacheRequestList, subs_cacheRequestList;
    /**
     * Id of the purchase now in flight, or null when none; FlowFinish ignores purchase results
     * while it is null.
     */
    private String buyProductId;
    /**
     * Chosen per purchase in OnBuyProduct; decides whether FlowFinish consumes the purchase (so it
     * can be bought again) or only acknowledges it.
     */
    private boolean isConsumable;
    /**
     * Details for both product types keyed by product id; a product missing here cannot be bought.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private BillingClient billingClient;
    /**
     * Static and bound to the main looper, so reconnect attempts run on the UI thread whichever
     * thread reported the disconnect.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Base64 X.509 RSA public key used by verifyPurchase; when empty, every purchase fails
     * verification.
     */
    private String publicKey;
    @Override
    protected void OnInitHandle(String _publickey) {
        super.OnInitHandle(_publickey);
        publicKey = _publickey;
        AndroidLogUtil.Log("谷歌内购初始化开始");
        try {
            // Pending purchases are enabled, so a purchase can arrive in a non-PURCHASED state;
            // FlowFinish then finds no token and reports failure.
            billingClient = BillingClient
                    .newBuilder(CurrentActivity())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            // Connects asynchronously; the outcome arrives in onBillingSetupFinished, and a later
            // drop arrives in onBillingServiceDisconnected.
            billingClient.startConnection(this);
        } catch (Exception e) {
            // If building or connecting throws, billingClient may stay null and no retry is
            // scheduled.
            AndroidLogUtil.Log("谷歌内购初始化立刻失败："+ e.getMessage());
        }
    }
    /**
     * Delay for the next reconnect; reset to the start value only after a successful setup.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * Schedules one reconnect using the current delay, then doubles the stored delay for the next
     * attempt, capped at 15 minutes. From the start value the waits run 10s, 20s, 40s, 80s, 160s,
     * 320s, 640s, then 900s for every later attempt.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(() -> {
            AndroidLogUtil.Log("谷歌内购初始化重试...");
            billingClient.startConnection(MainActivity.this);
        }, reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    @Override
    protected void OnRequestProduct(String _apptype, String[] _productIds,Runnable _callback) {
        super.OnRequestProduct(_apptype, _productIds,_callback);
        final boolean is_INAPP = BillingClient.ProductType.INAPP.equals(_apptype);
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String iap : _productIds) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(iap)
                    .setProductType(_apptype)
                    .build());
        }
        // The ids are cached before the async query so the response callback can match the
        // returned details against them.
        if (is_INAPP) {
            inapp_cacheRequestList = _productIds;
        } else {
            subs_cacheRequestList = _productIds;
        }
        QueryProductDetailsParams.Builder skuParams = QueryProductDetailsParams.newBuilder();
        skuParams.setProductList(productList);
        AndroidLogUtil.Log("开始请求商品数据: " + _apptype);
        billingClient.queryProductDetailsAsync(skuParams.build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        AndroidLogUtil.Log("请求商品数据结束："+billingResult+" code:"+GetResponseText(responseCode));
                        // Any non-OK result, including a dropped connection, goes to
                        // RequestProductsFail with no retry here.
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            AndroidLogUtil.Log("请求商品数据失败:" + _apptype + billingResult.getDebugMessage());
                            RequestProductsFail(_callback);
                        } else {
                            AndroidLogUtil.Log("请求商品数据成功，准备解析：" + _apptype);
                            RecieveProducts(is_INAPP,productDetailsList,_callback);
                        }
                    }
                });
    }

    /**
     * Walks the cached request ids in order and matches each against the returned details by
     * product id, skipping empty ids and logging ids with no match. Each match is wrapped as
     * metadata, appended to the type's list and stored in productDetailsMap for later purchases;
     * the whole list for that type then goes to RecieveProductInfo with the caller's callback.
     */
    private void RecieveProducts(boolean isInapp, List<ProductDetails> productDetailsList,Runnable _callback){

        // Reads the cache of the type that was queried; two requests of the same type in quick
        // succession share this field, so a response is matched against whichever ids were stored
        // last.
        String[] queryedSkus = isInapp ? inapp_cacheRequestList : subs_cacheRequestList;
        if (queryedSkus.length > 0) {
            for (String productId : queryedSkus) {
                if (!TextUtils.isEmpty(productId)) {
                    ProductDetails queryProductInfo = null;
                    for (ProductDetails productInfo : productDetailsList) {
                        if (productInfo.getProductId().equals(productId)) {
                            queryProductInfo = productInfo;
                            break;
                        }
                    }
                    if (queryProductInfo == null) {
                        AndroidLogUtil.Log("解析商品数据过程：未找到该产品信息:" + productId);
                        continue;
                    }
                    UnityIAPProductMetadata p = new UnityIAPProductMetadata(
                            isInapp,
                            productId,
                            queryProductInfo
                    );
                    if (isInapp) {
                        inapp_Available_List.add(p);
                    } else {
                        subs_Available_List.add(p);
                    }
                    productDetailsMap.put(productId, queryProductInfo);
                }
            }
        }
        // The full accumulated list is sent, not just the products from this response.
        List<UnityIAPProductMetadata> productList = (isInapp ? inapp_Available_List : subs_Available_List);
        RecieveProductInfo(isInapp, productList,_callback);
    }

    /**
     * Returns the first non-empty offer token among the subscription offers. It returns an empty
     * string when the details are null, carry no offer list, or every offer is null or has an
     * empty token.
     */
    private static String getOfferToken(ProductDetails productDetails) {
        String offerToken = "";
        if (productDetails == null) {
            return offerToken;
        }
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
        if (subscriptionOfferDetails == null) {
            return offerToken;
        }
        for (ProductDetails.SubscriptionOfferDetails offerDetail : subscriptionOfferDetails) {
            if (offerDetail == null) {
                continue;
            }
            String curOfferToken = offerDetail.getOfferToken();
            if (!TextUtils.isEmpty(curOfferToken)) {
                offerToken = curOfferToken;
                break;
            }
        }
        return offerToken;
    }

    @Override
    protected void OnBuyProduct(String _productID,boolean _isConsumable) {
        super.OnBuyProduct(_productID,_isConsumable);
        ProductDetails productDetails = productDetailsMap.get(_productID);

        if (productDetails != null) {
            // Recorded before launching so FlowFinish can tell which product the next purchase
            // update belongs to and how to finish it.
            buyProductId = _productID;
            isConsumable = _isConsumable;
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamList = new ArrayList<>();
            String offerToken = getOfferToken(productDetails);
            productDetailsParamList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setOfferToken(offerToken)
                            .setProductDetails(productDetails)
                            .build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamList)
                    .build();
            AndroidLogUtil.Log("开始购买："+_productID);
            try {
                // An exception here is only logged; buyProductId stays set, so a later purchase
                // update is still matched to this product.
                billingClient.launchBillingFlow(CurrentActivity(), billingFlowParams);
            }catch (Exception ex){
                AndroidLogUtil.Log("开始购买失败，购买出错:"+_productID + ex.getMessage());
            }
        }else{
            // Nothing is reported back to Unity in this case, only logged.
            AndroidLogUtil.Log("开始购买失败，未请求到商品数据:"+_productID);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        int responseCode = billingResult.getResponseCode();
        AndroidLogUtil.Log("购买结束："+responseCode+"|"+GetResponseText(responseCode)+"|"+billingResult.getDebugMessage());
        // ITEM_ALREADY_OWNED counts as success, so an item that is owned but was never consumed or
        // acknowledged still goes through the finishing step and can be reported complete.
        if (responseCode != BillingClient.BillingResponseCode.OK && responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            AndroidLogUtil.Log("购买商品失败: " + GetResponseText(responseCode));
            FlowFinish(false,billingResult.getDebugMessage(),purchaseList);
        }else {
            AndroidLogUtil.Log("购买商品预成功，待核销校验...");
            FlowFinish(true,null,purchaseList);
        }
    }
    /**
     * Checks the purchase's Base64 signature against its original JSON with SHA1withRSA and the
     * stored public key. It returns false rather than throwing when the key or signature is empty,
     * or when decoding, key parsing or verification fails.
     */
    private boolean verifyPurchase(Purchase purchase) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(purchase.getSignature())) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            AndroidLogUtil.Log("购买签名校验出错:" + e.getMessage());
            return false;
        }
    }
    /**
     * Settles the in-flight purchase. On success it clears buyProductId first, so later updates
     * for the same flow are ignored. It then takes the token of a purchase that lists the product,
     * is in the PURCHASED state and passes verifyPurchase. Consumables are consumed; other
     * purchases are acknowledged. Either way, BuyComplete or BuyFail is called when the async
     * response returns.
     */
    private void FlowFinish(Boolean success,String errorStr,List<Purchase> purchaseList){
        if (success) {
            if (buyProductId != null) {
                // Copied to a local because the field is cleared next, and the async listeners
                // below still need the id.
                String customId = buyProductId;
                buyProductId = null;
                String token = null;
                if (purchaseList != null) {
                    for (Purchase purchase : purchaseList) {
                        // A purchase can list several products; a match on any of them is enough.
                        for (String sku : purchase.getProducts()) {
                            if (sku.equals(customId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchase(purchase)) {
                                token = purchase.getPurchaseToken();
                                break;
                            }
                            if (token != null) {
                                break;
                            }
                        }
                    }
                }
                if (isConsumable) {
                    // No token means no matching purchase, a pending purchase, or a failed
                    // signature check; each case is reported as a failure without touching the
                    // store.
                    if(token == null){
                        BuyFail(customId, "unknown purchaseToken:"+customId);
                        return;
                    }
                    ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
                    consumeParams.setPurchaseToken(token);
                    ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                            // Success is reported only once the store confirms the consume, not
                            // when the purchase update arrived.
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                BuyComplete(customId);
                            }else {
                                // Handle the error when consuming purchase
                                BuyFail(customId, billingResult.getDebugMessage());
                            }
                        }
                    };
                    billingClient.consumeAsync(consumeParams.build(), consumeResponseListener);
                } else {
                    // Same rule as the consumable branch: nothing is acknowledged without a
                    // verified token.
                    if(token == null){
                        BuyFail(customId, "unknown purchaseToken:"+customId);
                        return;
                    }
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            // Play refunds purchases that are not acknowledged in time, so success
                            // is reported only after the acknowledgement is confirmed.
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                BuyComplete(customId);
                            }else {
                                BuyFail(customId, billingResult.getDebugMessage());
                            }
                        }
                    };
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
            }
        } else {
            // Failures that arrive with no purchase in flight produce no callback.
            if(buyProductId!=null){
                CallBackBuyFail(errorStr);
            }
        }
    }
    /**
     * Clears the in-flight id before reporting, so a second failure update for the same flow is
     * ignored.
     */
    private void CallBackBuyFail(String errorStr){
        String tmpProductID = buyProductId;
        buyProductId = null;
        BuyFail(tmpProductID,errorStr);
    }
    @Override
    public void onBillingServiceDisconnected() {
        AndroidLogUtil.Log("谷歌内购初始化失败");
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        AndroidLogUtil.Log("谷歌内购初始化结束: "+debugMessage + "("+GetResponseText(responseCode)+")");
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // Resetting the delay here means a later disconnect starts again at 10 seconds
                // rather than at the last backed-off value.
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                AndroidLogUtil.Log("谷歌内购初始化成功");
                SendUnityMessage("InitSuccess","");
                break;
            // This code and any unlisted code (the default branch) lead to a retry; only the two
            // unavailable codes are treated as final.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                retryBillingServiceConnectionWithExponentialBackoff();
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                AndroidLogUtil.Log("谷歌内购初始化错误："+responseCode+"|"+debugMessage);
                // The failure is sent to Unity as the numeric response code in string form.
                SendUnityMessage("InitFailed",responseCode+"");
                break;
            default:
                retryBillingServiceConnectionWithExponentialBackoff();
                break;
        }
    }

    @Override
    protected void OnQuerySubscriptionPurchases() {
        super.OnQuerySubscriptionPurchases();
        if(billingClient!=null){
            AndroidLogUtil.Log("开始查询已订阅商品情况");
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            billingClient.queryPurchasesAsync(queryPurchasesParams,new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> queryPurchases) {
                    AndroidLogUtil.Log("查询已订阅商品情况结束");
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        JSONObject jsonObject = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        // With no qualifying purchases, Unity still receives an object with an
                        // empty skuItems array.
                        if(queryPurchases.size() > 0){
                            for (Purchase p : queryPurchases) {
                                // Pending or unacknowledged purchases are left out, so a
                                // subscription whose acknowledgement failed does not count as
                                // owned here.
                                if(Purchase.PurchaseState.PURCHASED == p.getPurchaseState() && p.isAcknowledged()){
                                    for(String productID:p.getProducts()){
                                        if (!TextUtils.isEmpty(productID)) {
                                            jsonArray.put(productID);
                                        }
                                    }
                                }
                            }
                        }
                        try {
                            jsonObject.put("skuItems", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AndroidLogUtil.Log("查询已订阅商品情况成功");
                        // A non-OK result sends nothing to Unity, so the caller gets no reply on
                        // failure.
                        SendUnityMessage("QuerySubscriptionResult", jsonObject.toString());
                    } else {
                        // Handle any other error codes.
                        AndroidLogUtil.Log("查询已订阅商品情况失败");

                    }
                }
            });
        }
    }

    @Override
    protected void OnQueryNonConsumablePurchases() {
        super.OnQueryNonConsumablePurchases();
        if(billingClient!=null){
            AndroidLogUtil.Log("开始查询已永久购买商品情况");
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryPurchasesAsync(queryPurchasesParams,new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> queryPurchases) {
                    AndroidLogUtil.Log("查询已永久购买商品情况结束");
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        JSONObject jsonObject = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        if(queryPurchases.size() > 0){
                            for (Purchase p : queryPurchases) {
                                if(Purchase.PurchaseState.PURCHASED == p.getPurchaseState() && p.isAcknowledged()){
                                    for(String productID:p.getProducts()){
                                        if (!TextUtils.isEmpty(productID)) {
                                            jsonArray.put(productID);
                                        }
                                    }
                                }
                            }
                        }
                        try {
                            jsonObject.put("skuItems", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        AndroidLogUtil.Log("查询已永久购买商品情况成功");
                        // Result message name differs from the subscription query so Unity can
                        // tell the two replies apart.
                        SendUnityMessage("QueryNonConsumableResult", jsonObject.toString());
                    } else {
                        // Handle any other error codes.
                        AndroidLogUtil.Log("查询已永久购买商品情况失败");

                    }
                }
            });
        }
    }

    /**
     * Maps a billing response code to its constant name for log lines only; codes not listed come
     * back as "UnKnown".
     */
    private String GetResponseText(int code){
        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            default:
                return "UnKnown";
        }
    }

    @Override
    public boolean IsIAPSupported() {
        return true;
    }
}
