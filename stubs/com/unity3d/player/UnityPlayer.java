/*
 * Stand-in for Unity's player (the Unity engine is not rebuilt here): a FrameLayout holding one
 * plain view where the engine would draw. UnitySendMessage logs what Unity would receive under the
 * tag "Unity"; pause and resume log too.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        View surface = new View(context);
        surface.setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x5F));
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static void UnitySendMessage(String gameObject, String method, String parameter) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + parameter + ")");
    }

    public void pause() {
        Log.i(TAG, "pause()");
    }

    public void resume() {
        Log.i(TAG, "resume()");
    }
}
