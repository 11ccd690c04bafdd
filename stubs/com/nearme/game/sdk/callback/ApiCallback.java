package com.nearme.game.sdk.callback;

/**
 * Stand-in for the game-centre SDK's callback: a reply, or a failure message with its code.
 */
public interface ApiCallback {

    void onSuccess(String result);

    void onFailure(String msg, int code);
}
