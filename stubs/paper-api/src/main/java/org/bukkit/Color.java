// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    public static Color fromRGB(int rgb) { return new Color(rgb); }

    public int asRGB() { return rgb; }

    @Override
    public boolean equals(Object other) { return other instanceof Color color && color.rgb == rgb; }

    @Override
    public int hashCode() { return rgb; }
}
