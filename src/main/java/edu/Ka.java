package edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The game's settings, read from assets/config.properties, and small helpers for the splash screen.
 */
public class Ka {

    private static final String TAG = "Ka";
    private static final String CONFIG = "config.properties";

    /**
     * The game's settings. Empty until isMain has read them, and also when the read failed.
     */
    public static final Properties c = new Properties();

    /**
     * The splash ad is on unless a caller turns it off.
     */
    public static boolean AD_OPEN = true;

    /**
     * Reads the settings once, then returns true when the activity is its task's root. Otherwise
     * the game is already running and its icon was tapped again: the activity finishes.
     */
    public static boolean isMain(Activity activity){
        if(c.isEmpty()){
            try(InputStream in = activity.getAssets().open(CONFIG)){
                c.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                logi("====> 配置读取完成:"+c.size());
            }catch (Exception e){
                loge("====> 配置读取失败:"+e);
            }
        }
        if(!activity.isTaskRoot()){
            logi("====> 游戏已在运行");
            activity.finish();
            return false;
        }
        return true;
    }

    /**
     * False when the settings could not be read, so the game must not start.
     */
    public static boolean isGoMain(){
        return !c.isEmpty();
    }

    public static void logi(String msg){
        Log.i(TAG, msg);
    }

    public static void loge(String msg){
        Log.e(TAG, msg);
    }

    public static void unitySendMessage(String obj, String fn, String msg){
        UnityPlayer.UnitySendMessage(obj, fn, msg);
    }

    public static void alert(Activity activity, String msg){
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }
}
