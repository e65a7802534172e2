/*
 * Stand-in for the uni-app runtime's UniDestroyableModule, which no registry serves: the base of a
 * native module that the runtime creates, hands its instance to, and destroys when the page goes.
 * Only the members the plug-in uses.
 */
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

public abstract class UniDestroyableModule {
    /** Set by the runtime before it calls any of the module's methods. */
    public WXSDKInstance mWXSDKInstance;

    /** Called by the runtime when the page that owns the module goes away. */
    public abstract void destroy();
}
