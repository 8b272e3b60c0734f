package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import java.util.Arrays;

import org.bukkit.inventory.ItemStack;

/**
 * Compares the exact serialized form of two stacks, amount ignored, on detached copies.
 */
final class DoctorNativeNbtEvidence {

    private DoctorNativeNbtEvidence() {}

    /** MATCH, DIFFERENT, or UNAVAILABLE when a stack cannot be serialized or round-tripped. */
    static String compare(ItemStack first, ItemStack second) {
        try {
            byte[] left = DoctorHistoricalStackRepair.bytesIgnoringAmount(first);
            byte[] right = DoctorHistoricalStackRepair.bytesIgnoringAmount(second);
            if (left == null || right == null) return "UNAVAILABLE";
            return Arrays.equals(left, right) ? "MATCH" : "DIFFERENT";
        } catch (RuntimeException exception) {
            return "UNAVAILABLE";
        }
    }
}
