// Stand-in for the UMeng analytics SDK (not served): it logs what it is given and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static void preInit(Context context, String appKey, String channel) {
        Log.i("UMConfigure", "preInit: appKey = " + appKey + ", channel = " + channel);
    }

    public static void setLogEnabled(boolean enabled) {
        Log.i("UMConfigure", "setLogEnabled: " + enabled);
    }
}
