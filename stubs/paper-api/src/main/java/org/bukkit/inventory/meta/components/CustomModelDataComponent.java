// Stand-in of the server API (only the members this project calls), not the real server.
package org.bukkit.inventory.meta.components;

import java.util.List;

import org.bukkit.Color;

public interface CustomModelDataComponent {
    List<Float> getFloats();

    void setFloats(List<Float> floats);

    List<Boolean> getFlags();

    void setFlags(List<Boolean> flags);

    List<String> getStrings();

    void setStrings(List<String> strings);

    List<Color> getColors();

    void setColors(List<Color> colors);
}
