/*
 * Stand-in for the Unity engine's UnityPlayer (not the engine): it holds the current activity
 * and, in place of the game's scripts, writes each message sent to them to the log and keeps
 * them in order.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message sent, as "gameObject.method(message)", in the order sent. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        Log.i("Unity", line);
        messages.add(line);
    }
}
