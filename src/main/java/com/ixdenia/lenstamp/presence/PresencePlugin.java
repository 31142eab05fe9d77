/*
 * Exposes an ARCore capture flow to the Capacitor web layer. isAvailable reports ARCore support,
 * openSettings opens the app's details screen, and capture makes sure camera permission is
 * granted, launches PresenceActivity with tuning extras, and resolves with the JSON the activity
 * wrote to a file. The path runs capture, then cameraPermission when permission was missing, then
 * launch, then captureResult. Every outcome resolves the call, and failures come back as a status
 * string rather than a rejection.
 */
package com.ixdenia.lenstamp.presence;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.ar.core.ArCoreApk;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

@CapacitorPlugin(
        name = "Presence",
        permissions = {
                @Permission(strings = Manifest.permission.CAMERA, alias = PresencePlugin.CAMERA),
        }
)
public class PresencePlugin extends Plugin {

    // Alias that links the CAMERA permission declared in the annotation to the permission calls
    // below.
    static final String CAMERA = "camera";

    @PluginMethod
    public void isAvailable(PluginCall call) {
        ArCoreApk.Availability avail = ArCoreApk.getInstance().checkAvailability(getContext());
        JSObject ret = new JSObject();
        // available is the plain support check; availability carries the enum name, so callers can
        // tell the finer states apart.
        ret.put("available", avail.isSupported());
        ret.put("availability", avail.name());
        call.resolve(ret);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        // Opens this app's App Info screen.
        JSObject ret = new JSObject();
        try {
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null)
            );
            getActivity().startActivity(intent);
            ret.put("opened", true);
        } catch (ActivityNotFoundException | SecurityException e) {
            ret.put("opened", false);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void capture(PluginCall call) {
        if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
            // The call is kept and picked up again in cameraPermission once the user answers.
            requestPermissionForAlias(CAMERA, call, "cameraPermission");
            return;
        }
        launch(call);
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
            // A denied permission resolves, and does not reject, with status permission_denied.
            call.resolve(status("permission_denied"));
            return;
        }
        launch(call);
    }

    private void launch(PluginCall call) {
        Intent intent = new Intent(getContext(), PresenceActivity.class);
        // Each default applies only when the caller leaves the value out, for example a 30,000 ms
        // maximum duration and 60 points.
        intent.putExtra("maxDurationMs", call.getInt("maxDurationMs", 30_000));
        intent.putExtra("enoughPoints", call.getInt("enoughPoints", PresenceRecorder.DEFAULT_ENOUGH_POINTS));
        intent.putExtra("enoughBaselineM", call.getFloat("enoughBaselineM", PresenceRecorder.DEFAULT_ENOUGH_BASELINE_M));
        intent.putExtra("minTrackedFrames", call.getInt("minTrackedFrames", PresenceRecorder.DEFAULT_MIN_TRACKED_FRAMES));
        intent.putExtra("title", call.getString("title"));
        intent.putExtra("subject", call.getString("subject"));
        intent.putExtra("label", call.getString("label"));
        // Detector settings are optional and only passed on when classes are given.
        JSObject detect = call.getObject("detector");
        if (detect != null) {
            JSONArray arr = detect.optJSONArray("classes");
            if (arr != null && arr.length() > 0) {
                String[] classes = new String[arr.length()];
                for (int i = 0; i < classes.length; i++) classes[i] = arr.optString(i);
                intent.putExtra("detectClasses", classes);
                // minScore arrives as a JSON double and is narrowed to float for the extra.
                intent.putExtra("minClassScore", (float) detect.optDouble("minScore", 0.5));
                intent.putExtra("minClassFrames", detect.optInt("minFrames", 3));
                intent.putExtra("softGateAfterMs", detect.optLong("softGateAfterMs", 10_000));
            }
        }
        // captureResult receives this call back together with the activity's result.
        startActivityForResult(call, intent, "captureResult");
    }

    @ActivityCallback
    private void captureResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            // No caller to resolve: delete any result file left behind.
            final String rescued = result.getData() == null
                    ? null : result.getData().getStringExtra("resultPath");
            // Removes the orphaned result file so it is not left on disk.
            if (rescued != null) new File(rescued).delete();
            return;
        }
        // Without a result file, resolve the reported status, or "cancelled" when none.
        final String path = result.getData() == null
                ? null : result.getData().getStringExtra("resultPath");
        final String status = result.getData() == null
                ? null : result.getData().getStringExtra("status");
        if (path == null) {
            call.resolve(status(status == null ? "cancelled" : status));
            return;
        }
        try {
            // The JSON at the path is parsed into the resolved object; malformed JSON resolves
            // with status error instead.
            call.resolve(new JSObject(PresenceActivity.readAndDelete(path)));
        } catch (JSONException e) {
            call.resolve(status("error"));
        }
    }

    // Builds the one-field status object used for every outcome that carries no capture data.
    private static JSObject status(String status) {
        final JSObject ret = new JSObject();
        ret.put("status", status);
        return ret;
    }
}
