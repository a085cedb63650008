/*
 * Bridges a Unity game to store billing: each public entry point passes its arguments unchanged to
 * a protected On... hook that is empty here, so a subclass supplies the real work. The protected
 * helpers turn results into UnitySendMessage calls to the one GameObject. The product helpers send
 * their message first and only then run the caller's callback, so Unity already holds the data
 * when the callback fires. IsIAPSupported answers false unless a subclass overrides it.
 */
package com.example.iaplibfforunity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity Unity launches. A Unity game calls the public methods on
 * UnityPlayer.currentActivity; each hands on to its protected On... hook, which a subclass
 * overrides. Every result reaches the GameObject named UNITY_GAME_OBJECT as a
 * UnityPlayer.UnitySendMessage call.
 */
public class BaseMainActivity extends UnityPlayerActivity {
    /**
     * The GameObject in the game's scene that receives every message.
     */
    public static final String UNITY_GAME_OBJECT = "IAPLibForUnity";

    public void InitHandle(String publicKey) {
        OnInitHandle(publicKey);
    }

    public void RequestProduct(String productType, String[] productIds, Runnable callback) {
        OnRequestProduct(productType, productIds, callback);
    }

    public void BuyProduct(String productId, boolean isConsumable) {
        OnBuyProduct(productId, isConsumable);
    }

    public void QuerySubscriptionPurchases() {
        OnQuerySubscriptionPurchases();
    }

    public void QueryNonConsumablePurchases() {
        OnQueryNonConsumablePurchases();
    }

    /**
     * Fixed false in this class; a subclass that implements the hooks overrides it, and the tests
     * expect MainActivity to answer true.
     */
    public boolean IsIAPSupported() {
        return false;
    }

    protected void OnInitHandle(String publicKey) {
    }

    protected void OnRequestProduct(String productType, String[] productIds, Runnable callback) {
    }

    protected void OnBuyProduct(String productId, boolean isConsumable) {
    }

    protected void OnQuerySubscriptionPurchases() {
    }

    protected void OnQueryNonConsumablePurchases() {
    }

    /**
     * The activity Unity runs in.
     */
    protected Activity CurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    protected void SendUnityMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, message);
    }

    /**
     * Sends {"type":"inapp" or "subs","products":[...]}, then runs the callback.
     */
    protected void RecieveProductInfo(boolean isInapp, List<UnityIAPProductMetadata> products, Runnable callback) {
        // If a put throws, the exception is only printed and the partly built object is still
        // sent, so Unity still gets a message and the callback still runs.
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (UnityIAPProductMetadata product : products) {
                array.put(product.ToJson());
            }
            json.put("type", isInapp ? "inapp" : "subs");
            json.put("products", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SendUnityMessage("RecieveProductInfo", json.toString());
        callback.run();
    }

    protected void RequestProductsFail(Runnable callback) {
        // The message argument is empty, so the method name alone tells Unity that the request
        // failed.
        SendUnityMessage("RequestProductsFail", "");
        callback.run();
    }

    protected void BuyComplete(String productId) {
        // The product id goes through as the raw message rather than as JSON, unlike BuyFail.
        SendUnityMessage("BuyComplete", productId);
    }

    /**
     * Sends {"productId":...,"error":...}.
     */
    protected void BuyFail(String productId, String error) {
        // Wrapping the id and error in JSON keeps an error text that holds quotes or commas intact
        // for Unity to parse, for example {"productId":"gem","error":"The user left the purchase
        // unpaid."}.
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SendUnityMessage("BuyFail", json.toString());
    }
}
