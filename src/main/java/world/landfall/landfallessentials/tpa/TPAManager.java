/*
 * Tracks teleport requests between players, the per-player cooldown that follows an accepted one,
 * and every chat message about them. One shared manager holds two concurrent maps keyed by player
 * UUID: pending requests keyed by the sender, so each sender has at most one outstanding request,
 * and the instants at which cooldowns end. createRequest stores a request with a fixed lifetime;
 * acceptRequest, denyRequest or cancelRequest remove it, and the tick handler sweeps out expired
 * ones about once a second. setServer must be called before UUID lookups work; until then cancel
 * and sweep send no notices and getLatestRequester returns null.
 */
package world.landfall.landfallessentials.tpa;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.Config;
import world.landfall.landfallessentials.api.karma.KarmaAPI;

public class TPAManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TPAManager.class);
    /**
     * Every request gets this same lifetime, so a later expiration time also means a later
     * creation time, which getLatestRequester relies on.
     */
    private static final Duration REQUEST_EXPIRY = Duration.ofSeconds(60);
    /**
     * Default cooldown, used whenever LuckPerms returns a negative result meaning no override.
     */
    private static Duration COOLDOWN_DURATION = Duration.ofMinutes(2);
    private static final int CLEANUP_INTERVAL_TICKS = 20; // 1 second at 20 TPS
    /**
     * Keyed by the requester's UUID: a target may have several incoming requests, but a requester
     * has only one outgoing request.
     */
    private final Map<UUID, TPARequest> activeRequests = new ConcurrentHashMap<>();
    /**
     * End instant of each player's cooldown. Entries are written only on a successful accept and
     * are not removed when they lapse, only by resetAllCooldowns or cleanupPlayerData.
     */
    private final Map<UUID, Instant> cooldowns = new ConcurrentHashMap<>();
    private MinecraftServer server;
    /**
     * Server ticks counted since the last expiry sweep; only onServerTick reads or changes it.
     */
    private int tickCounter = 0;

    private static volatile TPAManager instance;

    private TPAManager() {}

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the instance
     * exists, and the second null check inside the lock stops two threads that both saw null from
     * building two managers.
     */
    public static TPAManager getInstance() {
        if (instance == null) {
            synchronized (TPAManager.class) {
                if (instance == null) {
                    instance = new TPAManager();
                }
            }
        }
        return instance;
    }

    // Call this method during server startup to initialize the instance reference
    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Shared coloured "[TPA] " prefix; sendSystemMessage appends to a copy of it, so this constant
     * never accumulates message text.
     */
    public static final Component TPA_PREFIX = Component.literal("[")
            .withStyle(ChatFormatting.YELLOW)
            .append(Component.literal("TPA")
                            .withStyle(ChatFormatting.GREEN))
                                    .append(Component.literal("] ")
                                        .withStyle(ChatFormatting.YELLOW));

    private void sendSystemMessage(ServerPlayer player, Component message) {
        player.sendSystemMessage(TPA_PREFIX.copy().append(message));
    }

    // Helper method to format a player's name in green
    private MutableComponent formatPlayerName(String playerName) {
        return Component.literal(playerName).withStyle(ChatFormatting.GREEN);
    }

    /**
     * Checks the cooldown, then the one-request limit, stores the request and messages both
     * players; it returns false and stores nothing when either check fails. Whether the sender is
     * blocked depends only on the end instant stored when their last request was accepted, so a
     * changed LuckPerms cooldown takes effect from the next accept.
     */
    public boolean createRequest(ServerPlayer from, ServerPlayer to, boolean isTpaHere) {
        UUID fromUUID = from.getUUID();

        // Check for LuckPerms cooldown override
        long cooldownOverride = TPALuckPermsIntegration.getCooldownOverride(from);
        Duration currentCooldown = cooldownOverride >= 0 ? Duration.ofSeconds(cooldownOverride) : COOLDOWN_DURATION;

        if (isOnCooldown(fromUUID, currentCooldown)) {
            // Tells the sender the time left until that stored end instant, in the wording built
            // by formatDuration.
            Duration remaining = getRemainingCooldown(fromUUID, currentCooldown);
            sendSystemMessage(from, Component.literal("You must wait ")
                .append(Component.literal(formatDuration(remaining)).withStyle(ChatFormatting.RED))
                .append(Component.literal(" before sending another request.").withStyle(ChatFormatting.YELLOW)));
            return false;
        }

        // A second request from the same sender is refused rather than replacing the first; the
        // sender must cancel it or wait until it expires and is swept out.
        if (activeRequests.containsKey(fromUUID)) {
            sendSystemMessage(from, Component.literal("You already have an active teleport request.").withStyle(ChatFormatting.RED));
            return false;
        }

        // The request is stored before any message goes out, so the click buttons below always
        // refer to a request that already exists.
        TPARequest request = new TPARequest(fromUUID, to.getUUID(), Instant.now().plus(REQUEST_EXPIRY), isTpaHere);
        activeRequests.put(fromUUID, request);

        // --- Message sent to the target player ---
        MutableComponent notificationToTarget = formatPlayerName(from.getScoreboardName()).copy();
        // For tpahere the arrow is reversed, because the target moves to the sender instead.
        if (isTpaHere) {
            notificationToTarget = notificationToTarget.append(Component.literal(" wants you to teleport to them (")
                .withStyle(ChatFormatting.YELLOW))
                .append(formatPlayerName(from.getScoreboardName()))
                .append(Component.literal(" <- ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("You").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(").").withStyle(ChatFormatting.YELLOW));
        } else {
            notificationToTarget = notificationToTarget.append(Component.literal(" wants to teleport to you (")
                .withStyle(ChatFormatting.YELLOW))
                .append(formatPlayerName(from.getScoreboardName()))
                .append(Component.literal(" -> ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("You").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(").").withStyle(ChatFormatting.YELLOW));
        }

        // Clicking runs the accept command with the sender's scoreboard name, so it targets this
        // sender even when the target has several requests; the deny button does the same for
        // deny.
        Component acceptButton = Component.literal(" [\u2714 Accept]").withStyle(ChatFormatting.GREEN)
                .withStyle(style -> style
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpaccept " + from.getScoreboardName()))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to accept request from " + from.getScoreboardName()))));

        Component denyButton = Component.literal(" [\u2718 Deny]").withStyle(ChatFormatting.RED)
                .withStyle(style -> style
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpdeny " + from.getScoreboardName()))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to deny request from " + from.getScoreboardName()))));

        notificationToTarget = notificationToTarget.append(acceptButton).append(denyButton);
        sendSystemMessage(to, notificationToTarget);

        // --- Confirmation message sent to the requester ---
        MutableComponent confirmationToSender = Component.literal("Teleport request sent: ").withStyle(ChatFormatting.YELLOW);
        if (isTpaHere) {
            confirmationToSender = confirmationToSender.append(formatPlayerName(from.getScoreboardName()))
                .append(Component.literal(" <- ").withStyle(ChatFormatting.YELLOW))
                .append(formatPlayerName(to.getScoreboardName()));
        } else {
            confirmationToSender = confirmationToSender.append(formatPlayerName(from.getScoreboardName()))
                .append(Component.literal(" -> ").withStyle(ChatFormatting.YELLOW))
                .append(formatPlayerName(to.getScoreboardName()));
        }

        sendSystemMessage(from, confirmationToSender);
        return true;
    }

    /**
     * Validates the request, charges karma, starts the requester's cooldown and messages both
     * sides, returning the request on success and null on each failure path. No teleport happens
     * here, so the caller must act on a non-null result. The request must name the acceptor as its
     * target, so no other player can accept it.
     */
    public TPARequest acceptRequest(ServerPlayer acceptor, ServerPlayer requester) {
        TPARequest request = activeRequests.get(requester.getUUID());
        if (request == null || !request.getToPlayer().equals(acceptor.getUUID())) {
            sendSystemMessage(acceptor, Component.literal("No active teleport request from ")
                .append(formatPlayerName(requester.getScoreboardName()))
                .append(Component.literal(".").withStyle(ChatFormatting.RED))
                .withStyle(ChatFormatting.RED));
            return null;
        }

        // Expiry Check
        if (request.isExpired()) {
            // An expired request can stay in the map for up to one sweep interval, so expiry is
            // checked again here and the stale entry is dropped.
            activeRequests.remove(requester.getUUID());
            sendSystemMessage(acceptor, Component.literal("The teleport request from ")
                .append(formatPlayerName(requester.getScoreboardName()))
                .append(Component.literal(" has expired.").withStyle(ChatFormatting.RED))
                .withStyle(ChatFormatting.RED));
            sendSystemMessage(requester, Component.literal("Your teleport request to ")
                .append(formatPlayerName(acceptor.getScoreboardName()))
                .append(Component.literal(" has expired.").withStyle(ChatFormatting.RED))
                .withStyle(ChatFormatting.RED));
            return null;
        }

        // Karma check - apply to the requester
        if (Config.tpaKarmaCost > 0) {
            // Karma is charged to the requester even for tpahere, where the acceptor is the one
            // who moves; a cost of zero or less skips both the check and the charge.
            int requesterKarma = KarmaAPI.getInstance().getKarma(requester);
            if (requesterKarma < Config.tpaKarmaCost) {
                sendSystemMessage(acceptor, Component.literal("The teleport request was accepted, but ")
                    .append(formatPlayerName(requester.getScoreboardName()))
                    .append(Component.literal(" doesn't have enough karma (needs " + Config.tpaKarmaCost + ", has " + requesterKarma + ").").withStyle(ChatFormatting.RED))
                    .withStyle(ChatFormatting.RED));
                sendSystemMessage(requester, Component.literal("You don't have enough karma to complete the teleport! ")
                    .append(Component.literal("(need " + Config.tpaKarmaCost + ", have " + requesterKarma + ")").withStyle(ChatFormatting.YELLOW))
                    .withStyle(ChatFormatting.RED));
                // A failed karma check uses up the request but starts no cooldown, so the
                // requester may send again at once.
                activeRequests.remove(requester.getUUID());
                return null;
            }

            // Deduct the karma cost
            KarmaAPI.getInstance().removeKarma(requester, Config.tpaKarmaCost, "tpa-teleport");
        }

        // Remove the request
        activeRequests.remove(requester.getUUID());

        // Put requester on cooldown
        long cooldownOverride = TPALuckPermsIntegration.getCooldownOverride(requester);
        // Same rule as in createRequest: a non-negative LuckPerms value in seconds replaces the
        // two-minute default. Example: an override of 0 stores an end instant of now, which leaves
        // no wait.
        Duration currentCooldown = cooldownOverride >= 0 ? Duration.ofSeconds(cooldownOverride) : COOLDOWN_DURATION;
        // The cooldown starts at acceptance, not at sending; denied, cancelled or expired requests
        // never start one.
        cooldowns.put(requester.getUUID(), Instant.now().plus(currentCooldown));

        // --- Messaging ---
        if (request.isTpaHere()) {
            sendSystemMessage(acceptor, Component.literal("Accepted. Teleporting ")
                .append(formatPlayerName(acceptor.getScoreboardName()))
                .append(Component.literal(" to ").withStyle(ChatFormatting.YELLOW))
                .append(formatPlayerName(requester.getScoreboardName()))
                .append(Component.literal(".").withStyle(ChatFormatting.YELLOW))
                .withStyle(ChatFormatting.GREEN));

            Component requesterMessage = formatPlayerName(acceptor.getScoreboardName()).copy()
                .append(Component.literal(" accepted your request. They are being teleported to you.").withStyle(ChatFormatting.GREEN));
            // copy() gives back a mutable component, so the karma note can be appended to it.
            if (Config.tpaKarmaCost > 0) {
                requesterMessage = requesterMessage.copy().append(Component.literal(" (-" + Config.tpaKarmaCost + " karma)").withStyle(ChatFormatting.GRAY));
            }
            sendSystemMessage(requester, requesterMessage);
        } else {
            sendSystemMessage(acceptor, Component.literal("Accepted. Teleporting ")
                .append(formatPlayerName(requester.getScoreboardName()))
                .append(Component.literal(" to you.").withStyle(ChatFormatting.YELLOW))
                .withStyle(ChatFormatting.GREEN));

            Component requesterMessage = formatPlayerName(acceptor.getScoreboardName()).copy()
                .append(Component.literal(" accepted your teleport request.").withStyle(ChatFormatting.GREEN));
            if (Config.tpaKarmaCost > 0) {
                requesterMessage = requesterMessage.copy().append(Component.literal(" (-" + Config.tpaKarmaCost + " karma)").withStyle(ChatFormatting.GRAY));
            }
            sendSystemMessage(requester, requesterMessage);
        }
        return request;
    }

    /**
     * As with accept, only the named target can deny. Denying starts no cooldown and does not
     * check expiry, so a lapsed request that has not been swept yet can still be denied.
     */
    public void denyRequest(ServerPlayer denier, ServerPlayer requester) {
        TPARequest request = activeRequests.get(requester.getUUID());
        if (request == null || !request.getToPlayer().equals(denier.getUUID())) {
            sendSystemMessage(denier, Component.literal("No active teleport request from ")
                .append(formatPlayerName(requester.getScoreboardName()))
                .append(Component.literal(".").withStyle(ChatFormatting.RED))
                .withStyle(ChatFormatting.RED));
            return;
        }

        activeRequests.remove(requester.getUUID());
        sendSystemMessage(denier, Component.literal("Denied teleport request from ")
            .append(formatPlayerName(requester.getScoreboardName()))
            .append(Component.literal(".").withStyle(ChatFormatting.YELLOW))
            .withStyle(ChatFormatting.YELLOW));
        sendSystemMessage(requester, formatPlayerName(denier.getScoreboardName()).copy()
            .append(Component.literal(" denied your teleport request.").withStyle(ChatFormatting.RED)));
    }

    public void cancelRequest(ServerPlayer requester) {
        // remove both fetches and deletes, so a null result covers both a request that was never
        // sent and one that has already been swept away.
        TPARequest request = activeRequests.remove(requester.getUUID());
        if (request == null) {
            sendSystemMessage(requester, Component.literal("You don't have any active teleport requests to cancel.")
                .withStyle(ChatFormatting.RED));
            return;
        }
        // Notify the target if they're online
        if (server != null) {
            // getPlayer gives null for a player who is not online; in that case only the requester
            // is told.
            ServerPlayer targetPlayer = server.getPlayerList().getPlayer(request.getToPlayer());
            if (targetPlayer != null) {
                sendSystemMessage(targetPlayer, formatPlayerName(requester.getScoreboardName()).copy()
                    .append(Component.literal(" cancelled their teleport request to you.").withStyle(ChatFormatting.YELLOW)));
            }
        }
        sendSystemMessage(requester, Component.literal("Cancelled your teleport request.").withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Removes every expired request and tells whichever of the two players is still online, naming
     * an offline one as "another player". With no server set, expired entries are still removed,
     * but silently.
     */
    public void cleanupExpiredRequests() {
        activeRequests.entrySet().removeIf(entry -> {
            if (entry.getValue().isExpired()) {
                if (server != null) {
                    ServerPlayer fromPlayer = server.getPlayerList().getPlayer(entry.getValue().getFromPlayer());
                    ServerPlayer toPlayer = server.getPlayerList().getPlayer(entry.getValue().getToPlayer());

                    Component fromName = fromPlayer != null ? formatPlayerName(fromPlayer.getScoreboardName()) : Component.literal("another player").withStyle(ChatFormatting.GREEN);
                    Component toName = toPlayer != null ? formatPlayerName(toPlayer.getScoreboardName()) : Component.literal("another player").withStyle(ChatFormatting.GREEN);

                    if (fromPlayer != null) {
                        sendSystemMessage(fromPlayer, Component.literal("Your teleport request to ")
                            .append(toName.copy())
                            .append(Component.literal(" has timed out.").withStyle(ChatFormatting.RED)));
                    }
                    if (toPlayer != null) {
                        sendSystemMessage(toPlayer, Component.literal("The teleport request from ")
                            .append(fromName.copy())
                            .append(Component.literal(" has timed out.").withStyle(ChatFormatting.RED)));
                    }
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Only cooldowns are cleared; pending requests stay in place.
     */
    public void resetAllCooldowns() {
        cooldowns.clear();
    }

    /**
     * Clean up all TPA data for a disconnected player.
     */
    public void cleanupPlayerData(UUID playerUUID) {
        // Removes the player's outgoing request, their cooldown and every request aimed at them,
        // without messaging anyone. Because the cooldown is removed too, a player who reconnects
        // starts with none.
        if (playerUUID == null) return;

        // Remove any pending TPA request this player sent
        TPARequest request = activeRequests.remove(playerUUID);
        if (request != null) {
            LOGGER.debug("Removed active TPA request from disconnected player: {}", playerUUID);
        }

        // Clear cooldown
        cooldowns.remove(playerUUID);

        // Remove any TPA requests TO this player
        activeRequests.entrySet().removeIf(entry -> {
            // A requester whose target disconnected loses the request, which frees their
            // one-per-sender slot for a new request.
            if (entry.getValue().getToPlayer().equals(playerUUID)) {
                LOGGER.debug("Removed TPA request to disconnected player: {}", playerUUID);
                return true;
            }
            return false;
        });
    }
    /**
     * Decides from the stored end instant alone: a missing entry, or an end at or before now,
     * means no cooldown.
     */
    private boolean isOnCooldown(UUID player, Duration specificCooldown) {
        Instant cooldownEnd = cooldowns.get(player);
        if (cooldownEnd == null) {
            return false;
        }
        return Instant.now().isBefore(cooldownEnd);
    }

    private Duration getRemainingCooldown(UUID player, Duration specificCooldown) {
        Instant cooldownEnd = cooldowns.get(player);
        if (cooldownEnd == null) {
            return Duration.ZERO;
        }
        // Clamped to zero because the end instant can pass between the isOnCooldown check and this
        // call.
        Duration remaining = Duration.between(Instant.now(), cooldownEnd);
        return remaining.isNegative() ? Duration.ZERO : remaining;
    }

    private String formatDuration(Duration duration) {
        // getSeconds drops the fraction, so 4.7 seconds left shows as "4 seconds".
        long seconds = duration.getSeconds();
        if (seconds < 0) seconds = 0;

        // Example: 125 seconds becomes "2 minutes and 5 seconds", 60 becomes "1 minute" and 1
        // becomes "1 second"; the plural s appears only when the count is not one.
        if (seconds < 60) {
            return String.format("%d second%s", seconds, seconds == 1 ? "" : "s");
        } else {
            long minutes = seconds / 60;
            long remainingSeconds = seconds % 60;
            if (remainingSeconds == 0) {
                return String.format("%d minute%s", minutes, minutes == 1 ? "" : "s");
            }
            return String.format("%d minute%s and %d second%s",
                minutes, minutes == 1 ? "" : "s",
                remainingSeconds, remainingSeconds == 1 ? "" : "s");
        }
    }

    /**
     * Reads the stored flag without checking expiry, so an expired request still gives an answer
     * until the next sweep removes it; returns false when there is no request.
     */
    public boolean isTpaHereRequest(UUID requesterUUID) {
        TPARequest request = activeRequests.get(requesterUUID);
        return request != null && request.isTpaHere();
    }

    /**
     * Gets the ServerPlayer object for the player who most recently sent a non-expired TPA request to the target.
     * @param targetUUID The UUID of the player who received the TPA request.
     * @return The ServerPlayer of the requester, or null if no active/non-expired request is found.
     */
    public ServerPlayer getLatestRequester(UUID targetUUID) {
        // Starting from Instant.MIN makes any real expiration time win the first comparison. Since
        // all requests share one lifetime, the latest expiry belongs to the most recently sent
        // request; on a tie the first one iterated is kept, because isAfter is strict.
        Instant latestTime = Instant.MIN;
        UUID latestRequesterUUID = null;

        for (Map.Entry<UUID, TPARequest> entry : activeRequests.entrySet()) {
            TPARequest currentRequest = entry.getValue();
            // Check if the request is for the target player and if it's the latest non-expired one
            if (currentRequest.getToPlayer().equals(targetUUID) &&
                currentRequest.getExpirationTime().isAfter(latestTime) &&
                !currentRequest.isExpired()) { // Important: check expiration to only return active requests
                latestTime = currentRequest.getExpirationTime();
                latestRequesterUUID = entry.getKey(); // The requester's UUID
            }
        }

        if (latestRequesterUUID == null) {
            return null; // No active TPA request found for this target
        }
        // Retrieve the ServerPlayer object using the stored MinecraftServer instance
        if (server == null) {
            // This case should ideally not be hit if setServer() is called during startup
            LOGGER.error("TPAManager: MinecraftServer instance is null! Cannot find player for latest TPA request. Ensure setServer() is called during server startup.");
            return null;
        }
        // Null if the requester has gone offline since sending.
        return server.getPlayerList().getPlayer(latestRequesterUUID);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        TPAManager manager = getInstance();
        manager.tickCounter++;

        if (manager.tickCounter >= CLEANUP_INTERVAL_TICKS) {
            manager.tickCounter = 0;
            manager.cleanupExpiredRequests();
        }
    }

}
