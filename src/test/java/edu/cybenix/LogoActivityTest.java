/*
 * Drives the splash activity LogoActivity in Robolectric from first launch to game start, checking
 * the consent dialog, the permission request, the splash ad, the real-name age lookup and the
 * anti-addiction exit. Each test builds an activity with launch or one of its variants, then moves
 * the main looper clock with idle so that posted ad failures, lookup answers and delayed game
 * starts run. Shared preferences, Ka's settings and the game-centre answer outlive a single test,
 * so reset puts them back before each one.
 */
package edu.cybenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.heytap.msp.mobad.api.ad.SplashAd;
import com.heytap.msp.mobad.api.listener.ISplashAdListener;
import com.nearme.game.sdk.GameCenterSDK;
import com.unity3d.player.UnityPlayerActivity;
import com.xss.wdxxjy.nearme.gamecenter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import edu.Ka;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

    private static final String[] PERMS = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("kdivs_oppo", 0);

    @Before
    public void reset() throws Exception {
        // LogoActivity, Ka and the game-centre stand-in keep static state from one test to the next.
        Ka.c.clear();
        Ka.AD_OPEN = true;
        // The default answer is a failed lookup with code 1012, which the tests treat as an
        // unverified player who may play.
        GameCenterSDK.getInstance().setAnswer(null, 1012);
        // txtTime is a private static, so it is reached by reflection and set back to 3000 in case
        // a test changed it.
        field(LogoActivity.class, "txtTime").set(null, 3000);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private LogoActivity launch(){
        return Robolectric.buildActivity(LogoActivity.class).setup().get();
    }

    /** A launch with consent stored and every permission granted: the ad fails and next() runs. */
    private LogoActivity launchConsented(){
        // Only the exact string "true" counts as stored consent, so the consent dialog is skipped.
        prefs.edit().putString(LogoActivity.PRIVATECHECK, "true").commit();
        // With all six permissions already granted, no permission request is made and the splash
        // ad is tried during the launch itself.
        shadowOf(app).grantPermissions(PERMS);
        return launch();
    }

    /** A launch with consent stored and no permission granted: it waits for the permission result. */
    private LogoActivity launchAskingForPermissions(){
        prefs.edit().putString(LogoActivity.PRIVATECHECK, "true").commit();
        LogoActivity activity = launch();
        // Drains any intent the launch queued, so that a later getNextStartedActivity sees only
        // the game start.
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    private static void idle(long ms){
        // Runs every main-thread task that falls due within ms of the paused clock; idle(0) runs
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Dialog dialog(){
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a test can check that a dialog has closed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Every text under the view, one a line. */
    private static String text(View view){
        // Depth first: a TextView's own text comes before its children's, which keeps sibling
        // buttons adjacent, as in "确定\n退出游戏".
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++){
            out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static int logs(String tag, String part){
        // Counts the log lines under tag whose message contains part, so a test can check how
        // often a step ran.
        return (int) ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(part)).count();
    }

    private static void assertExits(Runnable action){
        // System.exit calls checkExit, which throws here instead of ending the JVM;
        // checkPermission is left empty so that installing and removing this manager is allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, which the catch below does not take, so an action
            // that never exits fails the test.
            fail("no exit");
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so that a later exit elsewhere is not trapped.
            System.setSecurityManager(null);
        }
    }

    private static void assertGameStarted(LogoActivity activity, long delay){
        // Launching an activity moves Robolectric's clock on a little, so the delay is checked to 0.1 s.
        idle(delay - 100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(100);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());
        // The flags must be exactly these two, so the game opens in a fresh task that replaces the
        // splash.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, game.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchIsFullScreenAndAsksForConsent(){
        LogoActivity activity = launch();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // Only the four bits in the mask are compared, so other visibility flags on the decor view
        // do not matter.
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        // True only if config.properties was found in the test assets and held at least one entry.
        assertTrue(Ka.isGoMain());
        String shown = text(dialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("《服务协议》和《隐私政策》") && shown.contains("确定\n退出游戏"));
    }

    @Test
    public void acceptingStoresConsentTellsTheGameAndAsksForPermissions(){
        LogoActivity activity = launch();
        // Clicking agree must store consent, send OnPrivateAgreed(true) to the game once, close
        // the dialog and request all six permissions.
        dialog().findViewById(R.id.priv_yes).performClick();
        assertEquals("true", LogoActivity.getSp(LogoActivity.PRIVATECHECK));
        assertEquals(1, logs("Unity", "GameManager.OnPrivateAgreed(true)"));
        assertNull(dialog());
        assertEquals(PERMS.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void refusingExitsAndStoresNothing(){
        launch();
        View exit = dialog().findViewById(R.id.priv_exit);
        assertExits(exit::performClick);
        // Refusing must leave the key absent, so the next launch shows the dialog again.
        assertFalse(prefs.contains(LogoActivity.PRIVATECHECK));
    }

    @Test
    public void agreementAndPolicyLinksOpenTheirPages(){
        launch();
        TextView consent = dialog().findViewById(R.id.priv_text);
        // The consent text carries two clickable spans; each must open its page in the priv_web
        // view of a dialog.
        ClickableSpan[] links = ((Spanned) consent.getText()).getSpans(0, consent.length(), ClickableSpan.class);
        String[] pages = {"http://localhost/privacy?type=2", "http://localhost/privacy?type="};
        for(int i = 0; i < 2; i++){
            links[i].onClick(consent);
            WebView page = dialog().findViewById(R.id.priv_web);
            assertEquals(pages[i], shadowOf(page).getLastLoadedUrl());
        }
    }

    @Test
    public void onlyAStoredTrueSkipsTheConsentDialog(){
        // Any stored value other than "true" still shows the consent dialog.
        prefs.edit().putString(LogoActivity.PRIVATECHECK, "yes").commit();
        launch();
        assertTrue(dialog() != null);
        dialog().dismiss();
        // That launch stores "true" over "yes", so no dialog appears and the permissions are
        // requested.
        LogoActivity activity = launchAskingForPermissions();
        assertNull(dialog());
        assertEquals(PERMS.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void grantedPermissionsGoStraightToTheAdAndADenialOnlyAddsAToast(){
        LogoActivity activity = launchConsented();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The ad's log line names its class and position id, so this line also shows that a
        // portrait SplashAd was made.
        assertEquals(1, logs("Ka", "SplashAd 100001: no ad fetched"));
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        // Every grant result passed is 0 (PERMISSION_GRANTED), so the toast can only come from the
        // app-level denial of READ_CALENDAR; the ad is still tried, making a second log line.
        activity.onRequestPermissionsResult(100, PERMS, new int[PERMS.length]);
        idle(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("应用缺少SDK运行相关权限"));
        assertEquals(2, logs("Ka", "SplashAd 100001: no ad fetched"));
    }

    @Test
    public void landscapeInAnyCaseMakesALandSplashAd(){
        LogoActivity activity = launchAskingForPermissions();
        // Set after the launch but before the permission result, which shows that the orientation
        // is read when the ad is made.
        Ka.c.put("screenOrientation", "LandScape");
        shadowOf(app).grantPermissions(PERMS);
        activity.onRequestPermissionsResult(100, PERMS, new int[PERMS.length]);
        idle(0);
        assertEquals(1, logs("Ka", "LandSplashAd 100001: no ad fetched"));
    }

    @Test
    public void aFailedAdLeadsToTheHealthNoticeOnlyOnce() throws Exception {
        LogoActivity activity = launchConsented();
        // While the ad runs, the activity's own screen shows the health notice.
        assertTrue(text(activity.getWindow().getDecorView()).startsWith("健康游戏忠告"));
        Object ad = field(LogoActivity.class, "mSplashAd").get(null);
        ((ISplashAdListener) field(SplashAd.class, "listener").get(ad)).onAdDismissed();
        idle(0);
        assertEquals(1, logs("Ka", "防沉迷实名"));
    }

    @Test
    public void withoutAnAdTheGameStartsAfterFiveSeconds(){
        LogoActivity activity = launchAskingForPermissions();
        // With no position id, no ad is made at all and the game still starts after 5 s.
        Ka.c.remove("oppo_splash_pos_id");
        activity.onRequestPermissionsResult(100, PERMS, new int[PERMS.length]);
        assertEquals(0, logs("Ka", "no ad fetched"));
        assertGameStarted(activity, 5000);
        // Turning the ad off gives the same 5 s path on a launch with permissions already granted.
        Ka.AD_OPEN = false;
        assertGameStarted(launchConsented(), 5000);
    }

    @Test
    public void anAdultOrAnUnverifiedPlayerWhoMayPlayStartsTheGame(){
        GameCenterSDK.getInstance().setAnswer("30", 0);
        assertGameStarted(launchConsented(), 3000);
        // The verified age is kept: the next launch makes no lookup.
        assertGameStarted(launch(), 3000);
        // One lookup log across two launches shows that the stored age replaced the second lookup.
        assertEquals(1, logs("Ka", "防沉迷实名"));
        // With prefs cleared the stored age is gone, and the lookup's 1012 failure still lets the
        // game start after 3 s.
        prefs.edit().clear().commit();
        GameCenterSDK.getInstance().setAnswer(null, 1012);
        assertGameStarted(launchConsented(), 3000);
    }

    @Test
    public void aMinorOutsideTheHoursOrAPlayerRefused1013MustExit(){
        TimeZone zone = TimeZone.getDefault();
        // Local time is 10:00 on whatever day this runs.
        TimeZone.setDefault(new SimpleTimeZone((int) (36000000L - System.currentTimeMillis() % 86400000L), "T"));
        try {
            GameCenterSDK.getInstance().setAnswer("12", 0);
            launchConsented();
            AlertDialog exit = (AlertDialog) dialog();
            assertTrue(shadowOf(exit).getMessage().toString().contains("20:00至21:00"));
            assertExits(() -> {
                exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle(0);
            });
            // The exit is trapped here, so the launch that this first lookup did not hold back still runs.
            idle(3000);
            // Drops that game intent from the app-level queue, so it is not confused with the next
            // launch's.
            shadowOf(app).getNextStartedActivity();
            // With the minor's age known, the next launch exits at once and schedules no game.
            LogoActivity activity = launch();
            assertTrue(dialog() != null);
            idle(5000);
            // Five seconds covers both the 3 s and the 5 s start delays, and still no game has
            // been started.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            TimeZone.setDefault(zone);
        }
        prefs.edit().clear().commit();
        // A failed lookup with code 1013 must also end in an exit dialog, one that names minors.
        GameCenterSDK.getInstance().setAnswer(null, 1013);
        launchConsented();
        assertTrue(shadowOf((AlertDialog) dialog()).getMessage().toString().contains("未成年人"));
    }

    @Test
    public void minorsMayPlayOnlyFridayToSundayFrom20To21(){
        Calendar time = Calendar.getInstance();
        // A Friday at 20:00; later in this test the day moves to the Thursday before, when a minor
        // is refused.
        time.set(2026, Calendar.DECEMBER, 18, 20, 0);
        assertTrue(FangCM.canPlay(17, time));
        time.set(Calendar.HOUR_OF_DAY, 21);
        assertFalse(FangCM.canPlay(17, time));
        // At 21:00 only an adult, 18 or older, may play.
        assertTrue(FangCM.canPlay(18, time));
        time.set(2026, Calendar.DECEMBER, 17, 20, 0);
        assertFalse(FangCM.canPlay(17, time));
    }

    @Test
    public void withoutSettingsTheGameDoesNotStart(){
        LogoActivity activity = launchAskingForPermissions();
        // Clearing the settings after the launch makes isGoMain false when the permission result
        // arrives.
        Ka.c.clear();
        activity.onRequestPermissionsResult(100, PERMS, new int[PERMS.length]);
        idle(5000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("初始化失败!", shadowOf((AlertDialog) dialog()).getMessage().toString());
    }

    @Test
    public void theSplashKeepsTheBackKeyAndASecondTapOnTheIconOnlyFinishes(){
        LogoActivity activity = launch();
        // Returning true means the back key is consumed, so the splash cannot be backed out of.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        dialog().dismiss();
        ActivityController<LogoActivity> again = Robolectric.buildActivity(LogoActivity.class);
        // A second launch that is not its task's root must finish without showing the consent
        // dialog.
        shadowOf(again.get()).setIsTaskRoot(false);
        assertTrue(again.setup().get().isFinishing());
        assertNull(dialog());
    }

    @Test
    public void helpersServeTheGame(){
        LogoActivity activity = launch();
        assertEquals("", LogoActivity.getSp("absent"));
        assertEquals("我的游戏", LogoActivity.getAppName(activity));
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2.75f;
        // 10 × 2.75 = 27.5, and 28 shows that the half is rounded up rather than truncated to 27.
        assertEquals(28, LogoActivity.dpToPx(10, metrics));
    }
}
