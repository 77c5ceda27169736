// Stand-in for UMeng's Flutter plugin (not served): it logs the context that it is handed.
package com.umeng.umeng_common_sdk;

import android.content.Context;
import android.util.Log;

public class UmengCommonSdkPlugin {
    public static void setContext(Context context) {
        Log.i("UmengCommonSdkPlugin", "setContext: " + context.getClass().getName());
    }
}
