/*
 * Stand-in for Unity's UnityPlayer (the engine is not to be had here). It keeps the activity Unity
 * runs in, and records and prints each message sent to the game, so the example and the tests see
 * what Unity received.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Stand-in only: each message as "GameObject.Method(message)", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String received = gameObject + "." + methodName + "(" + message + ")";
        messages.add(received);
        System.out.println("Unity received " + received);
    }
}
