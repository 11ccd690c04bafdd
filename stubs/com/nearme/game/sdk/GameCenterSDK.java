package com.nearme.game.sdk;

import android.os.Handler;
import android.os.Looper;

import com.nearme.game.sdk.callback.ApiCallback;

/**
 * Stand-in for the game-centre SDK, a sign-in service that is not rebuilt here. Its real-name
 * lookup answers on the main thread as for a player who has not done real-name verification and
 * may play (failure 1012), unless a test's own call to setAnswer has set another answer.
 */
public class GameCenterSDK {

    private static final GameCenterSDK instance = new GameCenterSDK();

    private String age = null;
    private int failureCode = 1012;

    public static GameCenterSDK getInstance(){
        return instance;
    }

    /**
     * For tests: an age (not null) is given to onSuccess; otherwise onFailure gets failureCode.
     */
    public void setAnswer(String age, int failureCode){
        this.age = age;
        this.failureCode = failureCode;
    }

    public void doGetVerifiedInfo(final ApiCallback callback){
        final String age = this.age;
        final int failureCode = this.failureCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(age != null){
                    callback.onSuccess(age);
                }else{
                    callback.onFailure("未实名", failureCode);
                }
            }
        });
    }
}
