// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Neither part is checked here, whereas the real class throws IllegalArgumentException for
     * characters outside its allowed set.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new NamespacedKey("minecraft", text) : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
