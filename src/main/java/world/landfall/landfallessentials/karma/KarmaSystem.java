/*
 * Tracks player activity, grants passive karma and lets players spend karma to keep their
 * belongings on death. It does this through NeoForge event handlers and static state. Every server
 * tick it compares each online player's position to detect AFK status and shows or clears an
 * action-bar notice. On ticks divisible by INCREMENT_INTERVAL it grants fractional karma, scaled
 * by a group and donor bonus, to every player who is not AFK. On death, a player at or above the
 * configured threshold pays that threshold, and their inventory, Curios, XP and food are
 * snapshotted both in memory and in overworld saved data. Drops are then cancelled, and the
 * snapshot is restored when the respawn clone fires. The handlers do nothing until initialize has
 * run, and nothing at all on a physical client, which includes its integrated server.
 */
package world.landfall.landfallessentials.karma;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.Config;
import world.landfall.landfallessentials.api.karma.IKarmaAPI;
import world.landfall.landfallessentials.api.karma.KarmaAPI;
import world.landfall.landfallessentials.entity.ConduitItemEntity;
import world.landfall.landfallessentials.item.custom.ConduitItem;

/**
 * Main karma system class that handles karma generation and application.
 * Handles player events, AFK tracking, karma-based inventory protection and donor bonus integration.
 */
