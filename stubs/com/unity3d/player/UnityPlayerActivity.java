package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity, which is not rebuilt here: the plain Activity the game
 * runs in, so that the launcher's own code can start under Robolectric.
 */
public class UnityPlayerActivity extends Activity {
}
