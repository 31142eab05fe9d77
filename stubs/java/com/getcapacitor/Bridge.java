/*
 * Stand-in for Capacitor (its Android library is served only as Gradle source, and Robolectric
 * runs no JavaScript): the bridge between the web page and the registered plug-ins. It creates
 * each plug-in named by @CapacitorPlugin, runs the web page's calls, and routes permission
 * answers and activity results back to the named callback methods with the kept call. The
 * routing outlives a recreated activity through the saved instance state; the call does not.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private static final String PENDING = "capacitor.pending";

    /** A call kept for a callback: which plug-in and method take the answer. */
    private static final class Pending {
        final String plugin;
        final String method;
        final PluginCall call;

        Pending(String plugin, String method, PluginCall call) {
            this.plugin = plugin;
            this.method = method;
            this.call = call;
        }
    }

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Pending> pending = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses, Bundle savedState) {
        this.activity = activity;
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + c.getName(), e);
            }
        }
        ArrayList<String> kept = savedState == null ? null : savedState.getStringArrayList(PENDING);
        if (kept == null) return;
        // "code plugin method": the call itself is gone with the old activity.
        for (String entry : kept) {
            String[] parts = entry.split(" ");
            int code = Integer.parseInt(parts[0]);
            pending.put(code, new Pending(parts[1], parts[2], null));
            nextRequestCode = Math.max(nextRequestCode, code + 1);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** The web page's entry: runs a @PluginMethod; the listener gets what the call resolves. */
    public void callPluginMethod(String pluginName, String methodName, JSObject data,
                                 PluginCall.Listener listener) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("no plug-in " + pluginName);
        Method method = find(plugin, methodName);
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            throw new IllegalArgumentException("no method " + pluginName + "." + methodName);
        }
        // In this stub the method runs at once on the caller's thread, whereas Capacitor's own
        // bridge queues plug-in calls onto its separate plug-in thread.
        invoke(plugin, method, new PluginCall(data, listener));
    }

    PermissionState permissionState(Plugin plugin, String alias) {
        for (String p : permissionStrings(plugin, alias)) {
            // Any ungranted string gives PROMPT here, whereas Capacitor can also report DENIED or
            // PROMPT_WITH_RATIONALE, which this enum lacks.
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    void requestPermissions(Plugin plugin, String alias, PluginCall call, String callbackName) {
        activity.requestPermissions(permissionStrings(plugin, alias), keep(plugin, call, callbackName));
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        activity.startActivityForResult(intent, keep(plugin, call, callbackName));
    }

    void onRequestPermissionsResult(int requestCode) {
        Pending p = pending.remove(requestCode);
        if (p == null) return;
        Plugin plugin = plugins.get(p.plugin);
        invoke(plugin, find(plugin, p.method), p.call);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pending p = pending.remove(requestCode);
        if (p == null) return;
        Plugin plugin = plugins.get(p.plugin);
        invoke(plugin, find(plugin, p.method), p.call, new ActivityResult(resultCode, data));
    }

    void saveInstanceState(Bundle out) {
        ArrayList<String> kept = new ArrayList<>();
        for (Map.Entry<Integer, Pending> e : pending.entrySet()) {
            kept.add(e.getKey() + " " + e.getValue().plugin + " " + e.getValue().method);
        }
        out.putStringArrayList(PENDING, kept);
    }

    private int keep(Plugin plugin, PluginCall call, String callbackName) {
        String name = plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
        int code = nextRequestCode++;
        pending.put(code, new Pending(name, callbackName, call));
        return code;
    }

    private static String[] permissionStrings(Plugin plugin, String alias) {
        for (Permission p : plugin.getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) return p.strings();
        }
        throw new IllegalArgumentException("no permission alias " + alias);
    }

    private static Method find(Plugin plugin, String name) {
        for (Method m : plugin.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) return m;
        }
        return null;
    }

    private static void invoke(Plugin plugin, Method method, Object... args) {
        try {
            method.setAccessible(true);
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException
                    ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
