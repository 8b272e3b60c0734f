package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

final class DoctorIdentityCommand {

    private DoctorIdentityCommand() {}

    static void run(@Nonnull CommandSender sender, @Nonnull String[] args) {
        if (!(sender instanceof Player player)) {
            send(sender, "&cIdentity comparison requires a player with two held items.");
            return;
        }

        // args[2] is read because the first two arguments are taken as "doctor identity". Any
        // other third word, or none, prints the usage text and stops.
        if (args.length < 3 || !args[2].equalsIgnoreCase("compare")) {
            send(sender, "&eHold a reference item in your main hand and an actual output in your offhand.");
            send(sender, "&eUsage: /sf doctor identity compare");
            return;
        }

        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        // Air is rejected before lookup so that an empty hand never shows up as an unregistered
        // item.
        if (main.getType().isAir() || off.getType().isAir()) {
            send(sender, "&cBoth hands must contain an item. Nothing was changed.");
            return;
        }

        // A null result means the stack is not a Slimefun item. It is shown as "(unregistered)"
        // and skips the template comparison further down.
        SlimefunItem mainItem = SlimefunItem.getByItem(main);
        SlimefunItem offItem = SlimefunItem.getByItem(off);
        String mainId = mainItem == null ? "(unregistered)" : mainItem.getId();
        String offId = offItem == null ? "(unregistered)" : offItem.getId();

        Comparison comparison = inspect(main, off);

        send(sender, "&6Slimefun Item Identity Doctor &8(read-only)");
        send(sender, "&7Main ID: &e" + mainId + " &8| &7Offhand ID: &e" + offId);
        send(sender, "&7Material: " + flag(comparison.materialSame()));
        send(sender, "&7Actual stack compatibility: " + flag(comparison.isSimilar()));
        send(sender, "&7Display name: " + flag(comparison.displayNameSame()));
        send(sender, "&7Adventure lore: " + flag(comparison.loreSame()));
        send(sender, "&7Full Bukkit item metadata: " + flag(comparison.itemMetaSame()));
        send(sender, "&7PDC key set: " + flag(comparison.pdcKeysSame()));
        send(sender, "&7Custom model data: " + flag(comparison.customModelDataSame()));
        send(
            sender,
            "&7Effective max stack size: &e" + main.getMaxStackSize() + " &8/ &e" + off.getMaxStackSize()
        );

        // Each held stack is also checked against its own registered template. This shows which
        // hand has drifted, not only that the two hands differ.
        reportTemplate(sender, "Main hand", main, mainItem);
        reportTemplate(sender, "Offhand", off, offItem);

        // The mismatch hint is tied to stack compatibility alone, because that is what blocks
        // merging. The narrower rows can differ without triggering it.
        if (!comparison.isSimilar()) {
            send(
                sender,
                "&eMismatch confirmed. No item was modified; inspect producer metadata before repair."
            );
        }
        send(sender, "&8This compares actual held items, not all possible crafting/machine sources.");
    }

    private static void reportTemplate(CommandSender sender, String label, ItemStack actual, SlimefunItem item) {
        if (item == null) {
            send(sender, "&7" + label + " vs registered template: &eUNAVAILABLE (unregistered item)");
            return;
        }

        Comparison comparison = inspect(actual, item.getItem());
        send(sender, "&6" + label + " vs registered template:");
        send(sender, "&7Stack compatibility: " + flag(comparison.isSimilar()));
        send(sender, "&7Display name: " + flag(comparison.displayNameSame()));
        send(sender, "&7Adventure lore: " + flag(comparison.loreSame()));
        send(sender, "&7Full Bukkit item metadata: " + flag(comparison.itemMetaSame()));
        send(sender, "&7PDC key set: " + flag(comparison.pdcKeysSame()));
        send(sender, "&7Custom model data: " + flag(comparison.customModelDataSame()));
    }

    /**
     * Each field is true when the two stacks agree on that aspect. A stack with no meta on either
     * side counts as a match for name and lore, while meta on only one side counts as different.
     */
    static Comparison inspect(@Nonnull ItemStack main, @Nonnull ItemStack off) {
        ItemMeta mainMeta = main.getItemMeta();
        ItemMeta offMeta = off.getItemMeta();
        return new Comparison(
            main.getType() == off.getType(),
            main.isSimilar(off),
            mainMeta == null ? offMeta == null : offMeta != null
                && Objects.equals(mainMeta.displayName(), offMeta.displayName()),
            mainMeta == null ? offMeta == null : offMeta != null
                && Objects.equals(mainMeta.lore(), offMeta.lore()),
            Objects.equals(mainMeta, offMeta),
            pdcKeys(mainMeta).equals(pdcKeys(offMeta)),
            Objects.equals(modelData(mainMeta), modelData(offMeta))
        );
    }

    /**
     * These are read-only results with one flag per reported row. isSimilar is the check that
     * decides whether two stacks can merge, so it can say different even when every narrower field
     * matches.
     */
    record Comparison(
        boolean materialSame,
        boolean isSimilar,
        boolean displayNameSame,
        boolean loreSame,
        boolean itemMetaSame,
        boolean pdcKeysSame,
        boolean customModelDataSame
    ) {}

    /**
     * Only key names are compared, not the stored values, so two items carrying the same keys with
     * different data still report a match. Null meta gives an empty set, so it matches meta whose
     * container has no keys.
     */
    private static Set<NamespacedKey> pdcKeys(ItemMeta meta) {
        return meta == null ? Set.of() : Set.copyOf(meta.getPersistentDataContainer().getKeys());
    }

    // Copies the component's values into a record so two components compare by content
    static Object modelData(ItemMeta meta) {
        // Meta without the component yields null, so two items that both lack custom model data
        // compare as equal.
        if (meta == null || !meta.hasCustomModelDataComponent()) return null;
        CustomModelDataComponent component = meta.getCustomModelDataComponent();
        return new ModelData(
            component.getFloats(), component.getFlags(), component.getStrings(), component.getColors()
        );
    }

    private record ModelData(
        List<Float> floats, List<Boolean> flags, List<String> strings, List<Color> colors
    ) {}

    private static String flag(boolean equal) {
        return equal ? "&aMATCH" : "&cDIFFERENT";
    }

    /**
     * Messages use '&' colour codes and are converted into Adventure components before sending.
     */
    private static void send(CommandSender sender, String message) {
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
    }
}
