/*
 * Handles the operator-only "live" identity subcommands, which compare stacks tagged with a
 * Slimefun item ID against the item currently registered for that ID. They report the differences
 * and can rewrite eligible stacks in the operator's own inventory. run picks a branch from the
 * argument count and the fourth argument. Container subcommands find the targeted block, hand the
 * work to the scheduler for that location for read-only checks or private evidence writes, then
 * post one message back through the player's scheduler. Player updates take two calls: scan stores
 * a fingerprinted Preview in PLANS for sixty seconds, and confirm re-verifies it, writes and reads
 * back byte backups, then swaps stacks, undoing its own writes on failure.
 */
package io.github.thebusybiscuit.slimefun4.core.commands.subcommands;

import com.xzavier0722.mc.plugin.slimefun4.storage.util.StorageCacheUtils;

import io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem;
import io.github.thebusybiscuit.slimefun4.implementation.Slimefun;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;

/**
 * Holds only static helpers and static state, so every operator shares the same two pending-plan
 * maps and size caps.
 */
final class DoctorLiveItemUpdate {

    /**
     * Slot bound for the player inventory scan and the size of the selected-slot table in
     * applyWithBudget; a planned slot at or above this value is rejected even if the inventory is
     * larger.
     */
    private static final int MAX_SLOTS = 36;
    /**
     * Upper bound on container slots that are scanned, classified or snapshotted, and on the
     * inventory size captureContainerPreimage accepts; slot arguments are validated as 0 through
     * 53 against it.
     */
    private static final int MAX_CONTAINER_SCAN_SLOTS = 54;
    /**
     * Caps the Entry list in one Preview; eligible stacks beyond the eighth are still counted, and
     * scan reports the surplus as additional candidates.
     */
    private static final int MAX_UPDATES = 8;
    /**
     * Caps the differing-slot hints kept by preview; inspectContainer appends "(first 12 shown)"
     * when more mismatches exist than hints.
     */
    private static final int MAX_SLOT_HINTS = 12;
    /**
     * Per-stack serialized size limit of 262,144 bytes, applied to originals, templates and
     * replacements before any of them is planned, classified or backed up.
     */
    private static final int MAX_STACK_BYTES = 256 * 1024;
    /**
     * Total serialized bytes, 2,097,152, allowed across all slots of one container snapshot in
     * exactContainerSlots.
     */
    private static final int MAX_CONTAINER_PREIMAGE_BYTES = 2 * 1024 * 1024;
    /**
     * Default and maximum total of original bytes, 524,288, that one confirm may back up;
     * applyWithBudget refuses any larger or non-positive budget.
     */
    private static final int MAX_BATCH_BYTES = 512 * 1024;
    /**
     * Limit on pending entries in each map across all operators; scan and rollback-preview refuse
     * new plans once it is reached.
     */
    private static final int MAX_PLANS = 64;
    /**
     * Lifetime of a saved update plan; the chat text that promises sixty seconds depends on this
     * value.
     */
    private static final long PLAN_TTL_MILLIS = 60_000L;
    /**
     * Key read from each item's persistent data container as a string; a stack without it is
     * treated as not being a Slimefun item.
     */
    private static final NamespacedKey SLIMEFUN_ID = new NamespacedKey("slimefun", "slimefun_item");

    /** Pending in-memory plans, keyed by operator. */
    private static final Map<UUID, SavedPlan> PLANS = new ConcurrentHashMap<>();
    /**
     * Holds at most one rollback preview per operator, consumed by rollback-confirm; expiry comes
     * from the plan's own expiresAtMillis.
     */
    private static final Map<UUID, DoctorLiveInventoryRollback.Plan> ROLLBACK_PLANS = new ConcurrentHashMap<>();

    /**
     * Prevents instances; all entry points are static.
     */
    private DoctorLiveItemUpdate() {}

