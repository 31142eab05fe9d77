/*
 * Starts the Capacitor bridge activity with the local PresencePlugin registered, so web code can
 * reach that plugin once the bridge is up.
 */
package com.ixdenia.lenstamp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.ixdenia.lenstamp.presence.PresencePlugin;

// Local plugins must be registered before super.onCreate().
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PresencePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
