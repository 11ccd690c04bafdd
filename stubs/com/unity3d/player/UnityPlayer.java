package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player. No game scene is here: a message sent to a game object
 * is only logged.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String obj, String method, String message){
        Log.i("Unity", obj + "." + method + "(" + message + ")");
    }
}
