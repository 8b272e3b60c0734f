// Stand-in of the server (part of the in-memory host), not the real server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

public final class StandInModelData implements CustomModelDataComponent {
    List<Float> floats = List.of();
    List<Boolean> flags = List.of();
    List<String> strings = List.of();
    List<Color> colors = List.of();

    @Override
    public List<Float> getFloats() { return new ArrayList<>(floats); }

    @Override
    public void setFloats(List<Float> floats) { this.floats = List.copyOf(floats); }

    @Override
    public List<Boolean> getFlags() { return new ArrayList<>(flags); }

    @Override
    public void setFlags(List<Boolean> flags) { this.flags = List.copyOf(flags); }

    @Override
    public List<String> getStrings() { return new ArrayList<>(strings); }

    @Override
    public void setStrings(List<String> strings) { this.strings = List.copyOf(strings); }

    @Override
    public List<Color> getColors() { return new ArrayList<>(colors); }

    @Override
    public void setColors(List<Color> colors) { this.colors = List.copyOf(colors); }

    StandInModelData copy() {
        StandInModelData copy = new StandInModelData();
        copy.floats = floats;
        copy.flags = flags;
        copy.strings = strings;
        copy.colors = colors;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInModelData that && floats.equals(that.floats) && flags.equals(that.flags)
                && strings.equals(that.strings) && colors.equals(that.colors);
    }

    @Override
    public int hashCode() { return Objects.hash(floats, flags, strings, colors); }
}
