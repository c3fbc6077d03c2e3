/*
 * Token kinds with scopes; value and fromValue round-trip constant names.
 */
package com.evneto.android.auth;

public enum GoogleTokenType {
    ID, OFFLINE;
    
    public String value() {
        return name();
    }

    public static GoogleTokenType fromValue(String v) {
        return valueOf(v);
    }
}
