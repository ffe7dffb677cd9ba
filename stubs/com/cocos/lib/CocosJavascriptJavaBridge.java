// Stand-in for the Cocos engine's JS bridge: the game's scripts are not part of this project,
// so each script handed to them is written to the log under the tag "CocosJavascriptJavaBridge".
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
