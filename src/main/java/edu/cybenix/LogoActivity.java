/*
 * Runs the game's launch flow: a consent dialog, a runtime permission request, an optional splash
 * ad, a FangCM check, and then a health-advice screen shown for a few seconds before
 * UnityPlayerActivity starts. The state lives in static fields: me holds the current activity, sp
 * holds the consent flag and mCanJump guards the final hand-off. onCreate calls showPrivate, which
 * either opens alertPrivate or goes straight to checkAndRequestPermissions. The permission step
 * leads to fetchSplashAd, and the ad callbacks or the no-ad paths call next, which makes the final
 * switch. onCreate must run first, because most static methods read me or sp.
 */
package edu.cybenix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.heytap.msp.mobad.api.InitParams;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.ad.LandSplashAd;
import com.heytap.msp.mobad.api.ad.SplashAd;
import com.heytap.msp.mobad.api.listener.ISplashAdListener;
import com.heytap.msp.mobad.api.params.SplashAdParams;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.unity3d.player.UnityPlayerActivity;
import com.xss.wdxxjy.nearme.gamecenter.R;

import edu.Ka;

/**
 * Every step runs through static methods on the UI thread, so a newly created instance overwrites
 * me and sp and takes over the flow.
 */
public class LogoActivity extends Activity {

    /**
     * Milliseconds the ad SDK may spend fetching a splash ad; it is also the starting value of
     * txtTime.
     */
    private static final int FETCH_TIME_OUT = 3000;

    private static SharedPreferences sp;
    public static final String PRIVATECHECK = "private_check";
    /**
     * Delay in ms between next() and the game launch, while the advice screen stays up. It stays
     * at 3000 on the ad path and is raised to 5000 when no ad is requested.
     */
    private static int txtTime = FETCH_TIME_OUT;
    /**
     * Set true when fetchSplashAd starts and cleared by next, so next does its work only once even
     * if several ad callbacks fire.
     */
    private static boolean mCanJump = false;
    private static RelativeLayout txtLayout;
    /**
     * Set true by hasNecessaryPMSGranted once all six permissions are granted.
     */
    private static boolean isPMSDone = false;
    /**
     * Activity that the static steps act on; it is assigned in onCreate.
     */
    private static Activity me = null;
    private static final int REQUEST_PERMISSIONS_CODE = 100;

    /**
     * Only one of mSplashAd and mLandSplashAd is created per fetch, chosen by the
     * screenOrientation setting.
     */
    private static SplashAd mSplashAd;

    private static LandSplashAd mLandSplashAd;

    /**
     * Returns an empty string both when the key is absent and when onCreate has not yet opened the
     * preferences, so a comparison with "true" treats both cases as not set.
     */
    public static String getSp(String key){
        if(sp == null){
            return "";
        }
        return sp.getString(key,"");
    }

