/*
 * Keeps one process-wide XO whose Activity is set by AppActivity in onCreate; getActivity returns
 * null until then.
 */
package com.xo.libs;

import android.annotation.SuppressLint;
import android.app.Activity;

@SuppressLint("StaticFieldLeak")
public class XO {
    private static final XO instance = new XO();
    private Activity mActivity;

    public static XO getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }
}
