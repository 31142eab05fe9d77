/*
 * Stand-in for Capacitor (the web bridge is not available here): the state of a permission
 * alias.
 */
package com.getcapacitor;

public enum PermissionState {
    GRANTED, PROMPT
}