@EventBusSubscriber
public class KarmaSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(KarmaSystem.class);

    /**
     * Compared against the server's global tick count with a modulo, so every eligible player is
     * paid on the same tick rather than on a timer started at login.
     */
    public static final int INCREMENT_INTERVAL = 1200; // 60 seconds (20 ticks per second * 60)
    /**
     * Passed as the radius to calculateGroupBonus inside calculateTotalBonus.
     */
    public static final int GROUP_ACTIVITY_RADIUS = 50; // 50 block radius

    // Maximum inactive time before player is considered AFK (5 minutes)
    private static final long AFK_THRESHOLD_MS = 300000;

    /**
     * Set once by initialize and never reset here; the tick, death, drops and clone handlers all
     * return early while it is false.
     */
    private static boolean initialized = false;

    // Maps to track player states
    private static final Map<UUID, Boolean> isCurrentlyShowingAfkMessage = new ConcurrentHashMap<>();
    /**
     * Holds the position recorded the last time movement was detected, not the position from the
     * last tick, so slow drift still adds up against it.
     */
    private static final Map<UUID, PlayerPosition> lastPlayerPositions = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds of each player's last detected movement, read by isPlayerAFK against
     * AFK_THRESHOLD_MS.
     */
    private static final Map<UUID, Long> lastMovementTimes = new ConcurrentHashMap<>();
    /**
     * Filled in onPlayerDeath and removed in onPlayerClone; while a player has an entry here,
     * onLivingDrops cancels that player's drops.
     */
    private static final Map<UUID, PlayerSnapshot> protectedPlayerSnapshots = new ConcurrentHashMap<>(); // For keepInventoryKarmaThreshold

    /**
     * Simple class to track player position
     */
    private static class PlayerPosition {
        final double x, y, z;
        final float yaw, pitch;
        PlayerPosition(double x, double y, double z, float yaw, float pitch) {
            this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
        }
        /**
         * Returns true for a null previous position, so a player's first check always counts as
         * movement. Positions use the given per-axis threshold in blocks, while yaw and pitch use
         * a fixed one degree; with a threshold of 0.1, moving 0.05 on x does not count, but
         * turning 2 degrees does.
         */
        boolean hasMovedFrom(PlayerPosition other, double threshold) {
            if (other == null) return true;
            double deltaX = Math.abs(x - other.x);
            double deltaY = Math.abs(y - other.y);
            double deltaZ = Math.abs(z - other.z);
            double deltaYaw = Math.abs(yaw - other.yaw);
            double deltaPitch = Math.abs(pitch - other.pitch);
            return deltaX > threshold || deltaY > threshold || deltaZ > threshold || deltaYaw > 1.0 || deltaPitch > 1.0;
        }
    }

    /**
     * Class to store player inventory and XP state at death for keepInventoryKarmaThreshold.
     */
    private static class PlayerSnapshot {
        /**
         * Holds one copied stack per inventory container slot, in index order; restore relies on
         * this list being the same length as the live inventory.
         */
        final List<ItemStack> allItems = new ArrayList<>();
        /**
         * Maps each Curios slot id to its stacks in slot order; it stays empty when Curios is not
         * loaded, and restore then skips Curios.
         */
        final Map<String, List<ItemStack>> curiosItems = new HashMap<>();
        int experienceLevel;
        float experienceProgress;
        int totalExperience;
        int foodLevel;
        float saturationLevel;

        /**
         * Each stack is copied, so onPlayerDeath clearing the live inventory right afterwards does
         * not empty the snapshot.
         */
        PlayerSnapshot(ServerPlayer player) {
            int invSize = player.getInventory().getContainerSize();
            for (int i = 0; i < invSize; i++) {
                allItems.add(player.getInventory().getItem(i).copy());
            }
            if (ModList.get().isLoaded("curios")) {
                CuriosCompat.saveItems(player, this.curiosItems);
            }
            this.experienceLevel = player.experienceLevel;
            this.experienceProgress = player.experienceProgress;
            this.totalExperience = player.totalExperience;
            this.foodLevel = player.getFoodData().getFoodLevel();
            this.saturationLevel = player.getFoodData().getSaturationLevel();
            LOGGER.info("Created snapshot for player {} with {} inventory items and {} curio slot types.",
                    player.getName().getString(), allItems.size(), curiosItems.size());
        }

        /**
         * Converts this snapshot to persistent SnapshotEntry for saving
         */
        PlayerSnapshotData.SnapshotEntry toPersistent(HolderLookup.Provider registries) {
            // Writes only non-empty stacks, each tagged with its original index so gaps can be
            // rebuilt; for example, items in slots 5 and 40 become two entries with Slot 5 and
            // Slot 40.
            ListTag inventoryList = new ListTag();

            for (int i = 0; i < allItems.size(); i++) {
                ItemStack item = allItems.get(i);
                if (!item.isEmpty()) {
                    CompoundTag slotTag = new CompoundTag();
                    slotTag.putInt("Slot", i);
                    slotTag.put("Item", item.save(registries));
                    inventoryList.add(slotTag);
                }
            }

            // Curios slots are stored as a compound keyed by slot id, each holding a list in the
            // same Slot/Item format; a slot id whose stacks are all empty still gets an empty
            // list.
            CompoundTag curiosTag = new CompoundTag();
            for (Map.Entry<String, List<ItemStack>> entry : curiosItems.entrySet()) {
                ListTag slotList = new ListTag();
                for (int i = 0; i < entry.getValue().size(); i++) {
                    ItemStack item = entry.getValue().get(i);
                    if (!item.isEmpty()) {
                        CompoundTag slotTag = new CompoundTag();
                        slotTag.putInt("Slot", i);
                        slotTag.put("Item", item.save(registries));
                        slotList.add(slotTag);
                    }
                }
                curiosTag.put(entry.getKey(), slotList);
            }

            return new PlayerSnapshotData.SnapshotEntry(
                inventoryList, curiosTag, experienceLevel, experienceProgress,
                totalExperience, foodLevel, saturationLevel
            );
        }

        /**
         * Creates a PlayerSnapshot from persistent SnapshotEntry
         */
        static PlayerSnapshot fromPersistent(PlayerSnapshotData.SnapshotEntry entry, HolderLookup.Provider registries) {
            // Built through the private no-arg constructor, so no live player is needed; every
            // field is filled from the saved entry below.
            PlayerSnapshot snapshot = new PlayerSnapshot();

            // Restore inventory items
            for (int i = 0; i < 41; i++) { // Player inventory size is 41 (36 inventory + 4 armor + 1 offhand)
                // Pre-fills 41 empty slots; restore applies items only when this count matches the
                // live inventory's container size.
                snapshot.allItems.add(ItemStack.EMPTY);
            }

            // Puts each saved stack back at its recorded slot, growing the list with empty stacks
            // if a saved slot lies past the pre-filled range.
            for (int i = 0; i < entry.inventoryItems.size(); i++) {
                CompoundTag slotTag = entry.inventoryItems.getCompound(i);
                int slot = slotTag.getInt("Slot");
                CompoundTag itemTag = slotTag.getCompound("Item");
                ItemStack item = ItemStack.parseOptional(registries, itemTag);
                while (snapshot.allItems.size() <= slot) {
                    snapshot.allItems.add(ItemStack.EMPTY);
                }
                snapshot.allItems.set(slot, item);
            }

            // Restore Curios items
            for (String slotId : entry.curiosItems.getAllKeys()) {
                ListTag slotList = entry.curiosItems.getList(slotId, Tag.TAG_COMPOUND);
                List<ItemStack> items = new ArrayList<>();

                // Find max slot index
                int maxSlot = 0;
                // The highest saved index sets the list length; entries for slots 0 and 3 give a
                // list of four, with slots 1 and 2 empty. An empty list leaves maxSlot at 0,
                // giving one empty slot.
                for (int i = 0; i < slotList.size(); i++) {
                    CompoundTag slotTag = slotList.getCompound(i);
                    int slot = slotTag.getInt("Slot");
                    if (slot > maxSlot) maxSlot = slot;
                }

                // Initialize list with empty items
                for (int i = 0; i <= maxSlot; i++) {
                    items.add(ItemStack.EMPTY);
                }

                // Fill in items
                for (int i = 0; i < slotList.size(); i++) {
                    CompoundTag slotTag = slotList.getCompound(i);
                    int slot = slotTag.getInt("Slot");
                    CompoundTag itemTag = slotTag.getCompound("Item");
                    ItemStack item = ItemStack.parseOptional(registries, itemTag);
                    items.set(slot, item);
                }

                snapshot.curiosItems.put(slotId, items);
            }

            // Restore XP and food stats
            snapshot.experienceLevel = entry.experienceLevel;
            snapshot.experienceProgress = entry.experienceProgress;
            snapshot.totalExperience = entry.totalExperience;
            snapshot.foodLevel = entry.foodLevel;
            snapshot.saturationLevel = entry.saturationLevel;

            return snapshot;
        }

        /**
         * Used only by fromPersistent; the public path builds a snapshot from a live player.
         */
        private PlayerSnapshot() {}

        /**
         * Clears the live inventory first, so if the sizes differ the inventory stays empty while
         * Curios, XP and food are still applied.
         */
        void restore(ServerPlayer player) {
            player.getInventory().clearContent();
            int invSize = player.getInventory().getContainerSize();
            if (allItems.size() == invSize) {
                for (int i = 0; i < invSize; i++) {
                    // Copies again so the snapshot's stacks are never shared with the live
                    // inventory.
                    player.getInventory().setItem(i, allItems.get(i).copy());
                }
            } else {
                LOGGER.error("Snapshot item count mismatch for player {}! Snapshot: {}, Inventory: {}. Cannot restore inventory.",
                        player.getName().getString(), allItems.size(), invSize);
            }


            // An empty Curios map means nothing was saved, so the compat restore is skipped.
            if (ModList.get().isLoaded("curios") && !curiosItems.isEmpty()) {
                CuriosCompat.restoreItems(player, curiosItems);
            }
            // The XP fields are assigned directly, and food is set through FoodData.
            player.experienceLevel = experienceLevel;
            player.experienceProgress = experienceProgress;
            player.totalExperience = totalExperience;
            player.getFoodData().setFoodLevel(foodLevel);
            player.getFoodData().setSaturation(saturationLevel);
            player.getInventory().setChanged(); // Notify client
            LOGGER.debug("Restored snapshot for player {}.", player.getName().getString());
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // FMLEnvironment.dist is the physical side, so singleplayer on a client never starts the
        // system.
        if (FMLEnvironment.dist.isClient()) {
            return;
        }
        initialize();
    }

    /**
     * Initializes the karma system.
     * Called automatically from onServerStarted.
     */
    public static void initialize() {
        // Makes repeated calls harmless; only the first server-side call starts the integrations.
        if (initialized) {
            LOGGER.debug("KarmaSystem already initialized.");
            return;
        }

        if (FMLEnvironment.dist.isClient()) {
            LOGGER.warn("KarmaSystem.initialize() called on client. Skipping.");
            return;
        }

        LOGGER.debug("Initializing KarmaSystem (triggered by ServerStartedEvent)...");

        // Both integrations start before the flag is set, so isPlayerVisible and the status
        // getters defer to them only after both have run.
        BlueMapIntegration.initialize();
        LuckPermsIntegration.initialize();

        initialized = true;
        LOGGER.debug("KarmaSystem initialized successfully.");
    }

    /**
     * Always reads the data attached to the overworld, so one store serves every dimension; it
     * returns null on a client or for a non-server player.
     */
    private static KarmaData getKarmaData(Player player) {
        if (FMLEnvironment.dist.isClient()) {
            return null;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            ServerLevel overworldLevel = serverPlayer.getServer().overworld();
            return KarmaData.get(overworldLevel);
        }
        return null;
    }

    // Get the KarmaAPI instance - use interface to ensure all methods are accessible
    private static final IKarmaAPI api = KarmaAPI.getInstance();

    /**
     * @deprecated Use {@link KarmaAPI#getKarma(Player)} instead
     */
    @Deprecated
    public static int getKarma(Player player) {
        // This and the deprecated wrappers below forward to the shared API instance; the setters
        // pass a fixed reason string naming the wrapper as the source of the change.
        return api.getKarma(player);
    }

    /**
     * @deprecated Use {@link KarmaAPI#getTotalKarma(Player)} instead
     */
    @Deprecated
    public static double getTotalKarma(Player player) {
        return api.getTotalKarma(player);
    }

    /**
     * @deprecated Use {@link KarmaAPI#getKarma(UUID, MinecraftServer)} instead
     */
    @Deprecated
    public static int getKarma(UUID playerUUID, MinecraftServer server) {
        return api.getKarma(playerUUID, server);
    }

    /**
     * @deprecated Use {@link KarmaAPI#setKarma(Player, int, String)} instead
     */
    @Deprecated
    public static void setKarma(Player player, int amount) {
        api.setKarma(player, amount, "KarmaSystem.setKarma");
    }

    /**
     * @deprecated Use {@link KarmaAPI#addKarma(Player, int, String)} instead
     */
    @Deprecated
    public static void addKarma(Player player, int amount) {
        api.addKarma(player, amount, "KarmaSystem.addKarma");
    }

    /**
     * @deprecated Use {@link KarmaAPI#removeKarma(Player, int, String)} instead
     */
    @Deprecated
    public static void removeKarma(Player player, int amount) {
        api.removeKarma(player, amount, "KarmaSystem.removeKarma");
    }

    /**
     * @deprecated Use {@link KarmaAPI#getDonorLevel(ServerPlayer)} instead
     */
    @Deprecated
    public static String getDonorLevel(Player player) {
        // Non-server players get an empty string without calling the API.
        if (player instanceof ServerPlayer serverPlayer) {
            return api.getDonorLevel(serverPlayer);
        }
        return "";
    }

    /**
     * @deprecated Use {@link KarmaAPI#getDonorBonus(ServerPlayer)} instead
     */
    @Deprecated
    public static double getDonorBonus(Player player) {
        // Non-server players get no bonus, which leaves the multiplier in calculateTotalBonus
        // unchanged.
        if (player instanceof ServerPlayer serverPlayer) {
            return api.getDonorBonus(serverPlayer);
        }
        return 0.0;
    }

    /**
     * @deprecated Use {@link KarmaAPI#calculateGroupBonus(ServerPlayer, int)} instead
     */
    @Deprecated
    public static int calculateGroupBonus(ServerPlayer player, int radius) {
        return api.calculateGroupBonus(player, radius);
    }

    /**
     * Before initialization every player counts as visible; afterwards the BlueMap integration
     * decides.
     */
    public static boolean isPlayerVisible(ServerPlayer player) {
        if (FMLEnvironment.dist.isClient()) {
            return false;
        }
        if (!initialized) {
            return true;
        }
        return BlueMapIntegration.isPlayerVisible(player);
    }

    /**
     * The multiplier is 1 plus the group value for GROUP_ACTIVITY_RADIUS plus the donor bonus; a
     * group value of 2 and a donor bonus of 0.5 give 3.5. A client returns the neutral 1.0.
     */
    public static double calculateTotalBonus(ServerPlayer player) {
        if (FMLEnvironment.dist.isClient()) {
            return 1.0;
        }

        int nearbyPlayers = calculateGroupBonus(player, GROUP_ACTIVITY_RADIUS);
        double donorBonus = getDonorBonus(player);

        return 1.0 + nearbyPlayers + donorBonus;
    }

    public static void processKarmaIncrement(ServerPlayer player) {
        if (FMLEnvironment.dist.isClient()) {
            return;
        }

        double totalBonus = calculateTotalBonus(player);
        // The bonus is passed as a fractional amount, so non-integer multipliers are handed to the
        // API without rounding here.
        api.addFractionalKarma(player.getUUID(), totalBonus, player.getServer(), "passive-generation");
    }

    /**
     * Has side effects: each detected movement stores the new position and time. The first call
     * for a player always finds no previous position and returns false.
     */
    private static boolean isPlayerAFK(ServerPlayer player) {
        UUID playerId = player.getUUID();
        long currentTime = System.currentTimeMillis();
        PlayerPosition currentPos = new PlayerPosition(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        PlayerPosition lastPos = lastPlayerPositions.get(playerId);

        if (currentPos.hasMovedFrom(lastPos, 0.1)) {
            lastPlayerPositions.put(playerId, currentPos);
            lastMovementTimes.put(playerId, currentTime);
            return false;
        }

        Long lastMovement = lastMovementTimes.get(playerId);
        // Starts the clock now when a position is known but no time was recorded, so the player is
        // not AFK yet.
        if (lastMovement == null) {
            lastMovementTimes.put(playerId, currentTime);
            lastPlayerPositions.put(playerId, currentPos);
            return false;
        }

        // AFK only after more than 300000 ms without movement; a player who last moved at time t
        // is AFK from t + 300001.
        return (currentTime - lastMovement) > AFK_THRESHOLD_MS;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Pre event) {
        if (FMLEnvironment.dist.isClient() || !initialized) {
            return;
        }

        var server = event.getServer();

        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer player : players) {
            UUID playerId = player.getUUID();
            boolean shouldBeAfk = isPlayerAFK(player);

            if (shouldBeAfk) {
                // Sent every tick while AFK, which keeps the action-bar notice from fading.
                player.displayClientMessage(Component.literal("§cYou are currently AFK."), true);
                // Records that the notice is showing, so the else branch clears it only once, when
                // the player becomes active again.
                isCurrentlyShowingAfkMessage.put(playerId, true);
            } else if (isCurrentlyShowingAfkMessage.getOrDefault(playerId, false)) {
                // Clear the "AFK" message from the action bar by sending an empty component
                player.displayClientMessage(Component.empty(), true);
                isCurrentlyShowingAfkMessage.put(playerId, false);
            }
        }

        // Only on ticks whose count is divisible by 1200; AFK players are skipped and earn nothing
        // for that interval.
        if (server.getTickCount() % KarmaSystem.INCREMENT_INTERVAL == 0) {
            for (ServerPlayer player : players) {
                if (isPlayerAFK(player)) {
                    continue;
                }
                KarmaSystem.processKarmaIncrement(player);
            }
        }
    }

    /**
     * @deprecated Use {@link KarmaAPI#hasKarma(Player, int)} instead
     */
    @Deprecated
    public static boolean hasEnoughKarma(Player player, int cost) {
        return api.hasKarma(player, cost);
    }

    /**
     * @deprecated Use {@link KarmaAPI#spendKarma(Player, int, String)} instead
     */
    @Deprecated
    public static boolean spendKarma(Player player, int cost) {
        return api.spendKarma(player, cost, "KarmaSystem.spendKarma");
    }

    public static String getBlueMapStatus() {
        if (FMLEnvironment.dist.isClient()) {
            return "Client side";
        }
        if (!initialized) {
            return "Not initialized";
        }
        return BlueMapIntegration.getStatus();
    }

    public static String getLuckPermsStatus() {
        if (FMLEnvironment.dist.isClient()) {
            return "Client side";
        }
        if (!initialized) {
            return "Not initialized";
        }
        return LuckPermsIntegration.getStatus();
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (FMLEnvironment.dist.isClient() || !initialized) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        UUID playerUUID = player.getUUID();
        int playerKarma = getKarma(player);
        boolean inventoryProtected = false;

        // Handle keepInventoryKarmaThreshold logic
        if (Config.keepInventoryKarmaThreshold > 0 && playerKarma >= Config.keepInventoryKarmaThreshold) {
            LOGGER.info("Player {} has {} karma, above threshold of {}. Creating snapshot.",
                player.getName().getString(), playerKarma, Config.keepInventoryKarmaThreshold);

            // Conduits leave the inventory before the snapshot copies it, so they drop in the
            // world instead of returning on respawn.
            extractAndDropConduits(player);
            PlayerSnapshot snapshot = new PlayerSnapshot(player);
            // The in-memory entry marks this player for onLivingDrops, and the persistent copy
            // lets onPlayerClone restore even after a logout.
            protectedPlayerSnapshots.put(playerUUID, snapshot);

            // Save snapshot to persistent storage to survive logout
            ServerLevel overworldLevel = player.getServer().overworld();
            PlayerSnapshotData snapshotData = PlayerSnapshotData.get(overworldLevel);
            snapshotData.setSnapshot(playerUUID, snapshot.toPersistent(overworldLevel.registryAccess()));

            // Deduct karma for inventory protection
            api.removeKarma(player, Config.keepInventoryKarmaThreshold, "inventory-protection");
            player.sendSystemMessage(Component.literal("§aYour karma protected your inventory! §7(-" + Config.keepInventoryKarmaThreshold + " karma)"));

            // Clearing the inventory after the snapshot leaves nothing for death to scatter, and
            // onLivingDrops also cancels the drop event.
            player.getInventory().clearContent();
            if (ModList.get().isLoaded("curios")) {
                CuriosCompat.clearInventory(player); // Clear Curios
            }
            // The snapshot gives the levels back on respawn, so none may drop as orbs too.
            player.experienceLevel = 0;
            player.experienceProgress = 0;
            player.totalExperience = 0;
            // XP and food are reset on respawn by player.clone + snapshot.restore or vanilla behavior if no snapshot.
            LOGGER.info("Cleared inventory (and Curios if present) for player {} after snapshotting for karma protection.", player.getName().getString());
            inventoryProtected = true;

        } else if (Config.keepInventoryKarmaThreshold > 0) {
            LOGGER.debug("Player {} has {} karma, below threshold of {}. No snapshot created.",
                player.getName().getString(), playerKarma, Config.keepInventoryKarmaThreshold);
            // Removing any older snapshot, in memory and on disk, stops onPlayerClone from
            // restoring a stale inventory after this unprotected death.
            protectedPlayerSnapshots.remove(playerUUID); // Ensure no old snapshot interferes

            // Remove from persistent storage too
            ServerLevel overworldLevel = player.getServer().overworld();
            PlayerSnapshotData snapshotData = PlayerSnapshotData.get(overworldLevel);
            snapshotData.removeSnapshot(playerUUID);

            if (playerKarma > 0) { // Only message if they have some karma but it's not enough
                player.sendSystemMessage(Component.literal("§cYou need " + Config.keepInventoryKarmaThreshold + " karma to keep your inventory. You only have " + playerKarma + "."));
            }
        }

        // Apply death karma loss based on config (applies in addition to inventory protection cost if both are active)
        if (Config.deathKarmaLossPercentage > 0.0) {
            int currentKarma = getKarma(player); // Get current karma after potential deduction from inventory protection
            if (currentKarma > 0) {
                // Rounds up, so any positive balance loses at least 1; 7 karma at 10% gives 0.7,
                // which becomes 1.
                int karmaLoss = (int) Math.ceil(currentKarma * Config.deathKarmaLossPercentage);
                api.removeKarma(player, karmaLoss, "death-penalty");

                String message;
                if (inventoryProtected) {
                    // The percentage shown is truncated by the int cast, so 0.125 displays as 12%.
                    message = "§7You also lost §c" + karmaLoss + " karma §7from death (" + (int) (Config.deathKarmaLossPercentage * 100) + "% penalty)";
                } else {
                    message = "§cYou lost " + karmaLoss + " karma from death (" + (int) (Config.deathKarmaLossPercentage * 100) + "% penalty)";
                }
                player.sendSystemMessage(Component.literal(message));

                LOGGER.debug("Player {} lost {} karma from death penalty ({}%)",
                    player.getName().getString(), karmaLoss, (int) (Config.deathKarmaLossPercentage * 100));
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (FMLEnvironment.dist.isClient() || !initialized) return;

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (Config.keepInventoryKarmaThreshold <= 0) return; // Feature disabled

        UUID playerUUID = player.getUUID();
        if (protectedPlayerSnapshots.containsKey(playerUUID)) {
            LOGGER.debug("Preventing drops for player {} due to karma protection snapshot.", player.getName().getString());
            // Cancelling the event discards the whole drop list. Conduits are unaffected because
            // extractAndDropConduits already spawned them as entities.
            event.setCanceled(true); // Cancel all item drops if a snapshot is being made for this player.
        }
    }

    /**
     * Scans every inventory slot, and Curios if loaded, and moves conduit stacks into a list while
     * emptying their slots. Each stack is then spawned as a ConduitItemEntity at the player's
     * position with the default pickup delay. The chat notice is sent only if at least one conduit
     * was found.
     */
    private static void extractAndDropConduits(ServerPlayer player) {
        List<ItemStack> conduitsToRemove = new ArrayList<>();
        // Main inventory
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof ConduitItem) {
                conduitsToRemove.add(stack.copy());
                player.getInventory().setItem(i, ItemStack.EMPTY);
                LOGGER.debug("Extracted conduit {} from player {} inventory for forced drop.", stack.getDisplayName().getString(), player.getName().getString());
            }
        }
        // Curios
        if (ModList.get().isLoaded("curios")) {
            CuriosCompat.extractConduits(player, conduitsToRemove);
        }

        for (ItemStack conduitStack : conduitsToRemove) {
            ConduitItemEntity itemEntity = new ConduitItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), conduitStack);
            itemEntity.setDefaultPickUpDelay();
            player.level().addFreshEntity(itemEntity);
            LOGGER.debug("Dropped conduit {} at player {} death location.", conduitStack.getDisplayName().getString(), player.getName().getString());
        }
        if (!conduitsToRemove.isEmpty()) {
            player.sendSystemMessage(Component.literal("§6Your conduits have been dropped and cannot be protected by karma."));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) // Run after other clone handlers
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (FMLEnvironment.dist.isClient() || !initialized || Config.keepInventoryKarmaThreshold <= 0) {
            return;
        }
        // Clones that are not deaths, such as returning from the End, keep the player's state
        // through vanilla logic, so nothing is restored.
        if (!event.isWasDeath()) {
            return;
        }

        // The cast holds because this handler has already returned on a client.
        ServerPlayer newPlayer = (ServerPlayer) event.getEntity();
        UUID playerUUID = newPlayer.getUUID();

        // First check memory, then check persistent storage (in case player logged out)
        PlayerSnapshot snapshot = protectedPlayerSnapshots.remove(playerUUID);

        // No snapshot in memory, for example after a logout or a server restart, so the persistent
        // copy is tried instead.
        if (snapshot == null) {
            // Try loading from persistent storage
            ServerLevel overworldLevel = newPlayer.getServer().overworld();
            PlayerSnapshotData snapshotData = PlayerSnapshotData.get(overworldLevel);
            PlayerSnapshotData.SnapshotEntry entry = snapshotData.getSnapshot(playerUUID);

            if (entry != null) {
                LOGGER.info("Restoring snapshot for player {} from persistent storage (logged out before respawn)", newPlayer.getName().getString());
                // The stored entry is removed right after loading so that it is restored only
                // once.
                snapshot = PlayerSnapshot.fromPersistent(entry, overworldLevel.registryAccess());
                // Remove from persistent storage after loading
                snapshotData.removeSnapshot(playerUUID);
            }
        } else {
            // Also remove from persistent storage if we found snapshot in memory
            ServerLevel overworldLevel = newPlayer.getServer().overworld();
            PlayerSnapshotData snapshotData = PlayerSnapshotData.get(overworldLevel);
            // The disk copy is removed here too, so a later restart cannot restore the same
            // inventory a second time.
            snapshotData.removeSnapshot(playerUUID);
        }

        // With no snapshot, the new player keeps whatever vanilla and earlier clone handlers gave
        // them.
        if (snapshot != null) {
            LOGGER.info("Restoring snapshot for player {}", newPlayer.getName().getString());
            snapshot.restore(newPlayer); // Restores items and XP/food
        } else {
            LOGGER.debug("No snapshot found to restore for player {}. Vanilla death behavior applies.", newPlayer.getName().getString());
        }
    }

    /**
     * Called when a player disconnects to clean up their data and avoid memory leaks.
     */
    public static void cleanupPlayerData(UUID playerUUID) {
        // Clears only the in-memory state; a persistent snapshot survives, so a player who logs
        // out while dead still has their items restored by onPlayerClone on respawn.
        if (playerUUID == null) return;

        // Clean up movement tracking
        lastPlayerPositions.remove(playerUUID);
        lastMovementTimes.remove(playerUUID);
        isCurrentlyShowingAfkMessage.remove(playerUUID);

        // Clean up snapshots (should already be removed on respawn, but just in case)
        protectedPlayerSnapshots.remove(playerUUID);

        // Cleanup karma API data
        if (api instanceof KarmaAPI) {
            ((KarmaAPI) api).cleanupPlayer(playerUUID);
        }

        // Also runs the API's per-player cleanup when the shared instance is a KarmaAPI.
        LOGGER.debug("Cleaned up karma system data for player UUID: {}", playerUUID);
    }
}