    /**
     * Routes by argument count first and then by the case-insensitive fourth argument; most
     * branches clear the caller's pending update plan so an old scan can never be confirmed after
     * a different command.
     */
    static void run(
            Slimefun plugin, CommandSender sender, String[] args) {
        // Requires both an in-game player and operator status; console and other senders only get
        // the refusal text.
        if (!(sender instanceof Player player) || !player.isOp()) {
            send(sender, "&cLive item updates require a server operator in game.");
            return;
        }

        // Both pending maps are cleared before parsing, so even a failed rollback preview leaves
        // no earlier plan that could still be confirmed.
        if (args.length == 6 && args[3].equalsIgnoreCase("rollback-preview")) {
            UUID owner = player.getUniqueId();
            PLANS.remove(owner);
            ROLLBACK_PLANS.remove(owner);
            try {
                // A malformed UUID or slot number throws a RuntimeException, which the catch below
                // turns into the same mismatch message as a real mismatch.
                UUID original = UUID.fromString(args[4]);
                int slot = Integer.parseInt(args[5]);
                DoctorLiveInventoryRollback.Plan plan =
                        DoctorLiveInventoryRollback.preview(
                                player.getInventory(),
                                plugin.getDataFolder().toPath(),
                                owner,
                                original,
                                slot,
                                DoctorLiveItemUpdate::registeredTemplate,
                                System.currentTimeMillis());
                // Checked after the preview is built; the caller's own entry was already removed,
                // so only other operators' pending rollbacks count toward the 64 limit.
                if (ROLLBACK_PLANS.size() >= MAX_PLANS) {
                    throw new IOException("Too many pending operator rollback previews");
                }
                ROLLBACK_PLANS.put(owner, plan);
                send(
                        player,
                        "&6Postrestart live-batch recovery preview &8| &7Slot: &e"
                                + slot
                                + " &8| &7Original receipt: &e"
                                + original);
                send(
                        player,
                        "&7Only the backed-up historical styling can be restored; the complete player storage, typed data, Slimefun ID and count are bound.");
                send(
                        player,
                        "&cPreview expires in 60 seconds. Back up the server first.");
                send(player, "&6/sf doctor identity live rollback-confirm");
            } catch (IOException | RuntimeException exception) {
                send(
                        player,
                        "&cOriginal receipt and current inventory slot do not match. Nothing changed.");
            }
            return;
        }

        // Passes both receipt arguments unchanged to the evidence audit; only the update plan is
        // cleared here, not a pending rollback.
        if (args.length == 6 && args[3].equalsIgnoreCase("verify-evidence")) {
            PLANS.remove(player.getUniqueId());
            DoctorHistoricalStackEvidenceAudit.run(
                    plugin, player, args[4], args[5]);
            return;
        }

        // create=true makes inspectContainerJournal begin a new proposed journal from the given
        // full-container receipt.
        if (args.length == 5 && args[3].equalsIgnoreCase("journal-container-full")) {
            PLANS.remove(player.getUniqueId());
            try {
                inspectContainerJournal(plugin, player, UUID.fromString(args[4]), true, false);
            } catch (IllegalArgumentException exception) {
                send(player, "&cProvide your own private full-container receipt UUID.");
            }
            return;
        }

        // revalidate=true re-checks a saved journal against the current templates and the current
        // container contents.
        if (args.length == 5 && args[3].equalsIgnoreCase("validate-container-journal")) {
            PLANS.remove(player.getUniqueId());
            try {
                inspectContainerJournal(
                        plugin, player, UUID.fromString(args[4]), false, true);
            } catch (IllegalArgumentException exception) {
                send(player, "&cProvide your own private proposed-container journal UUID.");
            }
            return;
        }

        // Both flags false selects the plain read-only journal inspection, which also reports the
        // local execution preflight.
        if (args.length == 5 && args[3].equalsIgnoreCase("inspect-container-journal")) {
            PLANS.remove(player.getUniqueId());
            try {
                inspectContainerJournal(
                        plugin, player, UUID.fromString(args[4]), false, false);
            } catch (IllegalArgumentException exception) {
                send(player, "&cProvide your own private proposed-container journal UUID.");
            }
            return;
        }

        // previewOnly=true makes inspectFullContainer assess the saved receipt against current
        // templates instead of just comparing slots.
        if (args.length == 5 && args[3].equalsIgnoreCase("preview-container-full")) {
            PLANS.remove(player.getUniqueId());
            try {
                inspectFullContainer(plugin, player, UUID.fromString(args[4]), true);
            } catch (IllegalArgumentException exception) {
                send(player, "&cProvide a valid UUID from your own full-container evidence receipt.");
            }
            return;
        }

        // previewOnly=false with a receipt only checks whether the container still matches the
        // saved receipt.
        if (args.length == 5 && args[3].equalsIgnoreCase("verify-container-full")) {
            PLANS.remove(player.getUniqueId());
            try {
                inspectFullContainer(plugin, player, UUID.fromString(args[4]), false);
            } catch (IllegalArgumentException exception) {
                send(player, "&cProvide the UUID of your own private container receipt.");
            }
            return;
        }

        // Shop export and inspect take the raw slot text and do their own parsing and validation.
        if (args.length == 5 && args[3].equalsIgnoreCase("export-shop")) {
            PLANS.remove(player.getUniqueId());
            DoctorQuickShopReadOnly.export(plugin, player, args[4]);
            return;
        }

        if (args.length == 5 && args[3].equalsIgnoreCase("inspect-shop")) {
            PLANS.remove(player.getUniqueId());
            DoctorQuickShopReadOnly.run(player, args[4]);
            return;
        }

        // Single-slot classification of the targeted container; the slot text is parsed inside
        // inspectContainerSlot.
        if (args.length == 5 && args[3].equalsIgnoreCase("inspect-container")) {
            PLANS.remove(player.getUniqueId());
            inspectContainerSlot(player, args[4]);
            return;
        }

        // Writes private evidence for one container slot; parsing and targeting happen in
        // exportContainer.
        if (args.length == 5 && args[3].equalsIgnoreCase("export-container")) {
            PLANS.remove(player.getUniqueId());
            exportContainer(plugin, player, args[4]);
            return;
        }

        // Every remaining action takes exactly four arguments; other counts, including known five-
        // or six-argument actions with the wrong count, print usage.
        if (args.length != 4) {
            usage(sender);
            return;
        }

        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so
        // matching cannot fail under locales with special case rules.
        String action = args[3].toLowerCase(Locale.ROOT);
        UUID owner = player.getUniqueId();
        long now = System.currentTimeMillis();
        // Expired plans of all operators are swept only on this four-argument path; the five- and
        // six-argument branches never sweep.
        PLANS.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() < now);
        ROLLBACK_PLANS.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() < now);

        // The rollback plan is removed before confirm runs, so each preview can be used at most
        // once, even when confirmation throws.
        if (action.equals("rollback-confirm")) {
            PLANS.remove(owner);
            DoctorLiveInventoryRollback.Plan plan = ROLLBACK_PLANS.remove(owner);
            if (plan == null) {
                send(
                        player,
                        "&cNo pending matching inventory rollback. Run rollback-preview first.");
                return;
            }
            try {
                DoctorLiveInventoryRollback.Result restored =
                        DoctorLiveInventoryRollback.confirm(
                                player.getInventory(),
                                plugin.getDataFolder().toPath(),
                                owner,
                                plan,
                                DoctorLiveItemUpdate::registeredTemplate,
                                now);
                // The reported slot and both receipt IDs come from the Result returned by the
                // rollback helper.
                send(
                        player,
                        "&aRestored old presentation in slot &e"
                                + restored.slot()
                                + " &awith the exact original amount and typed item data.");
                send(
                        player,
                        "&7Historical original receipt: &e" + restored.originalReceipt());
                send(
                        player,
                        "&7New backup of the previously updated stack: &e"
                                + restored.updatedBackupReceipt());
                send(
                        player,
                        "&cBoth native receipts are retained; no chest, shop or machine was changed.");
            } catch (IOException | RuntimeException exception) {
                // The log line carries only the exception class name, so receipt IDs and item data
                // stay out of the server log.
                send(
                        player,
                        "&cRollback refused or interrupted. Confirm inventory and private backups; no unrelated slot is intentionally changed.");
                plugin.getLogger()
                        .warning(
                                "Operator inventory receipt rollback interrupted: "
                                        + exception.getClass().getSimpleName());
            }
            return;
        }

        // Clears both kinds of pending plan for this operator only; other operators' plans are
        // untouched.
        if (action.equals("cancel")) {
            PLANS.remove(owner);
            ROLLBACK_PLANS.remove(owner);
            send(player, "&aPending live item update preview canceled; no items changed.");
            return;
        }

        // Passing a null receipt selects the capture branch of inspectFullContainer, which writes
        // a new all-slot receipt.
        if (action.equals("export-container-full")) {
            PLANS.remove(owner);
            inspectFullContainer(plugin, player, null, false);
            return;
        }

        // Read-only statistics for the targeted container; no plan is stored.
        if (action.equals("scan-container")) {
            PLANS.remove(owner);
            inspectContainer(player);
            return;
        }

        // The caller's own plans are removed first, so an operator replacing a plan never hits the
        // 64-plan cap.
        if (action.equals("scan")) {
            ROLLBACK_PLANS.remove(owner);
            PLANS.remove(owner);
            if (PLANS.size() >= MAX_PLANS) {
                send(player, "&cToo many pending update previews. Retry after they expire.");
                return;
            }
            try {
                // The two-argument preview scans at most MAX_SLOTS slots of the player's storage
                // contents.
                Preview preview = preview(player.getInventory(), DoctorLiveItemUpdate::registeredTemplate);
                send(
                        player,
                        "&6Live Slimefun Item Compatibility &8(OP-only, player inventory)");
                send(
                        player,
                        "&7Inspected slots: &e"
                                + preview.scannedSlots()
                                + " &8| &7Mismatched registered stacks: &e"
                                + preview.mismatched());
                send(
                        player,
                        "&7Safe style-only candidates: &a"
                                + preview.eligible()
                                + " &8| &7Refused/unknown: &e"
                                + preview.refused());
                send(
                        player,
                        "&7Blank-lore layout: &e"
                                + preview.blankLoreOnly()
                                + " &8| &7Meaningful text: &e"
                                + preview.meaningfulText()
                                + " &8| &7Non-presentation data: &e"
                                + preview.functionalMetadata()
                                + " &8| &7Unknown IDs: &e"
                                + preview.unknownIds());
                // The surplus is eligible minus planned; for example 11 eligible stacks with 8
                // planned reports 3, and Math.max keeps it from going negative.
                send(
                        player,
                        "&7Batch size: &e"
                                + preview.entries().size()
                                + " &8| &7Additional safe candidates: &e"
                                + Math.max(
                                        0,
                                        preview.eligible() - preview.entries().size()));
                // Nothing is stored when no entry qualifies, so a later confirm finds no plan and
                // refuses.
                if (preview.entries().isEmpty()) {
                    send(player, "&eNo proven style-only updates available; nothing changed.");
                    send(
                            player,
                            "&8Old meaningful names/lore and unverified typed data are not rewritten.");
                    return;
                }

                // The plan expires 60,000 ms after the now read before the sweep; confirm compares
                // against a later now.
                PLANS.put(owner, new SavedPlan(preview, now + PLAN_TTL_MILLIS));
                send(player, "&cBack up the whole server first. Plan expires in 60 seconds.");
                send(
                        player,
                        "&eOnly your loaded storage slots can change, not chests or QuickShop.");
                send(
                        player,
                        "&6/sf doctor identity live confirm &7to write verified original backups then update.");
            } catch (RuntimeException exception) {
                // Any RuntimeException from preview abandons the scan; since the plan was already
                // removed above, no older plan survives.
                send(
                        player,
                        "&cUnable to verify source items. No live update preview was saved.");
            }
            return;
        }

        // The plan is removed before use, so each scan can be confirmed at most once, whatever the
        // outcome.
        if (action.equals("confirm")) {
            SavedPlan saved = PLANS.remove(owner);
            // A null plan covers both "never scanned" and "already swept as expired"; the explicit
            // expiry test uses the same strict comparison as the sweep.
            if (saved == null || saved.expiresAtMillis() < now) {
                send(player, "&cNo current matching live preview. Run /sf doctor identity live scan.");
                return;
            }
            try {
                // apply re-verifies every planned slot and writes backups before changing items;
                // it returns one receipt per replaced slot, in plan order.
                List<Receipt> receipts =
                        apply(
                                player.getInventory(),
                                saved.preview(),
                                DoctorLiveItemUpdate::registeredTemplate,
                                plugin.getDataFolder().toPath(),
                                owner);
                // Reached only when every planned slot was written and read back; a partial batch
                // ends in the catch instead.
                send(
                        player,
                        "&aUpdated &e"
                                + receipts.size()
                                + " &aeligible live inventory stack(s). Original bytes verified on disk.");
                // One line per receipt pairs each slot with the private backup ID needed for a
                // later rollback-preview.
                for (Receipt receipt : receipts) {
                    send(
                            player,
                            "&7Slot &e"
                                    + receipt.slot()
                                    + " &8| &7Private backup receipt: &e"
                                    + receipt.id());
                }
                send(
                        player,
                        "&cKeep these backups. Chests, machines and QuickShop templates were not changed.");
                send(
                        player,
                        "&ePostrestart player-slot recovery: /sf doctor identity live rollback-preview <receipt> <slot>");
            } catch (IOException | RuntimeException exception) {
                // Verified original receipts are retained; each verified change uses native rollback.
                send(
                        player,
                        "&cLive item update was refused or interrupted. Check inventory and private backups.");
                // Only the exception class name is logged; the player is told to check backups,
                // since receipts written before the failure remain on disk.
                plugin.getLogger()
                        .warning(
                                "Operator live-item batch refused; verify original item receipts: "
                                        + exception.getClass().getSimpleName());
            }
            return;
        }

        // An unrecognised four-argument action falls through to usage.
        usage(player);
    }

    /**
     * Lists every subcommand run accepts, with the argument counts run checks.
     */
    private static void usage(CommandSender sender) {
        send(sender, "&e/sf doctor identity live scan");
        send(sender, "&e/sf doctor identity live scan-container &8(read-only, look at chest/barrel)");
        send(sender, "&e/sf doctor identity live inspect-container <slot> &8(read-only, 0-based)");
        send(sender, "&e/sf doctor identity live inspect-shop <slot> &8(read-only, QuickShop single chest)");
        send(sender, "&e/sf doctor identity live export-shop <slot> &8(private evidence, single chest)");
        send(sender, "&e/sf doctor identity live export-container <slot> &8(private evidence, 0-based slot)");
        send(sender, "&e/sf doctor identity live export-container-full &8(private all-slot receipt)");
        send(sender, "&e/sf doctor identity live verify-container-full <receipt> &8(read-only)");
        send(sender, "&e/sf doctor identity live preview-container-full <receipt> &8(read-only, NO confirm)");
        send(sender, "&e/sf doctor identity live journal-container-full <receipt> &8(private read-only proposal)");
        send(sender, "&e/sf doctor identity live inspect-container-journal <journal> &8(read-only state)");
        send(sender, "&e/sf doctor identity live validate-container-journal <journal> &8(read-only revalidation)");
        send(sender, "&e/sf doctor identity live verify-evidence <old-receipt> <template-receipt>");
        send(sender, "&e/sf doctor identity live confirm");
        send(sender, "&e/sf doctor identity live rollback-preview <original-receipt> <slot> &8(OP-only)");
        send(sender, "&e/sf doctor identity live rollback-confirm &8(60-second exact inventory plan)");
        send(sender, "&e/sf doctor identity live cancel");
        send(sender, "&cManual and opt-in. No automatic chest, shop, player-join or machine rewrites.");
    }

    /**
     * Three modes share one path: a null receipt captures a new all-slot envelope, previewOnly
     * assesses a saved receipt against current templates, otherwise the receipt is only verified
     * against the live contents.
     */
    private static void inspectFullContainer(
            Slimefun plugin,
            Player player,
            UUID receiptId,
            boolean previewOnly) {
        // Only the block location leaves the caller's thread; the block state and inventory are
        // read again inside the scheduled task.
        Block target = player.getTargetBlockExact(6);
        if (target == null || target.getType().isAir()) {
            send(player, "&eLook directly at a loaded single chest or barrel within six blocks.");
            return;
        }
        Location location = target.getLocation();
        // The body runs through the scheduler for the target location, and the result travels back
        // through the player's scheduler rather than being sent from here.
        Slimefun.getSchedulerService()
                .runAt(
                        location,
                        () -> {
                            String message;
                            try {
                                // Block coordinates become chunk coordinates with an arithmetic
                                // shift, so x = 31 gives chunk 1 and x = -1 gives chunk -1.
                                if (!location.getWorld()
                                        .isChunkLoaded(
                                                location.getBlockX() >> 4,
                                                location.getBlockZ() >> 4)) {
                                    throw new IOException("Unloaded target chunk");
                                }
                                // State is read only after the chunk check, so an unloaded chunk
                                // is refused rather than loaded.
                                BlockState state = location.getBlock().getState();
                                // Refuses non-containers, every chest that is not SINGLE, and
                                // chests that maySpanAnotherChunk flags; the last test can only
                                // fire for non-single chests, which the second already refuses.
                                if (!(state instanceof Container container)
                                        || (state.getBlockData() instanceof Chest chest
                                                && chest.getType() != Chest.Type.SINGLE)
                                        || maySpanAnotherChunk(
                                                state.getBlockData(),
                                                location.getBlockX(),
                                                location.getBlockZ())) {
                                    throw new IOException(
                                            "Target is not a supported single physical container");
                                }
                                // Checked before getInventory is called, so a container with an
                                // attached loot table is refused before its inventory is read.
                                if (DoctorContainerLocalPreflight.hasAttachedLootTable(
                                        container)) {
                                    throw new IOException(
                                            "Attached loot table must not be inspected as physical stock");
                                }
                                // The binding ties later receipt checks to this location, block
                                // state and inventory.
                                Inventory live = container.getInventory();
                                DoctorContainerEvidenceEnvelope.Binding binding =
                                        DoctorContainerEvidenceEnvelope.Binding.from(
                                                location, state, live);
                                // A null receipt writes new private evidence; the other two
                                // branches only read a previously saved receipt owned by this
                                // player.
                                if (receiptId == null) {
                                    DoctorContainerEvidenceEnvelope.Receipt envelope =
                                            DoctorContainerEvidenceEnvelope.capture(
                                                    plugin.getDataFolder().toPath(),
                                                    player.getUniqueId(),
                                                    binding,
                                                    live);
                                    message =
                                            "&aPrivate all-slot container evidence written: &e"
                                                    + envelope.id()
                                                    + " &8| &7Slots: &e"
                                                    + envelope.slots()
                                                    + " &8| &cKeep recovery/containers PRIVATE. No chest/shop data changed.";
                                } else if (previewOnly) {
                                    DoctorContainerEvidenceEnvelope.Assessment assessment =
                                            DoctorContainerEvidenceEnvelope.assess(
                                                    plugin.getDataFolder().toPath(),
                                                    player.getUniqueId(),
                                                    receiptId,
                                                    binding,
                                                    live,
                                                    DoctorLiveItemUpdate::registeredTemplate);
                                    message =
                                            "&6Original container receipt matches ALL slots &8| &7Scanned: &e"
                                                    + assessment.slots()
                                                    + " &8| &7Style-only candidates: &a"
                                                    + assessment.eligible()
                                                    + " &8| &7Refused/unknown: &e"
                                                    + assessment.refused()
                                                    + " &8| &7Blank lore: &e"
                                                    + assessment.blankLoreOnly()
                                                    + " &8| &7Meaningful text: &e"
                                                    + assessment.meaningfulText()
                                                    + " &8| &7Functional data: &e"
                                                    + assessment.functionalMetadata()
                                                    + " &8| &7Unknown ID: &e"
                                                    + assessment.unknownIds()
                                                    + " &8| &7Candidate slots (first 8): &e"
                                                    + assessment.candidateSlots()
                                                    + " &8| &cREAD-ONLY; no chest update/confirm exists.";
                                } else {
                                    DoctorContainerEvidenceEnvelope.Verification verification =
                                            DoctorContainerEvidenceEnvelope.verify(
                                                    plugin.getDataFolder().toPath(),
                                                    player.getUniqueId(),
                                                    receiptId,
                                                    binding,
                                                    live);
                                    message =
                                            "&6Private container receipt verified &8| &7Slots: &e"
                                                    + verification.slots()
                                                    + " &8| &7Original inventory still identical: &e"
                                                    + (verification.unchanged() ? "YES" : "NO")
                                                    + " &8| &cNo restoration or mutation performed.";
                                }
                            } catch (IOException | RuntimeException exception) {
                                // Any failure in the branches, including the chunk and type
                                // checks, yields one generic refusal with no detail.
                                message =
                                        "&cContainer evidence refused. No inventory, shop or SQL changed.";
                            }
                            // message is reassigned in the branches, so it cannot be captured by
                            // the lambda; this effectively final copy can.
                            String result = message;
                            // Delivery is scheduled for the player and skipped if they went
                            // offline while the container work ran.
                            Slimefun.getSchedulerService()
                                    .runFor(
                                            player,
                                            () -> {
                                                if (player.isOnline()) {
                                                    send(player, result);
                                                }
                                            });
                        });
    }

    /**
     * When both flags are set, create wins; revalidate is honoured only with create false, and
     * both false selects inspection.
     */
    private static void inspectContainerJournal(
            Slimefun plugin,
            Player player,
            UUID reference,
            boolean create,
            boolean revalidate) {
        Block target = player.getTargetBlockExact(6);
        if (target == null || target.getType().isAir()) {
            send(player, "&eLook directly at a loaded single chest or barrel within six blocks.");
            return;
        }
        Location location = target.getLocation();
        Slimefun.getSchedulerService()
                .runAt(
                        location,
                        () -> {
                            String message;
                            try {
                                if (!location.getWorld().isChunkLoaded(
                                        location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                                    throw new IOException("Unloaded physical container target");
                                }
                                BlockState state = location.getBlock().getState();
                                if (!(state instanceof Container container)
                                        || (state.getBlockData() instanceof Chest chest
                                                && chest.getType() != Chest.Type.SINGLE)
                                        || maySpanAnotherChunk(
                                                state.getBlockData(),
                                                location.getBlockX(),
                                                location.getBlockZ())) {
                                    throw new IOException(
                                            "Unsupported physical chest/barrel or cross-region container");
                                }
                                if (DoctorContainerLocalPreflight.hasAttachedLootTable(
                                        container)) {
                                    throw new IOException(
                                            "Attached loot table must not be inspected as physical stock");
                                }
                                Inventory live = container.getInventory();
                                DoctorContainerEvidenceEnvelope.Binding binding =
                                        DoctorContainerEvidenceEnvelope.Binding.from(
                                                location, state, live);
                                // Journals are stored under the plugin data folder and scoped to
                                // the operator's UUID, so each call passes both.
                                Path data = plugin.getDataFolder().toPath();
                                UUID owner = player.getUniqueId();
                                // begin turns the referenced full-container receipt into a
                                // proposed journal using the current registered templates.
                                if (create) {
                                    DoctorContainerTransactionJournal.Journal journal =
                                            DoctorContainerTransactionJournal.begin(
                                                    data,
                                                    owner,
                                                    reference,
                                                    binding,
                                                    live,
                                                    DoctorLiveItemUpdate::registeredTemplate);
                                    message =
                                            "&aPrivate proposed-container journal saved: &e"
                                                    + journal.id()
                                                    + " &8| &7Eligible style-only slots: &e"
                                                    + journal.changedSlots()
                                                    + " &8| &7Original items: &e"
                                                    + journal.beforeItems()
                                                    + " &8| &7Proposed items: &e"
                                                    + journal.afterItems()
                                                    + " &8| &cNO chest writes, apply or confirm are available.";
                                } else if (revalidate) {
                                    // Revalidation rebuilds the comparison from current templates
                                    // and the live inventory, so a template change since begin
                                    // makes it fail.
                                    DoctorContainerTransactionJournal.Journal journal =
                                            DoctorContainerTransactionJournal.revalidate(
                                                    data,
                                                    owner,
                                                    reference,
                                                    binding,
                                                    live,
                                                    DoctorLiveItemUpdate::registeredTemplate);
                                    message =
                                            "&aSaved proposal still matches current templates and ALL original slots. &8| &7Candidates: &e"
                                                    + journal.changedSlots()
                                                    + " &8| &cREAD-ONLY; no chest writes authorized.";
                                } else {
                                    // Inspection needs no template function; it compares the saved
                                    // journal against the live binding and inventory only.
                                    DoctorContainerTransactionJournal.Inspection inspection =
                                            DoctorContainerTransactionJournal.inspect(
                                                    data, owner, reference, binding, live);
                                    message =
                                            "&6Private container journal inspection &8| &7State: &e"
                                                    + inspection.state()
                                                    + " &8| &7Slots: &e"
                                                    + inspection.slots()
                                                    + " &8| &7Changed candidates: &e"
                                                    + inspection.changes()
                                                    + " &8| &7Original item count: &e"
                                                    + inspection.originalItems()
                                                    + " &8| &7Proposed item count: &e"
                                                    + inspection.proposedItems()
                                                    + " &8| &7Exact proposed candidate slots: &e"
                                                    + inspection.appliedCandidates()
                                                    + " &8| &7Exact original candidate slots: &e"
                                                    + inspection.originalCandidates()
                                                    + " &8| &7Unexpected changed slots: &e"
                                                    + inspection.unexpectedSlots()
                                                    + (inspection.expectedOnlyPartial()
                                                            ? " &8| &6EXPECTED-ONLY PARTIAL (still DIVERGED)"
                                                            : "")
                                                    + " &8| &7Execution intent: &e"
                                                    + (inspection.attemptBlocked()
                                                            ? "BLOCKED (present or unverifiable)"
                                                            : "NO MARKER")
                                                    + " &8| &7Local execution preflight: &e"
                                                    + inspectLocalExecution(
                                                            location, container, live)
                                                    + " &8| &cDiagnostic ONLY; no resume, repair or rollback is authorized.";
                                }
                            } catch (IOException | RuntimeException exception) {
                                message =
                                        "&cContainer proposal/inspection refused. Verify receipt, location, ownership, unchanged source and native item identity. No chest/shop/SQL writes occurred.";
                            }
                            String result = message;
                            Slimefun.getSchedulerService()
                                    .runFor(
                                            player,
                                            () -> {
                                                if (player.isOnline()) {
                                                    send(player, result);
                                                }
                                            });
                        });
    }

    /**
     * Returns UNAVAILABLE when this location is not owned by the current region or when any check
     * throws; otherwise it passes on the first non-clear local result, or the adjacent-hopper
     * result when local checks found nothing.
     */
    private static DoctorContainerLocalPreflight.Result inspectLocalExecution(
            Location location,
            Container container,
            Inventory inventory) {
        try {
            if (!Slimefun.getSchedulerService().isOwnedByCurrentRegion(location)) {
                return DoctorContainerLocalPreflight.Result.UNAVAILABLE;
            }
            PluginManager plugins = Bukkit.getPluginManager();
            // Shop presence is a name lookup against two plugin names; a present but disabled
            // plugin still counts because getPlugin does not test enablement.
            boolean shopPresent = plugins.getPlugin("QuickShop-Hikari") != null
                    || plugins.getPlugin("QuickShop") != null;
            DoctorContainerLocalPreflight.Result local =
                    DoctorContainerLocalPreflight.inspect(
                            container,
                            inventory,
                            StorageCacheUtils.hasSlimefunBlock(location),
                            shopPresent);
            // Only LOCAL_CHECKS_ONLY goes on to the neighbouring-hopper scan; any other local
            // result is final.
            if (local != DoctorContainerLocalPreflight.Result.LOCAL_CHECKS_ONLY) {
                return local;
            }
            return DoctorContainerLocalPreflight.inspectAdjacentHoppers(location);
        } catch (RuntimeException | LinkageError exception) {
            return DoctorContainerLocalPreflight.Result.UNAVAILABLE;
        }
    }

    /**
     * Unlike the full-container paths, each refusal here sets its own message instead of throwing;
     * the span test comes before the double-chest test, so a double chest on a chunk edge gets the
     * boundary message.
     */
    private static void inspectContainer(Player player) {
        Block target = player.getTargetBlockExact(6);
        if (target == null || target.getType().isAir()) {
            send(player, "&eLook directly at a loaded chest/barrel within six blocks.");
            return;
        }

        Location location = target.getLocation();
        Slimefun.getSchedulerService()
                .runAt(
                        location,
                        () -> {
                            String message;
                            try {
                                if (!location.getWorld()
                                        .isChunkLoaded(
                                                location.getBlockX() >> 4,
                                                location.getBlockZ() >> 4)) {
                                    message =
                                            "&cTarget chunk unloaded. No items were inspected or changed.";
                                } else {
                                    BlockState state = location.getBlock().getState();
                                    if (!(state instanceof Container container)) {
                                        message =
                                                "&eTarget is not a physical chest/barrel/container.";
                                    } else if (maySpanAnotherChunk(
                                            state.getBlockData(),
                                            location.getBlockX(),
                                            location.getBlockZ())) {
                                        message =
                                                "&cBoundary double chest may span Folia regions; inspection refused. No items changed.";
                                    } else if (state.getBlockData() instanceof Chest chest
                                            && chest.getType() != Chest.Type.SINGLE) {
                                        message =
                                                "&cDouble chest loot state is unverified; select a single container.";
                                    } else if (DoctorContainerLocalPreflight
                                            .hasAttachedLootTable(container)) {
                                        message =
                                                "&cAttached loot table; stock inspection refused before inventory access.";
                                    } else {
                                        Inventory inventory = container.getInventory();
                                        // The preimage taken before the scan and compared after it
                                        // proves that no slot changed while the preview ran; a
                                        // change throws and ends in the generic failure message.
                                        ContainerPreimage before =
                                                captureContainerPreimage(inventory);
                                        // Scanning is bounded by 54 slots and by the inventory's
                                        // storage length, whichever is smaller.
                                        Preview preview =
                                                preview(
                                                        inventory,
                                                        DoctorLiveItemUpdate::registeredTemplate,
                                                        MAX_CONTAINER_SCAN_SLOTS);
                                        if (!containerUnchanged(inventory, before)) {
                                            throw new IOException(
                                                    "Container changed while producing a diagnostic preview");
                                        }
                                        message =
                                                "&6Container item compatibility &8(read-only) "
                                                        + "&7Slots: &e"
                                                        + preview.scannedSlots()
                                                        + " &8| &7Mismatches: &e"
                                                        + preview.mismatched()
                                                        + " &8| &7Style-only: &a"
                                                        + preview.eligible()
                                                        + " &8| &7Refused/unknown: &e"
                                                        + preview.refused()
                                                        + " &8| &7Blank lore: &e"
                                                        + preview.blankLoreOnly()
                                                        + " &8| &7Text drift: &e"
                                                        + preview.meaningfulText()
                                                        + " &8| &7Other data: &e"
                                                        + preview.functionalMetadata()
                                                        + " &8| &7Unknown: &e"
                                                        + preview.unknownIds()
                                                        + " &8| &7NO chest/shop data changed.";
                                        // The "(first 12 shown)" suffix appears only when
                                        // mismatches exceed the recorded hints; for example 15
                                        // mismatches list 12 slots.
                                        message +=
                                                " &8| &7Different slots (0-based): &e"
                                                        + preview.differingSlots()
                                                        + (preview.mismatched()
                                                                        > preview
                                                                                .differingSlots()
                                                                                .size()
                                                                ? " &8(first "
                                                                        + MAX_SLOT_HINTS
                                                                        + " shown)"
                                                                : "");
                                    }
                                }
                            } catch (IOException | RuntimeException exception) {
                                message =
                                        "&cContainer metadata could not be inspected safely. Nothing changed.";
                            }
                            String result = message;
                            Slimefun.getSchedulerService()
                                    .runFor(
                                            player,
                                            () -> {
                                                if (player.isOnline()) {
                                                    send(player, result);
                                                }
                                            });
                        });
    }

    /**
     * The slot is checked against 0..53 before targeting; classifyStoredSlot then limits it to the
     * real inventory size and throws for slots past it, which the catch reports as unable to
     * classify.
     */
    private static void inspectContainerSlot(
            Player player, String rawSlot) {
        final int slot;
        try {
            slot = Integer.parseInt(rawSlot);
            if (slot < 0 || slot >= MAX_CONTAINER_SCAN_SLOTS) {
                throw new NumberFormatException("out of bounds");
            }
        } catch (NumberFormatException exception) {
            send(player, "&cSpecify a 0-based container slot from 0 through 53.");
            return;
        }
        Block target = player.getTargetBlockExact(6);
        if (target == null || target.getType().isAir()) {
            send(player, "&eLook at a loaded physical chest/barrel within six blocks.");
            return;
        }
        Location location = target.getLocation();
        Slimefun.getSchedulerService()
                .runAt(
                        location,
                        () -> {
                            String message;
                            try {
                                if (!location.getWorld()
                                        .isChunkLoaded(
                                                location.getBlockX() >> 4,
                                                location.getBlockZ() >> 4)) {
                                    message =
                                            "&cTarget chunk unloaded. No item was inspected or changed.";
                                } else {
                                    BlockState state =
                                            location.getBlock().getState();
                                    if (!(state instanceof Container container)) {
                                        message = "&cTarget is not a physical inventory container.";
                                    } else if (maySpanAnotherChunk(
                                            state.getBlockData(),
                                            location.getBlockX(),
                                            location.getBlockZ())) {
                                        message =
                                                "&cBoundary double chest may span Folia regions; inspection refused. No data changed.";
                                    } else if (state.getBlockData() instanceof Chest chest
                                            && chest.getType() != Chest.Type.SINGLE) {
                                        message =
                                                "&cDouble chest loot state is unverified; select a single container.";
                                    } else if (DoctorContainerLocalPreflight
                                            .hasAttachedLootTable(container)) {
                                        message =
                                                "&cAttached loot table; stock inspection refused before inventory access.";
                                    } else {
                                        // Classification reads only; the container is never
                                        // written on this path.
                                        SlotStatus status =
                                                classifyStoredSlot(
                                                        container.getInventory(),
                                                        slot,
                                                        DoctorLiveItemUpdate
                                                                ::registeredTemplate);
                                        message =
                                                "&6Historical chest slot &e"
                                                        + slot
                                                        + " &8| &7Read-only classification: &e"
                                                        + status
                                                        + " &8| &7No data changed. No repair authorized.";
                                    }
                                }
                            } catch (RuntimeException exception) {
                                message =
                                        "&cUnable to classify that slot safely. No data changed.";
                            }
                            String result = message;
                            Slimefun.getSchedulerService()
                                    .runFor(
                                            player,
                                            () -> {
                                                if (player.isOnline()) {
                                                    send(player, result);
                                                }
                                            });
                        });
    }

    /**
     * Results of classifyStoredSlot, returned in this priority: empty, untagged, unknown ID, then
     * the first of the comparison categories that applies, with UNSAFE for size, round-trip,
     * concurrent-change or exception failures.
     */
    enum SlotStatus {
        EMPTY,
        NOT_SLIMEFUN,
        UNKNOWN_ID,
        CURRENT,
        STYLE_ONLY_CANDIDATE,
        BLANK_LORE_LAYOUT,
        MEANINGFUL_TEXT,
        FUNCTIONAL_METADATA,
        UNSAFE
    }

    /**
     * Returns a single category for one container slot and never changes the inventory; any
     * RuntimeException after the range check becomes UNSAFE.
     */
    static SlotStatus classifyStoredSlot(
            Inventory inventory,
            int slot,
            Function<ItemStack, ItemStack> templates) {
        // The valid range is the smaller of the inventory size and 54; for a 27-slot barrel, slot
        // 30 throws.
        if (slot < 0 || slot >= Math.min(inventory.getSize(), MAX_CONTAINER_SCAN_SLOTS)) {
            throw new IllegalArgumentException("Out-of-range physical container slot");
        }
        try {
            ItemStack old = inventory.getItem(slot);
            // Null or air is EMPTY; a stack without the item-ID key is NOT_SLIMEFUN, without a
            // template lookup.
            if (old == null || old.getType().isAir()) return SlotStatus.EMPTY;
            if (itemId(old) == null) return SlotStatus.NOT_SLIMEFUN;

            // Original bytes are taken before the template lookup so the final recheck can prove
            // the slot did not change during classification.
            byte[] originalBytes = old.serializeAsBytes();
            ItemStack template = templates.apply(old);
            // A null template or a different ID or material counts as UNKNOWN_ID, so only a
            // template for the same ID and material is compared.
            if (template == null || !sameRegisteredId(old, template)) {
                return SlotStatus.UNKNOWN_ID;
            }
            byte[] templateBytes = template.serializeAsBytes();
            // Either stack over 262,144 serialized bytes is UNSAFE rather than being compared.
            if (originalBytes.length > MAX_STACK_BYTES
                    || templateBytes.length > MAX_STACK_BYTES) {
                return SlotStatus.UNSAFE;
            }
            // Each stack must survive a deserialize and reserialize with identical type, amount
            // and bytes; otherwise byte comparisons could not be trusted, and the slot is UNSAFE.
            ItemStack nativeOriginal = ItemStack.deserializeBytes(originalBytes);
            ItemStack nativeTemplate = ItemStack.deserializeBytes(templateBytes);
            if (nativeOriginal.getType() != old.getType()
                    || nativeTemplate.getType() != template.getType()
                    || nativeOriginal.getAmount() != old.getAmount()
                    || nativeTemplate.getAmount() != template.getAmount()
                    || !Arrays.equals(originalBytes, nativeOriginal.serializeAsBytes())
                    || !Arrays.equals(templateBytes, nativeTemplate.serializeAsBytes())) {
                return SlotStatus.UNSAFE;
            }

            SlotStatus status;
            // Bytes equal apart from the amount mean the stack already matches its template, so it
            // is CURRENT.
            if (DoctorHistoricalStackRepair.sameNativeBytesIgnoringAmount(old, template)) {
                status = SlotStatus.CURRENT;
            } else {
                // A difference outside the presentation fields outranks every text category and
                // gives FUNCTIONAL_METADATA.
                var presentation = DoctorIdentityCommand.inspectHistoricalPresentation(old, template);
                if (!presentation.nonPresentationSame()) {
                    status = SlotStatus.FUNCTIONAL_METADATA;
                } else {
                    var plain =
                            DoctorIdentityCommand.inspectPlainPresentation(old, template);
                    // Same name, raw lore differs, but the non-blank plain lore lines agree: only
                    // the blank-line layout of the lore changed.
                    if (plain.nameSame()
                            && !plain.loreSame()
                            && DoctorIdentityCommand.sameNonblankPlainLore(old, template)) {
                        status = SlotStatus.BLANK_LORE_LAYOUT;
                    } else if (!presentation.plainTextSame()) {
                        status = SlotStatus.MEANINGFUL_TEXT;
                    } else if (DoctorHistoricalStackRepair.prepare(old, template, template)
                            != null) {
                        status = SlotStatus.STYLE_ONLY_CANDIDATE;
                    } else {
                        status = SlotStatus.UNSAFE;
                    }
                }
            }

            // The slot and template are serialized again; if either differs from the bytes
            // classified above, the answer is discarded as UNSAFE.
            ItemStack unchanged = inventory.getItem(slot);
            if (unchanged == null
                    || !Arrays.equals(originalBytes, unchanged.serializeAsBytes())
                    || !Arrays.equals(templateBytes, template.serializeAsBytes())) {
                return SlotStatus.UNSAFE;
            }
            return status;
        } catch (RuntimeException exception) {
            return SlotStatus.UNSAFE;
        }
    }

    /**
     * Parses the slot before targeting; evidence is written only after the same chunk, container,
     * span, double-chest and loot-table checks as the inspection paths.
     */
    private static void exportContainer(
            Slimefun plugin,
            Player player,
            String rawSlot) {
        final int slot;
        try {
            slot = Integer.parseInt(rawSlot);
            if (slot < 0 || slot >= MAX_CONTAINER_SCAN_SLOTS) {
                throw new NumberFormatException("out of bounds");
            }
        } catch (NumberFormatException exception) {
            send(player, "&cSpecify a 0-based container slot from 0 through 53.");
            return;
        }

        Block target = player.getTargetBlockExact(6);
        if (target == null || target.getType().isAir()) {
            send(player, "&eLook directly at a loaded physical chest/barrel within six blocks.");
            return;
        }
        Location location = target.getLocation();
        Slimefun.getSchedulerService()
                .runAt(
                        location,
                        () -> {
                            String message;
                            try {
                                if (!location.getWorld()
                                        .isChunkLoaded(
                                                location.getBlockX() >> 4,
                                                location.getBlockZ() >> 4)) {
                                    message =
                                            "&cTarget chunk unloaded; no evidence was written.";
                                } else {
                                    BlockState state = location.getBlock().getState();
                                    if (!(state instanceof Container container)) {
                                        message = "&cTarget is not a physical inventory container.";
                                    } else if (maySpanAnotherChunk(
                                            state.getBlockData(),
                                            location.getBlockX(),
                                            location.getBlockZ())) {
                                        message =
                                                "&cBoundary double chest may span Folia regions; evidence refused. No data changed.";
                                    } else if (state.getBlockData() instanceof Chest chest
                                            && chest.getType() != Chest.Type.SINGLE) {
                                        message =
                                                "&cDouble chest loot state is unverified; select a single container.";
                                    } else if (DoctorContainerLocalPreflight
                                            .hasAttachedLootTable(container)) {
                                        message =
                                                "&cAttached loot table; stock inspection refused before inventory access.";
                                    } else {
                                        // The evidence record's main receipt holds the original
                                        // stack and its offhand receipt holds the current
                                        // template, as the message labels them.
                                        var evidence =
                                                captureContainer(
                                                        container.getInventory(),
                                                        slot,
                                                        DoctorLiveItemUpdate::registeredTemplate,
                                                        plugin.getDataFolder().toPath(),
                                                        player.getUniqueId());
                                        message =
                                                "&aPrivate chest evidence saved: &7slot &e"
                                                        + slot
                                                        + " &8| &7original receipt &e"
                                                        + evidence.mainReceipt()
                                                        + " &8| &7current template &e"
                                                        + evidence.offhandReceipt()
                                                        + " &8| &cKeep files PRIVATE; container and shop unchanged.";
                                    }
                                }
                            } catch (IOException | RuntimeException exception) {
                                message =
                                        "&cChest item evidence refused. Nothing in the chest/shop was changed.";
                            }
                            String result = message;
                            Slimefun.getSchedulerService()
                                    .runFor(
                                            player,
                                            () -> {
                                                if (player.isOnline()) {
                                                    send(player, result);
                                                }
                                            });
                        });
    }

    /**
     * Flags only non-single chests standing in a column on a chunk edge. & 15 gives the in-chunk
     * coordinate for negatives too: x = -1 gives 15 and x = -16 gives 0. A single chest always
     * returns false.
     */
    static boolean maySpanAnotherChunk(
            BlockData data, int blockX, int blockZ) {
        return data instanceof Chest chest
                && chest.getType() != Chest.Type.SINGLE
                && ((blockX & 15) == 0
                        || (blockX & 15) == 15
                        || (blockZ & 15) == 0
                        || (blockZ & 15) == 15);
    }

    /**
     * Writes evidence for one mismatched Slimefun stack and proves that neither the container nor
     * the template changed while it was written; every failure surfaces as IOException.
     */
    static DoctorIdentityEvidenceExport.Evidence captureContainer(
            Inventory inventory,
            int slot,
            Function<ItemStack, ItemStack> templates,
            Path pluginFolder,
            UUID owner)
            throws IOException {
        // The slot must lie below both the inventory size and 54; the message names evidence
        // capture rather than classification.
        if (slot < 0 || slot >= Math.min(inventory.getSize(), MAX_CONTAINER_SCAN_SLOTS)) {
            throw new IOException("Out-of-range physical container evidence slot");
        }
        try {
            // The whole-container preimage is taken first, so any slot changing before the final
            // check is caught, not just the captured one.
            ContainerPreimage before = captureContainerPreimage(inventory);
            ItemStack old = inventory.getItem(slot);
            if (old == null || old.getType().isAir() || itemId(old) == null) {
                throw new IOException("Container slot does not contain a registered Slimefun item");
            }
            ItemStack template = templates.apply(old);
            // A stack that already matches its template ignoring amount is refused, so evidence is
            // only written for a real mismatch.
            if (template == null
                    || !sameRegisteredId(old, template)
                    || DoctorHistoricalStackRepair.sameNativeBytesIgnoringAmount(old, template)) {
                throw new IOException("Unknown item or no historical mismatch to capture");
            }
            byte[] oldBytes = old.serializeAsBytes();
            byte[] currentBytes = template.serializeAsBytes();
            if (oldBytes.length > MAX_STACK_BYTES || currentBytes.length > MAX_STACK_BYTES) {
                throw new IOException("Chest item evidence exceeds the native-byte safety limit");
            }
            var evidence =
                    DoctorIdentityEvidenceExport.capture(pluginFolder, owner, old, template);
            // Evidence may already be on disk when this recheck fails; the IOException reports the
            // change, but the files are not removed here.
            ItemStack liveOld = inventory.getItem(slot);
            if (liveOld == null
                    || !Arrays.equals(oldBytes, liveOld.serializeAsBytes())
                    || !Arrays.equals(currentBytes, template.serializeAsBytes())
                    || !containerUnchanged(inventory, before)) {
                throw new IOException(
                        "Container or registered template changed while saving private evidence");
            }
            return evidence;
        } catch (RuntimeException exception) {
            // RuntimeExceptions from item or inventory calls are wrapped, so callers only need to
            // handle IOException.
            throw new IOException("Cannot safely capture chest item evidence", exception);
        }
    }

    /**
     * Accepts only inventories of 1 to 54 slots whose storage contents match the full size; two
     * independent snapshots must agree byte for byte before they are hashed.
     */
    static ContainerPreimage captureContainerPreimage(Inventory inventory)
            throws IOException {
        if (inventory == null
                || inventory.getSize() < 1
                || inventory.getSize() > MAX_CONTAINER_SCAN_SLOTS
                || inventory.getStorageContents().length != inventory.getSize()) {
            throw new IOException("Unsupported or oversized physical inventory layout");
        }
        // A second read right after the first detects contents that change mid-snapshot; the first
        // is kept only when they match.
        byte[][] first = exactContainerSlots(inventory);
        byte[][] second = exactContainerSlots(inventory);
        if (!sameSlotBytes(first, second)) {
            throw new IOException("Physical inventory changed during native snapshot");
        }
        // The preimage keeps just the slot count and hash, so equality between two captures means
        // the same layout and identical bytes in every slot.
        return new ContainerPreimage(first.length, slotsSha256(first));
    }

    /** Lowercase hex SHA-256 over the slot count and each slot's index, length and exact bytes. */
    static String slotsSha256(byte[][] slots) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Each slot is hashed as index, then length, then bytes; an empty slot uses length -1
            // with no bytes, so it differs from a zero-length entry, and [AB][C] cannot hash like
            // [A][BC].
            digest.update(ByteBuffer.allocate(4).putInt(slots.length).array());
            for (int slot = 0; slot < slots.length; slot++) {
                byte[] entry = slots[slot];
                digest.update(ByteBuffer.allocate(4).putInt(slot).array());
                digest.update(
                        ByteBuffer.allocate(4).putInt(entry == null ? -1 : entry.length).array());
                if (entry != null) {
                    digest.update(entry);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException("SHA-256 is unavailable for physical chest provenance", impossible);
        }
    }

    /**
     * False when no preimage was given; otherwise a fresh capture must equal it in both slot count
     * and hash. A failing capture throws rather than returning false.
     */
    static boolean containerUnchanged(
            Inventory inventory, ContainerPreimage expected) throws IOException {
        return expected != null && expected.equals(captureContainerPreimage(inventory));
    }

    /**
     * Empty and air slots stay null. Every other stack must fit the per-stack and total byte
     * budgets and round-trip exactly, so later comparisons depend on stable bytes.
     */
    static byte[][] exactContainerSlots(Inventory inventory) throws IOException {
        byte[][] snapshot = new byte[inventory.getSize()][];
        int total = 0;
        try {
            for (int slot = 0; slot < snapshot.length; slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack == null || stack.getType().isAir()) {
                    continue;
                }
                byte[] bytes = stack.serializeAsBytes();
                // Written as a subtraction so the running total cannot overflow; with total
                // 2,000,000 and a 200,000-byte stack, 2,000,000 exceeds 2,097,152 - 200,000 =
                // 1,897,152 and the snapshot is refused.
                if (bytes.length > MAX_STACK_BYTES
                        || total > MAX_CONTAINER_PREIMAGE_BYTES - bytes.length) {
                    throw new IOException(
                            "Physical inventory exceeds bounded native-byte snapshot budget");
                }
                // The reserialized bytes must equal the originals, or two snapshots of the same
                // item could differ and falsely report a change.
                ItemStack roundTrip = ItemStack.deserializeBytes(bytes);
                if (roundTrip.getType() != stack.getType()
                        || roundTrip.getAmount() != stack.getAmount()
                        || !Arrays.equals(bytes, roundTrip.serializeAsBytes())) {
                    throw new IOException("Physical inventory native item is not an exact round-trip");
                }
                snapshot[slot] = bytes;
                total += bytes.length;
            }
        } catch (RuntimeException exception) {
            throw new IOException("Unsafe physical inventory serialization", exception);
        }
        return snapshot;
    }

    /**
     * Arrays.equals treats two nulls as equal, so two empty slots match while an empty and a
     * filled slot do not.
     */
    static boolean sameSlotBytes(byte[][] first, byte[][] second) {
        if (first.length != second.length) return false;
        for (int slot = 0; slot < first.length; slot++) {
            if (!Arrays.equals(first[slot], second[slot])) return false;
        }
        return true;
    }

    /**
     * The player scan entry point, bounded to MAX_SLOTS slots.
     */
    static Preview preview(
            Inventory inventory, Function<ItemStack, ItemStack> templates) {
        return preview(inventory, templates, MAX_SLOTS);
    }

    /**
     * Counts every tagged stack in the first scanned slots by category and plans up to eight
     * eligible replacements; no slot is written.
     */
    static Preview preview(
            Inventory inventory,
            Function<ItemStack, ItemStack> templates,
            int scanSlots) {
        ItemStack[] storage = inventory.getStorageContents();
        // Scanned slots are the smallest of storage length, the requested count and 54; for
        // example a 27-slot container scanned with 54 gives 27.
        int scanned = Math.min(storage.length, Math.min(scanSlots, MAX_CONTAINER_SCAN_SLOTS));
        int mismatched = 0;
        int eligible = 0;
        int refused = 0;
        int blank = 0;
        int meaningfulText = 0;
        int functional = 0;
        int unknown = 0;
        List<Entry> entries = new ArrayList<>();
        List<Integer> differing = new ArrayList<>();

        for (int slot = 0; slot < scanned; slot++) {
            try {
                ItemStack old = inventory.getItem(slot);
                // Empty and untagged slots are skipped without counting; the counters only cover
                // stacks tagged with an item ID.
                if (old == null || old.getType().isAir() || itemId(old) == null) continue;

                ItemStack template = templates.apply(old);
                // An unresolvable or mismatched template counts as both refused and unknown.
                if (template == null || !sameRegisteredId(old, template)) {
                    refused++;
                    unknown++;
                    continue;
                }

                // Stacks that already match, ignoring amount, add to no counter at all.
                if (!DoctorHistoricalStackRepair.sameNativeBytesIgnoringAmount(old, template)) {
                    mismatched++;
                    if (differing.size() < MAX_SLOT_HINTS) differing.add(slot);
                    ItemStack replacement = DoctorHistoricalStackRepair.prepare(old, template, template);
                    // Eligibility needs a prepared replacement and both the original and the
                    // replacement within 262,144 bytes; otherwise the stack is refused.
                    if (replacement != null
                            && old.serializeAsBytes().length <= MAX_STACK_BYTES
                            && replacement.serializeAsBytes().length <= MAX_STACK_BYTES) {
                        eligible++;
                        // Eligible stacks past the eighth are counted but get no Entry, so they
                        // cannot be changed by this plan.
                        if (entries.size() < MAX_UPDATES) {
                            // The Entry stores fingerprints of original, template and replacement
                            // so apply can prove none of them changed before writing.
                            entries.add(
                                    new Entry(
                                            slot,
                                            DoctorHistoricalStackRepair.fingerprint(old),
                                            DoctorHistoricalStackRepair.fingerprint(template),
                                            DoctorHistoricalStackRepair.fingerprint(replacement)));
                        }
                    } else {
                        // A refusal is sorted into a category only when no replacement could be
                        // prepared; size-limit refusals stay uncategorised.
                        refused++;
                        if (replacement == null) {
                            try {
                                var presentation =
                                        DoctorIdentityCommand.inspectHistoricalPresentation(old, template);
                                if (!presentation.nonPresentationSame()) {
                                    functional++;
                                } else {
                                    var plain =
                                            DoctorIdentityCommand.inspectPlainPresentation(old, template);
                                    if (plain.nameSame()
                                            && !plain.loreSame()
                                            && DoctorIdentityCommand.sameNonblankPlainLore(old, template)) {
                                        blank++;
                                    } else if (!presentation.plainTextSame()) {
                                        meaningfulText++;
                                    } else {
                                        // Plain text matches yet no replacement was prepared, so
                                        // the difference is counted as functional data.
                                        functional++;
                                    }
                                }
                            } catch (RuntimeException ignored) {
                                // Already counted as refused; the category stays unknown.
                            }
                        }
                    }
                }
            } catch (RuntimeException exception) {
                // A slot that throws is counted as refused and the scan moves on; counters already
                // raised for that slot stay raised.
                refused++;
            }
        }
        // Both lists are copied into unmodifiable lists, so a stored plan cannot change after it
        // is saved.
        return new Preview(
                scanned,
                mismatched,
                eligible,
                refused,
                List.copyOf(entries),
                blank,
                meaningfulText,
                functional,
                unknown,
                List.copyOf(differing));
    }

    /**
     * Confirm entry point; uses the full 524,288-byte backup budget.
     */
    static List<Receipt> apply(
            Inventory inventory,
            Preview preview,
            Function<ItemStack, ItemStack> templates,
            Path pluginFolder,
            UUID owner)
            throws IOException {
        return applyWithBudget(
                inventory,
                preview,
                templates,
                pluginFolder,
                owner,
                MAX_BATCH_BYTES);
    }

    /**
     * Runs in four phases: re-verify every Entry and total its original bytes, write and read back
     * every backup, confirm the inventory is unchanged, then write slot by slot with readback. Any
     * failure restores the slots this call wrote, in reverse order, and throws.
     */
    static List<Receipt> applyWithBudget(
            Inventory inventory,
            Preview preview,
            Function<ItemStack, ItemStack> templates,
            Path pluginFolder,
            UUID owner,
            int batchBudgetBytes)
            throws IOException {
        // Budget must be between 1 and 524,288; callers cannot raise it above the constant.
        if (batchBudgetBytes <= 0 || batchBudgetBytes > MAX_BATCH_BYTES) {
            throw new IOException("Invalid live item backup byte budget");
        }
        // An empty plan or one over eight entries is refused before any snapshot.
        if (preview.entries().isEmpty() || preview.entries().size() > MAX_UPDATES) {
            throw new IOException("Live item update plan is empty or oversized");
        }

        // The pre-change snapshot is the baseline that unselected slots must still match after
        // every write.
        byte[][] before = snapshotFullInventory(inventory);
        List<Prepared> prepared = new ArrayList<>();
        // Sized at 36, the smaller of the two bounds, matching the slot limit the loop below
        // enforces.
        boolean[] selectedSlots = new boolean[Math.min(MAX_SLOTS, MAX_CONTAINER_SCAN_SLOTS)];
        int bytes = 0;
        for (Entry entry : preview.entries()) {
            // Slots must lie below both the storage length and 36, so a plan can only touch player
            // storage slots within that range.
            if (entry.slot() < 0
                    || entry.slot() >= Math.min(inventory.getStorageContents().length, MAX_SLOTS)) {
                throw new IOException("Live item update slot is out of bounds");
            }
            // A repeated slot is rejected, so no slot is backed up or written twice in one batch.
            if (selectedSlots[entry.slot()]) {
                throw new IOException("Live item update plan repeats a slot");
            }
            selectedSlots[entry.slot()] = true;
            ItemStack old = inventory.getItem(entry.slot());
            ItemStack template = old == null ? null : templates.apply(old);
            // The live stack and its current template must fingerprint exactly as at scan time;
            // any drift since then aborts before backups.
            if (template == null
                    || !sameRegisteredId(old, template)
                    || !entry.oldHash().equals(DoctorHistoricalStackRepair.fingerprint(old))
                    || !entry.templateHash()
                            .equals(DoctorHistoricalStackRepair.fingerprint(template))) {
                throw new IOException("Live item update plan has stale or unknown source data");
            }
            // The replacement is prepared again from live data, and must match the planned
            // fingerprint and pass the saved-backup check.
            ItemStack replacement = DoctorHistoricalStackRepair.prepare(old, template, template);
            if (replacement == null
                    || !entry.replacementHash()
                            .equals(DoctorHistoricalStackRepair.fingerprint(replacement))
                    || !DoctorHistoricalStackRepair.matchesSavedBackup(
                            old, replacement, template, template)) {
                throw new IOException("Live item update candidate no longer passes strict Doctor verification");
            }
            byte[] oldBytes = old.serializeAsBytes();
            // Subtraction form avoids overflow; with 400,000 bytes used, a 150,000-byte stack
            // fails since 400,000 exceeds 524,288 - 150,000 = 374,288.
            if (oldBytes.length > MAX_STACK_BYTES
                    || replacement.serializeAsBytes().length > MAX_STACK_BYTES
                    || bytes > batchBudgetBytes - oldBytes.length) {
                throw new IOException(
                        "Live item update exceeds the bounded original-byte backup budget");
            }
            bytes += oldBytes.length;
            prepared.add(new Prepared(entry, oldBytes, replacement));
        }

        // Create and verify every original-byte receipt before mutating any live item.
        List<Receipt> receipts = new ArrayList<>();
        for (Prepared item : prepared) {
            // Each backup is read back through the verified reader and must reserialize to the
            // exact original bytes before its receipt is recorded.
            Path backup =
                    DoctorHistoricalStackRepair.backup(pluginFolder, owner, item.oldBytes());
            // The receipt ID is taken from the backup file name and must follow the owner-prefixed
            // pattern receiptId checks.
            UUID id = receiptId(owner, backup);
            ItemStack restored =
                    DoctorHistoricalStackRepair.readVerifiedBackup(pluginFolder, owner, id);
            if (!Arrays.equals(item.oldBytes(), restored.serializeAsBytes())) {
                throw new IOException("Live item backup does not match the exact original source");
            }
            receipts.add(new Receipt(item.entry().slot(), id));
        }

        // Do not write if anything changed while private files were being created/read back.
        for (Prepared item : prepared) {
            // Writing backups takes time, so each slot's fingerprint and template are checked
            // again before anything is written.
            ItemStack current = inventory.getItem(item.entry().slot());
            if (current == null
                    || !item.entry().oldHash()
                            .equals(DoctorHistoricalStackRepair.fingerprint(current))) {
                throw new IOException("Live inventory changed while saving backups");
            }
            ItemStack template = templates.apply(current);
            if (template == null
                    || !sameRegisteredId(current, template)
                    || !item.entry().templateHash()
                            .equals(DoctorHistoricalStackRepair.fingerprint(template))) {
                throw new IOException("Registered item template changed while saving backups");
            }
        }
        // A full storage comparison also catches changes in slots outside the plan.
        if (!sameSlotBytes(before, snapshotFullInventory(inventory))) {
            throw new IOException("Player inventory changed while saving live item backups");
        }

        // Tracks the slots this call began writing, so only those are considered for restoration
        // on failure.
        List<Prepared> attempted = new ArrayList<>();
        try {
            for (Prepared item : prepared) {
                ItemStack current = inventory.getItem(item.entry().slot());
                if (current == null || !item.entry().oldHash()
                        .equals(DoctorHistoricalStackRepair.fingerprint(current))) {
                    throw new IOException("Live inventory slot changed during an earlier batch write");
                }
                ItemStack template = templates.apply(current);
                if (template == null
                        || !sameRegisteredId(current, template)
                        || !item.entry().templateHash()
                                .equals(DoctorHistoricalStackRepair.fingerprint(template))) {
                    throw new IOException("Registered template changed during an earlier batch write");
                }
                // The slot is read once more after the template lookup and compared by exact
                // bytes, narrowing the gap before setItem.
                ItemStack latest = inventory.getItem(item.entry().slot());
                if (latest == null || !Arrays.equals(item.oldBytes(), latest.serializeAsBytes())) {
                    throw new IOException("Live inventory slot changed during final template lookup");
                }
                // Added before setItem, so a write that throws or reads back wrongly is still
                // considered for restoration.
                attempted.add(item);
                inventory.setItem(item.entry().slot(), item.replacement());
                ItemStack replaced = inventory.getItem(item.entry().slot());
                if (replaced == null
                        || !item.entry().replacementHash()
                                .equals(DoctorHistoricalStackRepair.fingerprint(replaced))) {
                    throw new IOException("Live inventory write readback disagrees with verified replacement");
                }
                // After every single write, each unselected slot must still equal the baseline;
                // any change aborts the remaining writes.
                if (!unchangedOutsideSelected(before, snapshotFullInventory(inventory), selectedSlots)) {
                    throw new IOException("Unselected player inventory slot changed during live update");
                }
            }
            // A final pass confirms that every written slot still holds its planned replacement
            // once all writes are done.
            for (Prepared item : prepared) {
                ItemStack replaced = inventory.getItem(item.entry().slot());
                if (replaced == null
                        || !item.entry().replacementHash()
                                .equals(DoctorHistoricalStackRepair.fingerprint(replaced))) {
                    throw new IOException("Live inventory final batch readback disagrees with verified replacement");
                }
            }
            if (!unchangedOutsideSelected(before, snapshotFullInventory(inventory), selectedSlots)) {
                throw new IOException("Unselected player inventory slot changed during final live update validation");
            }
        } catch (RuntimeException | IOException exception) {
            // Walks written slots newest first and restores the original bytes only where the slot
            // still holds the planned replacement; a slot changed since is left as it is.
            for (int index = attempted.size() - 1; index >= 0; index--) {
                Prepared item = attempted.get(index);
                try {
                    ItemStack current = inventory.getItem(item.entry().slot());
                    if (current != null
                            && item.entry().replacementHash()
                                    .equals(DoctorHistoricalStackRepair.fingerprint(current))) {
                        inventory.setItem(
                                item.entry().slot(),
                                ItemStack.deserializeBytes(item.oldBytes()));
                    }
                } catch (RuntimeException ignored) {
                    // Preserve individually verified private receipts for manual restoration.
                }
            }
            // The caller gets one IOException whatever failed, with the cause attached.
            throw new IOException(
                    "Live item update interrupted; original receipts retained", exception);
        }
        // Receipts are returned only after every write and check passed, in plan order.
        return List.copyOf(receipts);
    }

    /**
     * Player inventories use the rollback helper's storage snapshot; any other inventory must have
     * 9 to 54 slots matching its storage length and give two identical snapshots.
     */
    private static byte[][] snapshotFullInventory(Inventory inventory)
            throws IOException {
        if (inventory instanceof PlayerInventory) {
            return DoctorLiveInventoryRollback.snapshotStorage(inventory);
        }
        if (inventory == null
                || inventory.getSize() < 9
                || inventory.getSize() > MAX_CONTAINER_SCAN_SLOTS
                || inventory.getStorageContents().length != inventory.getSize()) {
            throw new IOException("Unsupported bounded native inventory fixture layout");
        }
        byte[][] first = exactContainerSlots(inventory);
        byte[][] second = exactContainerSlots(inventory);
        if (!sameSlotBytes(first, second)) {
            throw new IOException("Native inventory fixture changed during snapshot");
        }
        return first;
    }

    /**
     * Only slots not marked in selected must match; a snapshot slot index beyond the table counts
     * as unselected, and differing snapshot lengths fail.
     */
    private static boolean unchangedOutsideSelected(
            byte[][] before, byte[][] current, boolean[] selected) {
        if (before.length != current.length) return false;
        for (int slot = 0; slot < before.length; slot++) {
            boolean selectedSlot =
                    slot < selected.length && selected[slot];
            if (!selectedSlot && !Arrays.equals(before[slot], current[slot])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only a file name of the form owner UUID, hyphen, receipt UUID, ".bin"; the receipt
     * part sits between the prefix and the last four characters.
     */
    static UUID receiptId(UUID owner, Path backup)
            throws IOException {
        String name = backup.getFileName().toString();
        String prefix = owner + "-";
        if (!name.startsWith(prefix) || !name.endsWith(".bin")) {
            throw new IOException("Unexpected private receipt path");
        }
        try {
            // Subtracting 4 removes ".bin"; a middle part that is not a valid UUID becomes an
            // IOException.
            return UUID.fromString(name.substring(prefix.length(), name.length() - 4));
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid private receipt ID", exception);
        }
    }

    /**
     * Returns the registered item's stack only when the lookup resolves and its ID equals the ID
     * stored on the stack; otherwise null, which callers treat as unknown.
     */
    static ItemStack registeredTemplate(ItemStack old) {
        SlimefunItem current = SlimefunItem.getByItem(old);
        return current != null && Objects.equals(current.getId(), itemId(old))
                ? current.getItem()
                : null;
    }

    /**
     * True only when the original carries an ID, the template carries the same ID, and both have
     * the same material.
     */
    static boolean sameRegisteredId(
            ItemStack old, ItemStack template) {
        String id = itemId(old);
        return id != null && Objects.equals(id, itemId(template)) && old.getType() == template.getType();
    }

    /**
     * Null for a null item or missing meta; otherwise the string stored under the item-ID key,
     * which may itself be absent.
     */
    static String itemId(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta == null
                ? null
                : meta.getPersistentDataContainer()
                        .get(SLIMEFUN_ID, PersistentDataType.STRING);
    }

    /**
     * Messages use legacy ampersand colour codes, turned into components before sending.
     */
    private static void send(CommandSender sender, String message) {
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
    }

    /**
     * One planned slot plus fingerprints of the original, template and replacement, compared again
     * at confirm time.
     */
    static record Entry(int slot, String oldHash, String templateHash, String replacementHash) {}

    /**
     * Scan counters with the capped plan entries and slot hints; refused includes unknown IDs and
     * stacks that threw during scanning.
     */
    static record Preview(
            int scannedSlots,
            int mismatched,
            int eligible,
            int refused,
            List<Entry> entries,
            int blankLoreOnly,
            int meaningfulText,
            int functionalMetadata,
            int unknownIds,
            List<Integer> differingSlots) {}

    /**
     * Pairs a written slot with the ID of its verified backup.
     */
    static record Receipt(int slot, UUID id) {}

    /**
     * Slot count and hash of a container snapshot; record equality is how containerUnchanged
     * detects change.
     */
    static record ContainerPreimage(int slots, String sha256) {}

    /**
     * A stored scan and the epoch millisecond after which it is swept or refused.
     */
    private static record SavedPlan(Preview preview, long expiresAtMillis) {}

    /**
     * Holds the verified original bytes and prepared replacement between the check, backup and
     * write phases.
     */
    private static record Prepared(Entry entry, byte[] oldBytes, ItemStack replacement) {}
}
