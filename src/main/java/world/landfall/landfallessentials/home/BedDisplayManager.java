package world.landfall.landfallessentials.home;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.Config;

/**
 * Manages visual displays above nearby beds showing their home status
 */
@EventBusSubscriber
public class BedDisplayManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BedDisplayManager.class);
    private static final double DISPLAY_RANGE = 2.5; // blocks - only show for beds very close to the player (under their feet)
    private static final int CHECK_INTERVAL = 20; // ticks
    private static final double HOLOGRAM_Y_OFFSET = -1.5; // blocks below bed
    private static final String HOLOGRAM_TAG = "landfall_bed_hologram";
    private static final int ORPHAN_SWEEP_INTERVAL = 100; // ticks (~5 seconds)
    /**
     * Squared so it can be compared with distanceToSqr without a sqrt. It leaves a margin over the
     * 2.5-block display range plus the 1.5-block drop below the bed (about 4 blocks), so stands
     * still in use are not swept.
     */
    private static final double ORPHAN_RADIUS_SQ = 20.25; // 4.5 blocks squared

    // Track fake entities per player
    private static final Map<UUID, Map<String, ArmorStand>> playerDisplays = new ConcurrentHashMap<>();

    /**
     * Safety net: every ~5 s, sweep all server levels and discard any bed
     * holograms that have no player within {@link #ORPHAN_RADIUS_SQ}.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The interval is measured on the server tick count, so every level is swept on the same
        // tick, once per 100 ticks.
        if (event.getServer().getTickCount() % ORPHAN_SWEEP_INTERVAL != 0) {
            return;
        }
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Stands are matched by tag rather than through playerDisplays. This catches tagged
            // stands the map no longer tracks.
            List<? extends ArmorStand> holograms = level.getEntities(EntityType.ARMOR_STAND,
                    stand -> stand.getTags().contains(HOLOGRAM_TAG));
            if (holograms.isEmpty()) continue;
            List<ServerPlayer> players = level.players();
            for (ArmorStand stand : holograms) {
                boolean hasNearbyPlayer = false;
                for (ServerPlayer p : players) {
                    // Any player in range keeps a stand, not just the player it was made for.
                    if (p.distanceToSqr(stand) <= ORPHAN_RADIUS_SQ) {
                        hasNearbyPlayer = true;
                        break;
                    }
                }
                if (!hasNearbyPlayer) {
                    LOGGER.debug("Orphan sweep discarding bed hologram {} at {}",
                            stand.getStringUUID(), stand.blockPosition());
                    stand.remove(Entity.RemovalReason.DISCARDED);
                }
            }
        }
    }

    /**
     * Clean up orphaned holograms when a player disconnects.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only run on the server, dedicated or integrated
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        UUID playerUUID = event.getEntity().getUUID();
        // The player's map is removed before its stands are discarded, so no later update can
        // reuse one of them.
        Map<String, ArmorStand> displays = playerDisplays.remove(playerUUID);

        if (displays == null) return;

        // Remove the hologram unconditionally — if the player is logging out,
        // they can't see it anymore, so there's no visibility concern.
        for (ArmorStand display : displays.values()) {
            if (display != null && !display.isRemoved()) {
                display.remove(Entity.RemovalReason.DISCARDED);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only run on the server, dedicated or integrated
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        // Skip if bed-based homes are disabled in config
        if (!Config.requireBedForHomes) {
            return;
        }

        // Client-side players have already returned above, so every player ticking here is a
        // ServerPlayer.
        ServerPlayer player = (ServerPlayer) event.getEntity();

        // Only check every second
        if (player.tickCount % CHECK_INTERVAL != 0) return;

        updateBedDisplays(player);
    }

    private static void updateBedDisplays(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        ServerLevel level = (ServerLevel) player.level();
        BlockPos playerPos = player.blockPosition();

        // The empty map made for a first scan is replaced by newDisplays at the end of this
        // method.
        Map<String, ArmorStand> currentDisplays = playerDisplays.computeIfAbsent(playerUUID, k -> new HashMap<>());



        // Track which beds we've seen this tick
        Map<String, ArmorStand> newDisplays = new HashMap<>();

        // Scan nearby blocks for beds (only directly under/around the player)
        for (int x = -2; x <= 2.5; x++) {
            for (int y = -2; y <= 2.5; y++) {
                for (int z = -2; z <= 2.5; z++) {
                    BlockPos checkPos = playerPos.offset(x, y, z);

                    // Only show for beds very close to player (under their feet)
                    double distance = Math.sqrt(checkPos.distSqr(playerPos));
                    // The int offsets run from -2 to 2 (x <= 2.5 stops at 2), giving 125 cells.
                    // This keeps cells with x²+y²+z² ≤ 6.25: for example (2,1,1) = 6 is kept and
                    // (2,2,0) = 8 is dropped.
                    if (distance > DISPLAY_RANGE) continue;

                    BlockState state = level.getBlockState(checkPos);
                    if (!(state.getBlock() instanceof BedBlock)) continue;

                    // Find the foot part of the bed (the part beds/homes expect)
                    BlockPos footPos = checkPos;
                    // FACING points from foot to head, so the foot is one block in the opposite
                    // direction.
                    if (state.hasProperty(BedBlock.PART) &&
                            state.getValue(BedBlock.PART) == BedPart.HEAD) {
                        Direction facing = state.getValue(BedBlock.FACING);
                        footPos = checkPos.relative(facing.getOpposite());
                    }

                    // Both halves of a bed map to the foot's key, so one bed gets one stand per
                    // viewer.
                    String bedKey = bedPosToString(footPos);

                    // If we already created a display for this bed THIS tick, reuse it
                    // This prevents both parts of the bed from spawning separate displays
                    ArmorStand alreadyCreatedThisTick = newDisplays.get(bedKey);
                    // This is the second half of a bed already handled in this scan.
                    if (alreadyCreatedThisTick != null && alreadyCreatedThisTick.isAlive()) {
                        updateDisplayText(alreadyCreatedThisTick, footPos, level, player);
                        continue;
                    }

                    // Check if we already have a display for this bed from previous ticks
                    ArmorStand existingDisplay = currentDisplays.get(bedKey);
                    // A stand that is no longer alive is not reused; a fresh one is created in its
                    // place.
                    if (existingDisplay != null && existingDisplay.isAlive()) {
                        // Update the existing display text (in case home was created/deleted)
                        updateDisplayText(existingDisplay, footPos, level, player);
                        newDisplays.put(bedKey, existingDisplay);
                    } else {
                        // Create new display
                        ArmorStand newDisplay = createBedDisplay(footPos, level, player);
                        // On a failed spawn the bed stays untracked, and creation is tried again
                        // at the next check.
                        if (newDisplay != null) {
                            newDisplays.put(bedKey, newDisplay);
                        }
                    }
                }
            }
        }

        // Remove displays for beds that are no longer nearby
        for (Map.Entry<String, ArmorStand> entry : currentDisplays.entrySet()) {
            // Keys missing from this scan belong to beds that are now out of range or no longer
            // beds.
            if (!newDisplays.containsKey(entry.getKey())) {
                ArmorStand display = entry.getValue();
                if (display != null && display.isAlive()) {
                    LOGGER.debug("Removing bed hologram {} as player moved away", display.getStringUUID());
                    // The name is hidden first, so the text disappears even if removal does not
                    // take effect.
                    display.setCustomNameVisible(false);
                    display.remove(Entity.RemovalReason.DISCARDED);
                    // kill() runs only when remove() left the entity in place.
                    if (!display.isRemoved()) {
                        display.kill();
                    }
                    LOGGER.debug("Bed hologram removed? {} (removed flag={})", display.getStringUUID(), display.isRemoved());
                } else {
                    LOGGER.debug("Bed hologram {} was already dead/removed", entry.getKey());
                }
            }
        }

        // Update tracked displays
        playerDisplays.put(playerUUID, newDisplays);
    }

    /**
     * The stand sits 1.5 blocks below the centre of the foot block. For a bed at y=64 the centre
     * is 64.5, so the stand is placed at 63.0. The text is set before spawning. Returns null if
     * spawning fails or throws.
     */
    private static ArmorStand createBedDisplay(BlockPos bedPos, ServerLevel level, ServerPlayer player) {
        try {
            // Create an invisible armor stand as a hologram for the text, sent only to its viewer
            ArmorStand stand = new ArmorStand(EntityType.ARMOR_STAND, level) {
                @Override
                public boolean broadcastToPlayer(ServerPlayer other) {
                    return other.getUUID().equals(player.getUUID());
                }
            };

            // Position the display below the centre of the bed block
            Vec3 pos = Vec3.atCenterOf(bedPos)
                .add(0, HOLOGRAM_Y_OFFSET, 0);

            // Set position
            stand.moveTo(pos.x, pos.y, pos.z, 0, 0);

            // Make it invisible
            stand.setInvisible(true);

            // No gravity so it stays in place
            stand.setNoGravity(true);

            // A marker has no hitbox, so it neither blocks the bed nor can be broken
            stand.setMarker(true);

            // Show the custom name
            stand.setCustomNameVisible(true);

            // Tag for cleanup
            stand.addTag(HOLOGRAM_TAG);

            // Set initial text
            updateDisplayText(stand, bedPos, level, player);

            // Spawn it
            boolean spawned = level.addFreshEntity(stand);
            if (spawned) {
                LOGGER.debug("Created bed hologram {} at {} for player {}", stand.getStringUUID(), pos, player.getScoreboardName());
                return stand;
            }
            LOGGER.error("Failed to spawn hologram armor stand at {}", pos);
            return null;

        } catch (Exception e) {
            LOGGER.warn("Failed to create bed display at {}", bedPos, e);
            return null;
        }
    }

    /**
     * The text is worded for one viewer. Each viewer gets their own stand, built from their own
     * scan and sent only to them.
     */
    private static void updateDisplayText(ArmorStand display, BlockPos bedPos, ServerLevel level, ServerPlayer viewer) {
        Component text;
        HomeData homeData = HomeData.get(level.getServer().overworld());

        // Check if bed is claimed
        boolean claimed = homeData.isBedClaimed(bedPos, level.dimension());

        if (claimed) {
            UUID owner = homeData.getBedOwner(bedPos, level.dimension());
            String homeName = homeData.getBedHomeName(bedPos, level.dimension());

            // A claim with no owner or home name recorded shows only the generic label.
            if (owner != null && homeName != null) {
                if (owner.equals(viewer.getUUID())) {
                    // It's your bed
                    Home home = homeData.getHome(owner, homeName);
                    // A missing Home record is shown as enabled.
                    if (home != null && home.isDisabled()) {
                        text = Component.literal("§c✗ Your Home: " + homeName + " (DISABLED)");
                    } else {
                        text = Component.literal("§a✓ Your Home: " + homeName);
                    }
                } else {
                    // Someone else's bed
                    text = Component.literal("§c✗ Claimed by another player");
                }
            } else {
                text = Component.literal("§c✗ Claimed");
            }
        } else {
            // Unclaimed bed
            text = Component.literal("§e○ Available for home");
        }

        display.setCustomName(text);
        display.setCustomNameVisible(true);
        LOGGER.debug("Updated bed hologram {} text to '{}'", display.getStringUUID(), text.getString());
    }

    /**
     * The key holds no dimension, only the block coordinates.
     */
    private static String bedPosToString(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /**
     * Clean up all bed displays
     */
    public static void cleanup() {
        // This discards only stands that are tracked and alive. Tagged stands outside the map are
        // left to the orphan sweep.
        for (Map<String, ArmorStand> displays : playerDisplays.values()) {
            for (ArmorStand display : displays.values()) {
                if (display != null && display.isAlive()) {
                    display.discard();
                }
            }
        }
        playerDisplays.clear();
    }
}
