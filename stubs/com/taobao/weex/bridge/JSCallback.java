/*
 * Stand-in for the uni-app (weex) runtime's JSCallback, which no registry serves: the runtime hands
 * the module one for each JavaScript function passed to a method. Only the members the plug-in uses.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers the JavaScript function once; the runtime then drops it. */
    void invoke(Object data);

    /** Answers the JavaScript function and keeps it for later answers. */
    void invokeAndKeepAlive(Object data);
}
