/*
 * Launches the app's launcher activity, found through the manifest's launch intent, in Robolectric
 * and prints the visible text on screen. When a dialog is showing, its text is printed instead of
 * the activity's.
 */
package edu.cybenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android's launcher would and prints what is on the screen. Run by name only:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the activity the launcher would open, so the run does not name LogoActivity
        // itself.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).create().start().resume().get();
        // Runs the tasks posted during launch, such as the ad result, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        print(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
    }

    private static void print(View view){
        // Unlike the test helper, this skips views that are not visible.
        if(view instanceof TextView && view.getVisibility() == View.VISIBLE){
            System.out.println(((TextView) view).getText());
        }
        if(view instanceof ViewGroup){
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
