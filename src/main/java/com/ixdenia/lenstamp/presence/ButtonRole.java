/*
 * Makes a plain TextView announce itself as a button and meet a 48dp touch target, using one
 * shared delegate for every view.
 */
package com.ixdenia.lenstamp.presence;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

/**
 * Tags a TextView as a button for TalkBack (role + content description) and keeps it
 * at least 48dp.
 */
final class ButtonRole {
    private ButtonRole() {}

    private static final View.AccessibilityDelegate BUTTON = new View.AccessibilityDelegate() {
        @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            // Reporting Button's class name is what makes TalkBack announce the button role, while
            // the view itself stays a TextView.
            info.setClassName(Button.class.getName());
        }
    };

    static void apply(TextView v, CharSequence description, float density) {
        v.setAccessibilityDelegate(BUTTON);
        v.setContentDescription(description);
        // Converts dp to px with truncation. For example, density 2.75 gives 132 px.
        int minPx = (int) (density * 48);
        v.setMinHeight(minPx);
        v.setMinWidth(minPx);
    }
}
