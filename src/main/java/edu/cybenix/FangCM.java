package edu.cybenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Calendar;

import edu.Ka;

/**
 * The anti-addiction check (防沉迷). What the real-name lookup gave is kept in the app's
 * SharedPreferences, so a later launch of a verified player needs no lookup.
 */
public class FangCM {

    private static final String IS_REG = "fcm_is_reg";
    private static final String AGE = "fcm_age";

    private static SharedPreferences sp;
    private static boolean isReg = false;
    /**
     * 0 while the verified age is unknown.
     */
    private static int age = 0;

    /**
     * Returns true when this player's verified age is already known on this device.
     */
    public static boolean init(Activity activity){
        sp = activity.getSharedPreferences("kdivs_oppo", Context.MODE_PRIVATE);
        isReg = sp.getBoolean(IS_REG, false);
        age = sp.getInt(AGE, 0);
        Ka.logi("====> 防沉迷 isReg:"+isReg+",age:"+age);
        return isReg && age > 0;
    }

    public static void setIsReg(boolean reg){
        isReg = reg;
        sp.edit().putBoolean(IS_REG, reg).commit();
    }

    public static void setAge(int verifiedAge){
        age = verifiedAge;
        sp.edit().putInt(AGE, verifiedAge).commit();
    }

    public static boolean canPlay(){
        return canPlay(age, Calendar.getInstance());
    }

    /**
     * An adult (18 or older) may always play; a minor only on Friday, Saturday and Sunday from
     * 20:00 to 21:00.
     */
    static boolean canPlay(int age, Calendar now){
        if(age >= 18){
            return true;
        }
        int day = now.get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.FRIDAY || day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        return weekend && now.get(Calendar.HOUR_OF_DAY) == 20;
    }

    /**
     * A dialog that cannot be cancelled; its one button exits the game.
     */
    public static void exitWithAlert(Activity activity){
        new AlertDialog.Builder(activity)
                .setMessage("根据国家防沉迷规定，未成年人仅可在周五、周六、周日20:00至21:00进行游戏，请合理安排游戏时间。")
                .setCancelable(false)
                .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Ka.logi("=====> 防沉迷 退出游戏");
                        System.exit(0);
                    }
                })
                .show();
    }
}
