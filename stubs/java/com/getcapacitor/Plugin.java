/*
 * Stand-in for Capacitor (the web bridge is not available here): the base of a plug-in, which
 * reaches its activity and the permission and activity-result routing through the Bridge.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {
    protected Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public PermissionState getPermissionState(String alias) {
        return bridge.permissionState(this, alias);
    }

    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, alias, call, callbackName);
    }

    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }
}
