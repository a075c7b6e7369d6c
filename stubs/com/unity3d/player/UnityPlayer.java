// Stand-in for Unity, the host program: only the activity that the Unity player sets for plug-ins.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
