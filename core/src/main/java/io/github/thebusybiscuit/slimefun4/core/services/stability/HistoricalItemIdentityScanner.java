/*
 * Sorts a live stack into one Result by checks from strictest to loosest: a missing template,
 * identical serialized bytes ignoring amount, a difference outside presentation, a lore-layout
 * case, or a presentation-only candidate.
 */
package io.github.thebusybiscuit.slimefun4.core.services.stability;

import io.github.thebusybiscuit.slimefun4.core.commands.subcommands.DoctorHistoricalStackRepair;
import io.github.thebusybiscuit.slimefun4.core.commands.subcommands.DoctorIdentityCommand;

import org.bukkit.inventory.ItemStack;

/**
 * Classifies a live stack against its registered template with the doctor's rules, on detached
 * copies only.
 */
final class HistoricalItemIdentityScanner {

    enum Result {
        TEMPLATE_UNAVAILABLE,
        MATCH,
        OTHER_DIFFERENCE,
        PRESENTATION_ONLY_CANDIDATE,
        BLANK_LORE_LAYOUT_DIFFERENCE
    }

    private HistoricalItemIdentityScanner() {}

    /**
     * The first deciding check returns. The lore-layout case is therefore reached only when the
     * bytes differ and everything but presentation is the same.
     */
    static Result inspect(ItemStack actual, ItemStack template) {
        if (template == null) {
            return Result.TEMPLATE_UNAVAILABLE;
        }
        if (DoctorHistoricalStackRepair.sameNativeBytesIgnoringAmount(actual, template)) {
            return Result.MATCH;
        }
        var presentation = DoctorIdentityCommand.inspectHistoricalPresentation(actual, template);
        if (!presentation.nonPresentationSame()) {
            return Result.OTHER_DIFFERENCE;
        }
        var plain = DoctorIdentityCommand.inspectPlainPresentation(actual, template);
        // The name matches and the plain lore does not, yet sameNonblankPlainLore holds for the
        // pair.
        if (plain.nameSame() && !plain.loreSame() && DoctorIdentityCommand.sameNonblankPlainLore(actual, template)) {
            return Result.BLANK_LORE_LAYOUT_DIFFERENCE;
        }
        // Otherwise the historical-presentation inspection decides between candidate and other
        // difference.
        return presentation.candidate() ? Result.PRESENTATION_ONLY_CANDIDATE : Result.OTHER_DIFFERENCE;
    }
}
