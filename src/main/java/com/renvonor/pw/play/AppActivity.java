/*
 * Launcher activity that registers itself with XO as the current activity before starting
 * IapUtils, then forwards its resume and destroy events to IapUtils.
 */
package com.renvonor.pw.play;

import android.app.Activity;
import android.os.Bundle;

import com.xo.libs.IapUtils;
import com.xo.libs.XO;

public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XO.getInstance().setActivity(this);
        IapUtils.initIapUtils();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IapUtils.onResume();
    }

    @Override
    protected void onDestroy() {
        IapUtils.onDestroy();
        super.onDestroy();
    }
}
