/*
 * An ordered string map carried between automaton steps, kept serializable so it can travel in an
 * Intent extra, as FormAction does. It delegates map operations to a LinkedHashMap and adds
 * helpers for the error, warning and message keys.
 */
package com.evneto.android.automaton;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Parameters implements Serializable{

    private static final long serialVersionUID = 1L;

    private Map<String,String> internalMap = new LinkedHashMap<String,String>();

    public boolean hasError() {
        // A key counts only when its value is non-empty; when it does not count, the getters below
        // return an empty string rather than null.
        return containsKey("error") && get("error").length() > 0;
    }

    public boolean hasWarning() {
        return containsKey("warning") && get("warning").length() > 0;
    }

    public boolean hasMessage() {
        return containsKey("message") && get("message").length() > 0;
    }

    public String getMessage() {
        return hasMessage() ? get("message") : "";
    }

    public String getError() {
        return hasError() ? get("error") : "";
    }

    public String getWarning() {
        return hasWarning() ? get("warning") : "";
    }

    public void clear() {
        internalMap.clear();
    }

    public boolean containsKey(Object k) {
        return internalMap.containsKey(k);
    }

    public boolean containsValue(Object v) {
        return internalMap.containsValue(v);
    }

    /**
     * keySet, entrySet and values return live views of the map, so changes made through them alter
     * these parameters.
     */
    public Set<java.util.Map.Entry<String, String>> entrySet() {
        return internalMap.entrySet();
    }

    public String get(Object k) {
        return internalMap.get(k);
    }

    public boolean isEmpty() {
        return internalMap.isEmpty();
    }

    public Set<String> keySet() {
        return internalMap.keySet();
    }

    public String put(String k, String v) {
        return internalMap.put(k,v);
    }

    public void putAll(Map<? extends String, ? extends String> t) {
        internalMap.putAll(t);
    }

    public String remove(Object k) {
        return internalMap.remove(k);
    }

    public int size() {
        return internalMap.size();
    }

    public Collection<String> values() {
        return internalMap.values();
    }
}
