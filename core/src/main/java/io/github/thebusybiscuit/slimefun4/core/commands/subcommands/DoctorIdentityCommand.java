/*
 * Diagnoses why two held item stacks do or do not stack together. The repair, export and live
 * words are handed off to other subcommands; otherwise a player's main-hand and offhand stacks are
 * compared field by field, and each is also compared with its registered template. All stack-level
 * checks work on byte-serialized detached copies, so the held stacks are never edited. When the
 * stacks are not similar, copies with name and lore removed are compared as bytes to judge whether
 * only presentation differs. The public helpers expose that same analysis to other callers.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

public final class DoctorIdentityCommand {

    private DoctorIdentityCommand() {}

    /**
     * Dispatches on args[2], with args[3] used only under "live". The repair, export and live
     * branches run before the Player check, so a non-player sender can still reach them; only
     * compare needs two hands.
     */
    static void run(@Nonnull Slimefun plugin, @Nonnull CommandSender sender, @Nonnull String[] args) {
        if (args.length > 2 && args[2].equalsIgnoreCase("repair")) { DoctorHistoricalStackRepair.run(plugin, sender, args); return; }
        if (args.length > 2 && args[2].equalsIgnoreCase("export")) { DoctorIdentityEvidenceExport.run(plugin, sender, args); return; }
        if (args.length > 2 && args[2].equalsIgnoreCase("live")) {
            if (args.length > 3 && args[3].equalsIgnoreCase("monitor")) DoctorLiveIdentityMonitorCommand.run(sender, args);
            else DoctorLiveItemUpdate.run(plugin, sender, args);
            return;
        }
        if (!(sender instanceof Player player)) {
            send(sender, "&cIdentity comparison requires a player with two held items.");
            return;
        }
        // Any fourth word other than "compare", including none at all, prints usage instead of
        // comparing.
        if (args.length < 3 || !args[2].equalsIgnoreCase("compare")) {
            send(sender, "&eHold a reference item in your main hand and an actual output in your offhand.");
            send(sender, "&eUsage: /sf doctor identity compare");
            return;
        }

        final ItemStack main = player.getInventory().getItemInMainHand();
        final ItemStack off = player.getInventory().getItemInOffHand();
        // Empty hands show up as air-typed stacks, so air rather than null is the guard here.
        if (main.getType().isAir() || off.getType().isAir()) {
            send(sender, "&cBoth hands must contain an item. Nothing was changed.");
            return;
        }

        final SlimefunItem mainItem = SlimefunItem.getByItem(main);
        final SlimefunItem offItem = SlimefunItem.getByItem(off);
        // The "(unregistered)" placeholder is only display text; the comparisons below do not
        // depend on a registration.
        final String mainId = mainItem == null ? "(unregistered)" : mainItem.getId();
        final String offId = offItem == null ? "(unregistered)" : offItem.getId();
        final Comparison comparison = inspect(main, off);

        send(sender, "&6Slimefun Item Identity Doctor &8(read-only)");
        send(sender, "&7Main ID: &e" + mainId + " &8| &7Offhand ID: &e" + offId);
        send(sender, "&7Material: " + flag(comparison.materialSame()));
        send(sender, "&7Actual stack compatibility: " + flag(comparison.isSimilar()));
        send(sender, "&7Display name: " + flag(comparison.displayNameSame()));
        send(sender, "&7Adventure lore: " + flag(comparison.loreSame()));
        send(sender, "&7Full Bukkit item metadata: " + flag(comparison.itemMetaSame()));
        send(sender, "&7PDC key set: " + flag(comparison.pdcKeysSame()));
        send(sender, "&7Custom model data: " + flag(comparison.customModelDataSame()));
        send(sender, "&7Typed native NBT (amount ignored, read-only): &e"
                + DoctorNativeNbtEvidence.compare(main, off));
        send(sender, "&7Effective max stack size: &e" + main.getMaxStackSize()
                + " &8/ &e" + off.getMaxStackSize());
        // Capacity is max stack size minus amount. For example, 64 of 64 gives 0, which is why
        // matching stacks can still refuse to merge.
        final int freeOffhand = availableCapacity(off);
        send(sender, "&7Offhand available capacity: &e" + freeOffhand);
        if (comparison.isSimilar() && freeOffhand == 0) {
            send(sender, "&eItems match, but offhand is full. A full stack cannot accept another item.");
        }
        reportTemplate(sender, "Main hand", main, mainItem);
        reportTemplate(sender, "Offhand", off, offItem);
        // The presentation analysis only runs for stacks that already fail isSimilar, since a
        // similar pair needs no explanation.
        if (!comparison.isSimilar()) {
            final HistoricalPresentation historical = inspectHistoricalPresentation(main, off);
            final PlainPresentation plainParts = inspectPlainPresentation(main, off);
            send(sender, "&7Same plain text (ignores styling): " + flag(historical.plainTextSame()));
            // True only when plain lore differs as a whole but the non-blank lines agree, for
            // example ["A","","B"] versus ["A","B"].
            send(sender, "&7Lore differs ONLY by blank lines: " + flag(!plainParts.loreSame() && sameNonblankPlainLore(main, off)));
            send(sender, "&7Plain display name: " + flag(plainParts.nameSame()) + " &8| &7Plain lore: " + flag(plainParts.loreSame()));
            send(sender, "&7Lore lines (main/offhand): &e" + plainParts.mainLoreLines() + " &8/ &e" + plainParts.offhandLoreLines());
            send(sender, "&7Non-presentation native metadata (count ignored): " + flag(historical.nonPresentationSame()));
            send(sender, historical.candidate()
                    ? "&ePresentation-only candidate on detached copies; NOT an approved repair. No item changed."
                    : "&eNot a verified presentation-only candidate. No item changed.");
            send(sender, "&eMismatch confirmed. Inspect producer metadata before repair.");
        }
        send(sender, "&8This compares actual held items, not all possible crafting/machine sources.");
    }

    /**
     * A null item means getByItem found no registration, so there is no template to compare
     * against. The template from getItem() goes through the same inspect path as the held pair.
     */
    private static void reportTemplate(
            CommandSender sender, String label, ItemStack actual, SlimefunItem item) {
        if (item == null) {
            send(sender, "&7" + label + " vs registered template: &eUNAVAILABLE (unregistered item)");
            return;
        }

        final ItemStack template = item.getItem();
        final Comparison comparison = inspect(actual, template);
        send(sender, "&6" + label + " vs registered template:");
        send(sender, "&7Stack compatibility: " + flag(comparison.isSimilar()));
        send(sender, "&7Display name: " + flag(comparison.displayNameSame()));
        send(sender, "&7Adventure lore: " + flag(comparison.loreSame()));
        send(sender, "&7Full Bukkit item metadata: " + flag(comparison.itemMetaSame()));
        send(sender, "&7PDC key set: " + flag(comparison.pdcKeysSame()));
        send(sender, "&7Custom model data: " + flag(comparison.customModelDataSame()));
        send(sender, "&7Typed native NBT (amount ignored, read-only): &e"
                + DoctorNativeNbtEvidence.compare(actual, template));

    }

    /**
     * isSimilar is false whenever either detached copy fails its round trip. For name and lore,
     * two meta-less stacks count as equal and one missing meta counts as different. pdcKeysSame
     * compares only key sets, not the stored values.
     */
    static Comparison inspect(@Nonnull ItemStack main, @Nonnull ItemStack off) {
        final ItemMeta mainMeta = main.getItemMeta();
        final ItemMeta offMeta = off.getItemMeta();
        final ItemStack mainNative = detachedCopy(main);
        final ItemStack offNative = detachedCopy(off);
        return new Comparison(
                main.getType() == off.getType(),
                mainNative != null && offNative != null && mainNative.isSimilar(offNative),
                mainMeta == null
                        ? offMeta == null
                        : offMeta != null && Objects.equals(
                                mainMeta.displayName(), offMeta.displayName()),
                mainMeta == null
                        ? offMeta == null
                        : offMeta != null && Objects.equals(mainMeta.lore(), offMeta.lore()),
                Objects.equals(mainMeta, offMeta),
                pdcKeys(mainMeta).equals(pdcKeys(offMeta)),
                Objects.equals(modelData(mainMeta), modelData(offMeta)));
    }

    /**
     * Returns all false when the material differs or either stack has no meta. Otherwise
     * plainTextSame needs both the plain name and the plain lore to agree. candidate is true only
     * when the stacks are not similar, the plain text is equal, and the bytes match after
     * stripping name and lore with the amount forced to 1. Example: the same words in different
     * colours with otherwise identical data gives a candidate.
     */
    public static HistoricalPresentation inspectHistoricalPresentation(ItemStack old, ItemStack fresh) {
        final ItemMeta oldMeta = old.getItemMeta();
        final ItemMeta freshMeta = fresh.getItemMeta();
        if (old.getType() != fresh.getType() || oldMeta == null || freshMeta == null) {
            return new HistoricalPresentation(false, false, false);
        }

        final PlainPresentation plainParts = inspectPlainPresentation(old, fresh);
        final boolean plainTextSame = plainParts.nameSame() && plainParts.loreSame();

        final ItemStack oldCopy = detachedCopy(old);
        final ItemStack freshCopy = detachedCopy(fresh);
        // If either copy cannot round-trip, only the plain-text result is kept and no candidate is
        // reported.
        if (oldCopy == null || freshCopy == null) return new HistoricalPresentation(plainTextSame, false, false);
        // Similarity must be captured before name and lore are cleared, because the stripped
        // copies would otherwise look alike.
        final boolean originallySimilar = oldCopy.isSimilar(freshCopy);
        oldCopy.editMeta(meta -> {
            meta.displayName(null);
            meta.lore(null);
        });
        freshCopy.editMeta(meta -> {
            meta.displayName(null);
            meta.lore(null);
        });
        // The amount is forced to 1 so that a stack of 3 and a stack of 64 serialize the same and
        // the count does not affect the byte comparison.
        oldCopy.setAmount(1);
        freshCopy.setAmount(1);
        final boolean nonPresentationSame = Arrays.equals(oldCopy.serializeAsBytes(), freshCopy.serializeAsBytes());
        final boolean candidate = !originallySimilar && plainTextSame && nonPresentationSame;
        return new HistoricalPresentation(plainTextSame, nonPresentationSame, candidate);
    }

    /**
     * Styling is dropped through the plain-text serializer. Null lore on both sides compares equal
     * and counts as 0 lines. Missing meta on either side yields false/false/0/0.
     */
    public static PlainPresentation inspectPlainPresentation(ItemStack first, ItemStack second) {
        final ItemMeta firstMeta = first.getItemMeta();
        final ItemMeta secondMeta = second.getItemMeta();
        if (firstMeta == null || secondMeta == null) return new PlainPresentation(false, false, 0, 0);
        final List<Component> firstLore = firstMeta.lore();
        final List<Component> secondLore = secondMeta.lore();
        return new PlainPresentation(
                Objects.equals(plain(firstMeta.displayName()), plain(secondMeta.displayName())),
                Objects.equals(plainLore(firstLore), plainLore(secondLore)),
                firstLore == null ? 0 : firstLore.size(),
                secondLore == null ? 0 : secondLore.size());
    }

    public record PlainPresentation(boolean nameSame, boolean loreSame, int mainLoreLines, int offhandLoreLines) {}

    /**
     * Blank and null lines are filtered out of both lists before comparing. At least one
     * meaningful line is required, so two blank-only or lore-free stacks return false.
     */
    public static boolean sameNonblankPlainLore(ItemStack historical, ItemStack reference) {
        if (historical == null || reference == null) return false;
        final ItemMeta historicalMeta = historical.getItemMeta();
        final ItemMeta referenceMeta = reference.getItemMeta();
        if (historicalMeta == null || referenceMeta == null) return false;
        List<String> oldLines = plainLore(historicalMeta.lore());
        List<String> freshLines = plainLore(referenceMeta.lore());
        if (oldLines == null || freshLines == null) return false;
        final List<String> oldMeaningful = oldLines.stream()
                .filter(line -> line != null && !line.isBlank())
                .toList();
        final List<String> newMeaningful = freshLines.stream()
                .filter(line -> line != null && !line.isBlank())
                .toList();
        return !oldMeaningful.isEmpty() && oldMeaningful.equals(newMeaningful);
    }

    /**
     * Round-trips the stack through serialized bytes and keeps the result only if type, amount and
     * re-serialized bytes all agree with the source. A mismatch or a runtime exception yields
     * null, which callers treat as unable to inspect.
     */
    private static ItemStack detachedCopy(ItemStack source) {
        try {
            final byte[] bytes = source.serializeAsBytes();
            final ItemStack detached = ItemStack.deserializeBytes(bytes);
            return source.getType() == detached.getType()
                    && source.getAmount() == detached.getAmount()
                    && Arrays.equals(bytes, detached.serializeAsBytes())
                            ? detached
                            : null;
        } catch (RuntimeException exception) { return null; }
    }

    /**
     * The value is clamped at 0, so an amount above the max stack size never reports negative
     * room.
     */
    static int availableCapacity(ItemStack stack) {
        return Math.max(0, stack.getMaxStackSize() - stack.getAmount());
    }

    private static String plain(Component component) {
        return component == null
                ? null
                : PlainTextComponentSerializer.plainText()
                        .serialize(component);
    }

    /**
     * Absent lore stays null, which keeps it distinct from an empty list. Null lines map to null,
     * and toList accepts those null entries.
     */
    private static List<String> plainLore(List<Component> lore) {
        return lore == null ? null : lore.stream()
                .map(DoctorIdentityCommand::plain)
                .toList();
    }

    public record HistoricalPresentation(
            boolean plainTextSame, boolean nonPresentationSame, boolean candidate) {}

    record Comparison(
            boolean materialSame,
            boolean isSimilar,
            boolean displayNameSame,
            boolean loreSame,
            boolean itemMetaSame,
            boolean pdcKeysSame,
            boolean customModelDataSame) {}

    /**
     * Null meta maps to an empty set, so a meta-less stack compares equal to one with an empty
     * persistent data container.
     */
    private static Set<NamespacedKey> pdcKeys(ItemMeta meta) {
        return meta == null ? Set.of() : Set.copyOf(meta.getPersistentDataContainer().getKeys());
    }

    /**
     * Returns null when there is no custom model data component. Otherwise it returns a ModelData
     * record, whose value equality over the four lists lets Objects.equals compare two components.
     */
    static Object modelData(ItemMeta meta) {
        if (meta == null || !meta.hasCustomModelDataComponent()) return null;
        final CustomModelDataComponent component = meta.getCustomModelDataComponent();
        return new ModelData(
                component.getFloats(),
                component.getFlags(),
                component.getStrings(),
                component.getColors());
    }

    private record ModelData(
            List<Float> floats,
            List<Boolean> flags,
            List<String> strings,
            List<Color> colors) {}

    private static String flag(boolean equal) {
        return equal ? "&aMATCH" : "&cDIFFERENT";
    }

    /**
     * Messages use '&' colour codes, which the legacy ampersand serializer turns into styled
     * components.
     */
    private static void send(CommandSender sender, String message) {
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
    }
}
