/*
 * Stand-in for the uni-app (weex) runtime's WXSDKInstance, which no registry serves: the page
 * instance that a module belongs to. Only the member the plug-in uses.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
