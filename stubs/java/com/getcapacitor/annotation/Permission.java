/*
 * Stand-in for Capacitor (the web bridge is not available here): an alias for a group of
 * Android permission strings.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String[] strings();

    String alias();
}
