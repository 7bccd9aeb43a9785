/*
 * Contract for a store keyed by strings, holding single strings or string sets, with conditional
 * puts, removal, clearing and presence checks.
 */
package app.storage;

import java.util.Set;

public interface KeyValueStore {
    void clear();

    void remove(String key);

    void putString(String key, String value);

    void putStringSet(String key, Set<String> values);

    void putStringIfAbsent(String key, String value);

    boolean contains(String key);
}
