// Stand-in of the server (part of the in-memory host), not the real server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/** Item meta held by value: name, lore, data container and custom model data. */
public final class StandInItemMeta implements ItemMeta {
    Component displayName;
    List<Component> lore;
    StandInDataContainer data = new StandInDataContainer();
    StandInModelData modelData;

    @Override
    public Component displayName() { return displayName; }

    @Override
    public void displayName(Component displayName) { this.displayName = displayName; }

    @Override
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

    @Override
    public StandInDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean hasCustomModelDataComponent() { return modelData != null; }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        return modelData == null ? new StandInModelData() : modelData.copy();
    }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        modelData = component == null ? null : ((StandInModelData) component).copy();
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        copy.data = data.copy();
        copy.modelData = modelData == null ? null : modelData.copy();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta meta && Objects.equals(displayName, meta.displayName)
                && Objects.equals(lore, meta.lore) && data.equals(meta.data) && Objects.equals(modelData, meta.modelData);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, data, modelData); }

    @Override
    public String toString() { return "meta{name=" + displayName + ", lore=" + lore + ", data=" + data + ", model=" + modelData + "}"; }
}
