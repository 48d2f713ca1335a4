/*
 * Passes messages from Java to Unity scripts. sendMessage logs the call, then hands the GameObject
 * name, method name and string argument to UnityPlayer.UnitySendMessage. The constants name the
 * receiving object, its methods, and one argument value.
 */
package com.renratia.utils;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

public class UnityMessenger {
    private static final String TAG = UnityMessenger.class.getSimpleName();

    public static final String GO_CONTROLLER = "TocaGrowTool";

    public static final String CONTROLLER_ON_WEB_VIEW_CUSTOM_LINK = "OnWebViewCustomLink";

    public static final String CONTROLLER_INVOKE_ON_VIDEO_APPEAR = "InvokeOnVideoWillAppear";

    public static final String CONTROLLER_INVOKE_ON_VIDEO_DISAPPEAR = "InvokeOnVideoDidDisappear";

    public static final String CONTROLLER_ON_PARENTS_TAP = "OnParentsTap";
    public static final String CONTROLLER_ON_PROMO_TAP = "OnPromoTap";
    public static final String CONTROLLER_ON_SETTINGS_TAP = "OnSettingsTap";

    public static final String CONTROLLER_ON_AUDIOFOCUS_CHANGE = "OnAudioFocusChange";
    public static final String CONTROLLER_AUDIOFOCUS_GAIN_MESSAGE = "AUDIOFOCUS_GAIN";

    public static void sendMessage(final String goName, final String methodName, final String parameter)
    {
        // A null parameter is logged as the text null but is still passed on as null.
        Logging.log(TAG, "sendMessage(" + goName + ", " + methodName + ", '" + ((parameter != null) ? parameter : "null") + "')");

        UnityPlayer.UnitySendMessage(goName, methodName, parameter);
    }
}
