package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity game's activity. The engine is not rebuilt here: this is a plain, empty
 * activity that LogoActivity starts.
 */
public class UnityPlayerActivity extends Activity {
}