    /**
     * Opens a dialog whose body is a WebView loading url with JavaScript enabled. A null activity
     * makes this a no-op, and the OK button has no listener, so it only closes the dialog.
     */
    public static final void showPrivWebContent(final String url, final Activity activity){
        if(activity == null){
            return;
        }

        AlertDialog.Builder builder	= new AlertDialog.Builder(activity);
        View view_web = activity.getLayoutInflater().inflate(R.layout.priv_alert_web, null);
        WebView webView = view_web.findViewById(R.id.priv_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        builder.setPositiveButton("确定",null);
        builder.setView(view_web);
        builder.show();
    }

    /**
     * The two bracketed titles become blue clickable spans. Each span covers six characters
     * because each title, brackets included, is six characters long, so a title found at index i
     * gets the span [i, i+6). isCheckPermission decides whether accepting moves straight on to the
     * permission request.
     */
    public static final void alertPrivate(final Activity activity,final boolean isCheckPermission){
        final AlertDialog alertPrivate = new AlertDialog.Builder(activity).create();
        Ka.c.get("gameName").toString();
        String alertTxt ="游戏将使用如下权限: 存储: 游戏存档功能; 电话: 获取设备唯一标识; 位置: 获取设备位置; \n 请阅读我们的《服务协议》和《隐私政策》。\n点击\"确定\"即表示您已阅读完毕并同意上述协议和政策中的全部内容。";
        // Base address for both documents: the service agreement opens it with "2" appended, and
        // the privacy policy opens it unchanged.
        final String privateUrl = Ka.c.get("private_url").toString();
        final SpannableStringBuilder builder = new SpannableStringBuilder(alertTxt);
        int i = alertTxt.indexOf("《服务协议》");
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Ka.logi("=====> 《服务协议》clicked!!");
                showPrivWebContent(privateUrl+"2",activity);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#2a90d7"));
            }
        }, i, i+6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        i = alertTxt.indexOf("《隐私政策》");
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Ka.logi("=====> 《隐私政策》clicked!!");
                showPrivWebContent(privateUrl,activity);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#2a90d7"));
            }
        }, i, i+6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ViewGroup view_priv = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.priv_alert, null);
        TextView dialogTxt = view_priv.findViewById(R.id.priv_text);

        TextView yesButton = view_priv.findViewById(R.id.priv_yes);
        TextView exitButton = view_priv.findViewById(R.id.priv_exit);

        dialogTxt.setText(builder);
        dialogTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        // Without LinkMovementMethod the ClickableSpans would be drawn but would not react to
        // taps.
        dialogTxt.setMovementMethod(LinkMovementMethod.getInstance());
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ka.logi("=====> 隐私政策 确定");
                // commit writes synchronously, so the flag is stored before the flow continues; on
                // later launches showPrivate reads it and skips this dialog.
                sp.edit().putString(PRIVATECHECK,"true").commit();
                // The message goes to Unity only when both keys exist and the object name is
                // non-empty; its body is always "true".
                if(Ka.c.containsKey("private_obj") && Ka.c.containsKey("private_fn") &&
                        Ka.c.get("private_obj").toString().length()>0){
                    Ka.unitySendMessage(Ka.c.get("private_obj").toString(),Ka.c.get("private_fn").toString(),"true");
                }
                alertPrivate.dismiss();
                if(isCheckPermission){
                    checkAndRequestPermissions();
                }
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ka.logi("=====> 退出游戏");
                // Declining ends the whole process, not only this activity.
                System.exit(0);
            }
        });
        // Not cancelable, so Back or a tap outside cannot skip the choice.
        alertPrivate.setCancelable(false);
        alertPrivate.show();
        // The content view is set after show because AlertDialog installs its own layout when
        // first shown, which would replace a view set earlier.
        alertPrivate.setContentView(view_priv);
    }

    /**
     * Starts the flow from onCreate. It uses me, so it must run after onCreate has assigned it.
     */
    public static final void showPrivate(){
        if(getSp(PRIVATECHECK).equals("true")){
            //已经同意过隐私政策,直接开始权限确定
            checkAndRequestPermissions();
        }else{
            alertPrivate(me,true);
        }
    }

    private static void next(){
        Ka.logi("====> next:"+mCanJump);
        // The ad listener may report both a dismissal and a failure, or both failure overloads, so
        // any later call returns here.
        if(!mCanJump)return;

        mCanJump = false;

        // Removes every child of the decor view, walking back to front so the indexes stay valid,
        // and puts the advice screen in their place.
        ViewGroup viewGroup = (ViewGroup) me.getWindow().getDecorView();
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            viewGroup.removeView(viewGroup.getChildAt(i));
        }
        viewGroup.addView(txtLayout);

        // When FangCM.init returns false, the game-center SDK is asked for verified info, and the
        // result string is parsed as an age. A non-numeric result is caught and only logged. The
        // launch below is scheduled without waiting for this callback.
        if(!FangCM.init(me)){
            GameCenterSDK.getInstance().doGetVerifiedInfo(new ApiCallback() {
                @Override
                public void onSuccess(String result) {
                    Ka.logi("====> 防沉迷实名 onSuccess:"+result);
                    FangCM.setIsReg(true);
                    try {
                        int age = Integer.parseInt(result);
                        FangCM.setAge(age);
                        if(!FangCM.canPlay()){
                            FangCM.exitWithAlert(me);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(String msg, int code) {
                    Ka.logi("====> 防沉迷实名 onFailure:"+msg+",re:"+code);
                    FangCM.setIsReg(false);
                    // Code 1012 lets play continue, 1013 shows the alert and exits, and any other
                    // code only clears the registration flag.
                    if(code == 1012){
                        //用户未实名但可以玩，按照正常逻辑处理即可
                        Ka.logi("====> 实名失败但可以玩");
                    }
                    else if(code == 1013){
                        //用户未实名且不可以继续玩，显示提示并退出游戏
                        Ka.logi("====> 实名失败则不可继续");
                        FangCM.exitWithAlert(me);
                    }
                }
            });
        }else {
            // Otherwise FangCM decides at once, and a refusal returns before the launch is
            // scheduled.
            if(!FangCM.canPlay()){
                FangCM.exitWithAlert(me);
                return;
            }
        }

        if(Ka.isGoMain()){
            // The Handler posts to the current thread's looper after txtTime ms. For example, with
            // no ad the advice screen stays for 5000 ms, and after an ad for 3000 ms.
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Intent intent = new Intent(me,UnityPlayerActivity.class);
                    // NEW_TASK together with CLEAR_TASK starts the game in a fresh task, so this
                    // activity is not left in the back stack; finish ends it as well.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    me.startActivity(intent);
                    me.finish();
                    return false;
                }
            }).sendEmptyMessageDelayed(0, txtTime);
        }else{
            Ka.alert(me,"初始化失败!");
        }
    }

    private static void fetchSplashAd(Activity activity) {
        // Set first so that whichever path follows is allowed to call next.
        mCanJump = true;
        // With ads off, next runs at once and the advice screen gets the longer 5000 ms.
        if(!Ka.AD_OPEN){
            txtTime = 5000;
            Ka.logi("====> No SplashAd!!!");
            next();
            return;
        }

        InitParams initParams = (new InitParams.Builder()).setDebug(false).build();
        // The ad SDK is initialized before the position id is checked, so it is set up even when
        // no ad is then requested.
        MobAdManager.getInstance().init(me.getApplication(), (String) Ka.c.get("oppo_ad_chanel"),initParams);

        // A missing or empty splash position id takes the same no-ad path with 5000 ms.
        if(Ka.c.get("oppo_splash_pos_id") == null || Ka.c.get("oppo_splash_pos_id").toString().equals("")){
            txtTime = 5000;
            Ka.logi("====> No SplashAd!!!");
            next();
            return;
        }
        Ka.logi("====> fetchSplashAd!!!"+Ka.c.get("screenOrientation"));

        try{
            SplashAdParams
                    splashAdParams = new SplashAdParams.Builder()
                    .setFetchTimeout(FETCH_TIME_OUT)
                    .setShowPreLoadPage(false)
                    .build();

            // Dismissal and both failure callbacks lead to next; show and click only log.
            ISplashAdListener iSplashAdListener = new ISplashAdListener() {
                /** 当广告关闭时调用 */
                public void onAdDismissed() {
                    Ka.logi("====> splash onAdDismissed");
                    next();
                }
                /** 当广告展示时回调 */
                public void onAdShow(String adType) {
                    Ka.logi("====> splash onAdShow");
                }
                /** 当广告展示时回调 */
                public void onAdShow() {
                    Ka.logi("====> splash onAdShow");
                }
                /** 广告请求失败时回调 */
                public void onAdFailed(String failureCode) {
                    Ka.loge("====> splash onAdFailed old-- do nothing:"+failureCode);
                    next();
                }

                @Override
                public void onAdFailed(int code, String msg) {
                    Ka.loge("====> splash onAdFailed,code:"+code+" msg:"+msg);
                    next();
                }

                //广告被点击时回调
                public void onAdClick() {
                    Ka.logi("====> splash onAdClick");
                }
            };

            // "landscape" in any letter case picks the landscape ad class, and any other value
            // picks the portrait one. A missing value throws, and the catch below also calls next.
            if(Ka.c.get("screenOrientation").toString().toLowerCase().equals("landscape")){
                //横屏
                mLandSplashAd = new LandSplashAd(activity, Ka.c.get("oppo_splash_pos_id").toString(), iSplashAdListener, splashAdParams);
            }else{
                mSplashAd = new SplashAd(activity, Ka.c.get("oppo_splash_pos_id").toString(), iSplashAdListener, splashAdParams);
            }

        }catch (Exception e){
            e.printStackTrace();
            // Any exception while building the ad still moves the flow on, so the screen does not
            // stay blank.
            next();
        }
    }

    /**
     * Converts dp to pixels with rounding; for example, 10 dp at density 2.75 is 27.5, which
     * rounds to 28.
     */
    public static int dpToPx(int dp, DisplayMetrics displayMetrics) {
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Looks up the app label through its resource id; any failure, such as a label not backed by a
     * resource, is logged and returns null.
     */
    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static fields are set first because every later static step reads me and sp.
        me = this;
        sp = getSharedPreferences("kdivs_oppo", Context.MODE_PRIVATE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // requestWindowFeature must come before any content is set, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Comm.openFullScreenModel(this);

        // Built here but not displayed; next attaches it to the decor view later.
        txtLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        txtLayout.setLayoutParams(layoutParams);
        txtLayout.setBackgroundColor(Color.parseColor("#ffffff"));

        TextView titleText = new TextView(this);
        titleText.setText("健康游戏忠告\n\n抵制不良游戏 拒绝盗版游戏\n注意自我保护 谨防受骗上当\n适度游戏益脑 沉迷游戏伤身\n合理安排时间 享受健康生活\n\n");
        titleText.setTextSize(25);
        RelativeLayout.LayoutParams titleParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleText.setLayoutParams(titleParams);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(Color.parseColor("#000000"));

        TextView copyrightText = new TextView(this);
        copyrightText.setText("著作权人：某某软件工作室\n软著登记号：2000SR0000000");
        RelativeLayout.LayoutParams copyrightParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        copyrightParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        copyrightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        copyrightText.setPadding(0,0,0,80);
        copyrightText.setLayoutParams(copyrightParams);
        copyrightText.setGravity(Gravity.CENTER);
        copyrightText.setTextColor(Color.parseColor("#000000"));

        txtLayout.addView(titleText);
        txtLayout.addView(copyrightText);

        // An empty FrameLayout keeps the window blank while the dialog, the permission prompt or
        // the ad is on top.
        setContentView(new FrameLayout(this));

        // The flow starts only when Ka.isMain(this) returns true; otherwise the activity stays
        // blank.
        if(Ka.isMain(this)){
            showPrivate();
        }
    }

    /**
     * Requests the same six permissions that hasNecessaryPMSGranted checks. If all are already
     * granted the ad step starts directly; otherwise the answer arrives in
     * onRequestPermissionsResult.
     */
    private static void checkAndRequestPermissions() {
        if (hasNecessaryPMSGranted()) {
            fetchSplashAd(me);
        } else {
            ActivityCompat.requestPermissions(me, new String[]{
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            }, REQUEST_PERMISSIONS_CODE);
        }
    }

    /**
     * Checks the permissions one by one and returns false at the first one not granted.
     */
    private static boolean hasNecessaryPMSGranted() {
        if (ActivityCompat.checkSelfPermission(me, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(me, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(me, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(me, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(me, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(me, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        isPMSDone = true;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Whatever the user grants, the flow continues to fetchSplashAd; a denial only adds a
        // short toast.
        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            if (hasNecessaryPMSGranted()) {
                fetchSplashAd(this);
            } else {
                Toast.makeText(this, "应用缺少SDK运行相关权限,您可以继续游戏,也可以在手机设置中对应用的相关权限再次打开.", Toast.LENGTH_SHORT).show();
                fetchSplashAd(this);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, and Home when it is delivered, is consumed, so a key press cannot leave the launch
        // flow.
        if (keyCode == KeyEvent.KEYCODE_BACK||keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onResume() {
        super.onResume();
        Ka.logi("====> onResume ,"+mCanJump);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ka.logi("====> onPause,"+mCanJump);
    }

    @Override
    protected void onDestroy() {
        // Releases whichever splash ad object was created before the activity goes away.
        if (mSplashAd != null) {
            mSplashAd.destroyAd();
        }
        if (mLandSplashAd != null) {
            mLandSplashAd.destroyAd();
        }
        super.onDestroy();
    }
}
