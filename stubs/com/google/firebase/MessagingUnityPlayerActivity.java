package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for the Firebase Unity plug-in's activity, which is not rebuilt here: the Unity
 * activity with nothing added.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
