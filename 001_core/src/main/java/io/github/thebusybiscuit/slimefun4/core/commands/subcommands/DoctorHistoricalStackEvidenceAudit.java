package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import org.bukkit.entity.Player;

final class DoctorHistoricalStackEvidenceAudit {

    private DoctorHistoricalStackEvidenceAudit() {}

    static void run(Slimefun plugin, Player player, String oldReceipt, String templateReceipt) {
        throw new UnsupportedOperationException("verify-evidence: filled by the live rollback issue");
    }
}
