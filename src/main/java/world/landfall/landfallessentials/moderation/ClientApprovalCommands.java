/*
 * Registers two command trees, /clientapproval and /clients, that let operators at permission
 * level 2 inspect the mods and resourcepacks on players' clients, mark items approved or banned,
 * search recorded sightings and manage regex ban patterns. The live player list asks
 * ModerationManager for each online player's mod data with a timeout. It then loads both approval
 * tables on ClientApprovalSystem's database executor and moves back to the server thread to send
 * the chat lines. History and sighting searches take the same path: the database executor first,
 * then the server thread. Management pages render each item with clickable approve and ban buttons
 * whose commands carry the item ID in Base64, which the approve and ban handlers decode before
 * they change its status.
 */
package world.landfall.landfallessentials.moderation;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;

import world.landfall.landfallessentials.moderation.approval.BanPattern;
import world.landfall.landfallessentials.moderation.approval.ClientApprovalDAO;
import world.landfall.landfallessentials.moderation.approval.ClientApprovalSystem;
import world.landfall.landfallessentials.moderation.approval.ModApprovalEntry;
import world.landfall.landfallessentials.moderation.approval.ModApprovalStatus;

/**
 * Commands for the client approval system.
 */
public class ClientApprovalCommands {
    
    // One formatter per thread: searches format dates on the database executor too
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("MMM d, yyyy h:mm:ss a"));
    /**
     * Entries shown per management page; for example, 31 entries make ceil(31 / 15) = 3 pages, and
     * the last page holds a single entry.
     */
    private static final int ITEMS_PER_PAGE = 15;
    /**
     * Milliseconds given to ModerationManager.awaitModData for each online player in /clients; a
     * player whose future yields null data is listed as WAITING rather than evaluated.
     */
    private static final long PLAYER_RESPONSE_TIMEOUT_MS = 3000;
    
    /**
     * Encodes an item ID as Base64 for use in command arguments.
     */
    private static String encodeForCommand(String itemId) {
        // A null ID becomes an empty string, so a button command can still be built; otherwise the
        // UTF-8 bytes are encoded, so "jei" becomes "amVp".
        if (itemId == null) return "";
        return java.util.Base64.getEncoder().encodeToString(
            itemId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    
    /**
     * Decodes an item ID from command argument format.
     */
    private static String decodeFromCommand(String encodedId) {
        // Null or empty input returns an empty string without attempting to decode.
        if (encodedId == null || encodedId.isEmpty()) return "";
        try {
            // The decoder throws IllegalArgumentException on characters outside the basic Base64
            // alphabet, such as '_' in "my_mod", and the catch below then keeps the raw argument.
            String decoded = new String(java.util.Base64.getDecoder().decode(encodedId), 
                java.nio.charset.StandardCharsets.UTF_8);
            // A plain ID typed by hand may also read as Base64 ("jei"); only text that encodes back
            // to exactly the argument came from encodeForCommand.
            return encodeForCommand(decoded).equals(encodedId) ? decoded : encodedId;
        } catch (IllegalArgumentException e) {
            return encodedId; // Not valid Base64; use the raw value
        }
    }
    
    /**
     * Both trees use greedy string arguments for item IDs and queries, so those must come last and
     * may contain spaces. /clients full resolves an online player through EntityArgument, while
     * /clients history takes a plain word, so it also works for names that are not online.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so it gates every approve and ban
        // subcommand under it.
        dispatcher.register(Commands.literal("clientapproval")
            .requires(source -> source.hasPermission(2))
            
            // /clientapproval approve <mod|resourcepack> <modId>
            .then(Commands.literal("approve")
                .then(Commands.literal("mod")
                    .then(Commands.argument("modId", StringArgumentType.greedyString())
                        .executes(ctx -> approveItem(ctx, true))))
                .then(Commands.literal("resourcepack")
                    .then(Commands.argument("modId", StringArgumentType.greedyString())
                        .executes(ctx -> approveItem(ctx, false)))))
            
            // /clientapproval ban <mod|resourcepack> <modId>
            .then(Commands.literal("ban")
                .then(Commands.literal("mod")
                    .then(Commands.argument("modId", StringArgumentType.greedyString())
                        .executes(ctx -> banItem(ctx, true))))
                .then(Commands.literal("resourcepack")
                    .then(Commands.argument("modId", StringArgumentType.greedyString())
                        .executes(ctx -> banItem(ctx, false)))))
        );
    
        // The bare /clients form runs the live player list; every subcommand below inherits the
        // same permission-level-2 check.
        dispatcher.register(Commands.literal("clients")
            .requires(source -> source.hasPermission(2))

            // /clients - Shows all players with their mod status
            .executes(ClientApprovalCommands::showPlayersList)
            
            // /clients full <player> - Full client info for specific player
            .then(Commands.literal("full")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ModerationCommands::listPlayerClient)))

            // /clients manage [mods|resourcepacks] [page] - Management UI
            .then(Commands.literal("manage")
                .then(Commands.literal("mods")
                    .executes(ctx -> showManagementInterface(ctx, true, 1))
                    .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> showManagementInterface(ctx, true, 
                            IntegerArgumentType.getInteger(ctx, "page")))))
                .then(Commands.literal("resourcepacks")
                    .executes(ctx -> showManagementInterface(ctx, false, 1))
                    .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> showManagementInterface(ctx, false, 
                            IntegerArgumentType.getInteger(ctx, "page"))))))
            
            // /clients history <player> - Show ALL mods ever seen for a player
            .then(Commands.literal("history")
                .then(Commands.argument("player", StringArgumentType.word())
                    .executes(ClientApprovalCommands::showPlayerHistory)))

            // /clients seen <query> - Search sightings by item, show players who've had them
            .then(Commands.literal("seen")
                .then(Commands.argument("query", StringArgumentType.greedyString())
                    .executes(ClientApprovalCommands::showItemHistory)))

            // /clients patterns - Manage unwanted mod patterns
            .then(Commands.literal("patterns")
                .executes(ClientApprovalCommands::listPatterns)
                .then(Commands.literal("add")
                    .then(Commands.argument("regex", StringArgumentType.string())
                        .then(Commands.argument("description", StringArgumentType.greedyString())
                            .executes(ClientApprovalCommands::addPattern))))
                .then(Commands.literal("remove")
                    .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(ClientApprovalCommands::removePattern)))
                .then(Commands.literal("test")
                    .then(Commands.argument("regex", StringArgumentType.string())
                        .then(Commands.argument("text", StringArgumentType.greedyString())
                            .executes(ClientApprovalCommands::testPattern)))))
        );
    }
    
    /**
     * Shows the list of all players with their client status.
     * Players are sorted by status priority (highest first).
     * Each player entry is clickable to show detailed info.
     */
    private static int showPlayersList(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The snapshot keeps the player list fixed, so index i here lines up with index i in
        // dataFutures even if players join or leave while the requests are pending.
        List<ServerPlayer> players = List.copyOf(source.getServer().getPlayerList().getPlayers());
        
        // Returning 0 here sends no requests at all; on every other path the method returns 1
        // before any results exist.
        if (players.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7No players online."), false);
            return 0;
        }
        
        source.sendSuccess(() -> Component.literal("§6§l--- Client Mod Status ---"), false);
        // Only the header is sent now; each player's line arrives later from the future chain
        // below.
        source.sendSuccess(() -> Component.literal("§7Requesting data from all players..."), false);
        source.sendSuccess(() -> Component.literal(" "), false);
        
        // Request mod data from all players (with timeout)
        List<CompletableFuture<ModerationManager.PlayerModData>> dataFutures = 
            players.stream()
                .map(player -> ModerationManager.awaitModData(player, PLAYER_RESPONSE_TIMEOUT_MS))
                .toList();
        
        // Collect all results and evaluate status (off-thread for DAO calls)
        CompletableFuture.allOf(dataFutures.toArray(new CompletableFuture[0]))
            .thenApplyAsync(v -> {
                // Load all approval data in one batch (off-thread)
                Map<String, ModApprovalEntry> modApprovals;
                // Both approval maps are loaded once per command and shared by the evaluation of
                // every player, instead of being queried per player.
                Map<String, ModApprovalEntry> packApprovals;
                try {
                    modApprovals = ClientApprovalDAO.loadAllModApprovals();
                    packApprovals = ClientApprovalDAO.loadAllResourcepackApprovals();
                } catch (SQLException e) {
                    // Wrapping the SQLException in an unchecked exception lets it travel down the
                    // future chain to the exceptionally handler, which unwraps it to show the
                    // message.
                    throw new RuntimeException("Database error: " + e.getMessage(), e);
                }
                
                // Process each player's data
                List<PlayerStatusInfo> statusInfos = new ArrayList<>();
                
                // The loop walks by index, not over the futures, because the player and its future
                // are paired only by position in the two lists.
                for (int i = 0; i < players.size(); i++) {
                    ServerPlayer player = players.get(i);
                    // Players who disconnected while the requests were pending are dropped from
                    // the output.
                    if (!player.hasDisconnected()) {
                        // allOf has completed at this point, so getNow does not block and returns
                        // the future's value; a null value marks the player as still waiting. Even
                        // then, evaluatePlayerStatus is called with that null.
                        ModerationManager.PlayerModData data = dataFutures.get(i).getNow(null);
                        ClientApprovalSystem.PlayerApprovalStatus status = 
                            ClientApprovalSystem.evaluatePlayerStatus(data, modApprovals, packApprovals);
                        // The third argument records whether data was missing; formatPlayerStatus
                        // uses it to choose the WAITING label over the evaluated status.
                        statusInfos.add(new PlayerStatusInfo(player, status, data == null));
                    }
                }
                
                // Sort by status priority (highest first)
                statusInfos.sort(Comparator
                    .<PlayerStatusInfo>comparingInt(info -> info.status.getOverallStatus().getPriority())
                    .reversed());
                
                // The sort is stable, so players with equal priority keep the order of the online
                // list.
                return statusInfos;
            }, ClientApprovalSystem.getDatabaseExecutor())
            .thenAcceptAsync(statusInfos -> {
                // Display the results (on main thread)
                for (PlayerStatusInfo info : statusInfos) {
                    // This stage runs on the server executor, so building components and sending
                    // chat happen on the main thread.
                    Component playerComponent = formatPlayerStatus(info);
                    source.sendSuccess(() -> playerComponent, false);
                }
                
                source.sendSuccess(() -> Component.literal(" "), false);
                source.sendSuccess(() -> Component.literal("§7Use §e/clients manage [mods|resourcepacks]§7 to review and approve/ban items"), false);
            }, source.getServer())
            .exceptionally(throwable -> {
                // Failures from any stage arrive here, usually wrapped in a CompletionException,
                // so the cause is unwrapped to reach the "Database error: ..." message. Sending
                // goes through server.execute because this handler may run on the database thread.
                Throwable cause = throwable.getCause() != null ? throwable.getCause() : throwable;
                source.getServer().execute(() -> 
                    source.sendFailure(Component.literal("§cError processing client data: " + cause.getMessage())));
                return null;
            });
        
        // Return value 1 only means the command was accepted; success or failure is reported later
        // through chat.
        return 1;
    }
    
    /**
     * Formats a player's status for display in the player list.
     * Shows color-coded status and hover info with flagged items.
     */
    private static Component formatPlayerStatus(PlayerStatusInfo info) {
        String colorCode;
        String statusText;
        
        // Missing data takes precedence, so a waiting player is gray whatever status was
        // evaluated.
        if (info.waitingForData) {
            colorCode = "§7";
            statusText = "§7[WAITING]";
        } else {
            // Only BANNED and UNCLASSIFIED get their own labels; every other status, APPROVED
            // included, is shown as OK in green.
            switch (info.status.getOverallStatus()) {
                case BANNED -> {
                    colorCode = "§c";
                    statusText = "§c[BANNED]";
                }
                case UNCLASSIFIED -> {
                    colorCode = "§e";
                    statusText = "§e[UNCLASSIFIED]";
                }
                default -> {
                    colorCode = "§a";
                    statusText = "§a[OK]";
                }
            }
        }
        
        // Build hover text
        StringBuilder hoverText = new StringBuilder();
        // Hover text is assembled as a single string with newlines and shown in one SHOW_TEXT
        // tooltip.
        hoverText.append("§7Player: §f").append(info.player.getName().getString()).append("\n");
        hoverText.append("§7Status: ").append(statusText).append("\n");
        
        if (!info.status.getFlaggedMods().isEmpty()) {
            hoverText.append("\n§cFlagged Mods:\n");
            for (ClientApprovalSystem.FlaggedItem item : info.status.getFlaggedMods()) {
                // Each flagged item is red when banned and yellow for any other status.
                String flagColor = item.getStatus() == ModApprovalStatus.BANNED ? "§c" : "§e";
                hoverText.append(flagColor).append("- ").append(item.getDisplayName())
                    .append(" (").append(item.getId()).append(")\n");
            }
        }
        
        // Resourcepacks get their own section, built the same way as the mods section.
        if (!info.status.getFlaggedResourcepacks().isEmpty()) {
            hoverText.append("\n§cFlagged Resourcepacks:\n");
            for (ClientApprovalSystem.FlaggedItem item : info.status.getFlaggedResourcepacks()) {
                String flagColor = item.getStatus() == ModApprovalStatus.BANNED ? "§c" : "§e";
                hoverText.append(flagColor).append("- ").append(item.getDisplayName())
                    .append(" (").append(item.getId()).append(")\n");
            }
        }
        
        // The all-approved line appears only when data was received and nothing was flagged, so a
        // waiting player never claims approval.
        if (!info.waitingForData && !info.status.hasFlags()) {
            hoverText.append("\n§aAll mods and resourcepacks are approved!");
        }
        
        hoverText.append("\n§7Click to view detailed client info");
        
        // Clicking runs /clients full with the player's name, which goes through
        // EntityArgument.player and so only resolves while that player is online.
        return Component.literal(statusText + " " + colorCode + info.player.getName().getString())
            .withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, 
                    "/clients full " + info.player.getName().getString()))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                    Component.literal(hoverText.toString())))
            );
    }
    
    /**
     * Shows all items that have ever been seen on players matching the given name.
     * Results are sorted by status (banned items first).
     */
    private static int showPlayerHistory(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // A word argument holds a single token; the name is passed unchanged to the DAO query.
        String playerName = StringArgumentType.getString(context, "player");
        
        // All DAO calls run on ClientApprovalSystem's database executor; only the sending stage
        // below returns to the server thread.
        CompletableFuture.supplyAsync(() -> {
            try {
                // Get all player sightings matching the name
                List<ClientApprovalDAO.PlayerSighting> sightings = 
                    ClientApprovalDAO.loadSightingsByPlayerName(playerName);
                
                // Load approval status for all items
                Map<String, ModApprovalEntry> modApprovals = ClientApprovalDAO.loadAllModApprovals();
                Map<String, ModApprovalEntry> packApprovals = ClientApprovalDAO.loadAllResourcepackApprovals();
                
                // byPlayer = true makes each line lead with the item, since every line belongs to
                // the named player.
                return buildSightingLines(sightings, modApprovals, packApprovals, true);
            } catch (SQLException e) {
                throw new RuntimeException("Database error: " + e.getMessage(), e);
            }
        }, ClientApprovalSystem.getDatabaseExecutor()).thenAcceptAsync(lines -> {
            // The header is sent even when nothing was found, followed by the empty message.
            source.sendSuccess(() -> Component.literal("§6§l--- Client History: " + playerName + " ---"), false);
            
            if (lines.isEmpty()) {
                source.sendSuccess(() -> Component.literal("§7No client history recorded for '" + playerName + "'."), false);
                return;
            }
            
            // buildSightingLines makes one line per sighting, so this count equals the number of
            // sightings returned.
            source.sendSuccess(() -> Component.literal("§7" + lines.size() + " item(s) seen (banned items listed first)"), false);
            source.sendSuccess(() -> Component.literal(" "), false);
            
            for (Component line : lines) {
                source.sendSuccess(() -> line, false);
            }
        }, source.getServer()).exceptionally(throwable -> {
            // Same unwrapping and server-thread hop as in showPlayersList.
            Throwable cause = throwable.getCause() != null ? throwable.getCause() : throwable;
            source.getServer().execute(() -> 
                source.sendFailure(Component.literal("§cError loading client history: " + cause.getMessage())));
            return null;
        });
        
        return 1;
    }

    /**
     * Shows every player who has a sighting matching the given query.
     * Results are sorted by status (banned items first).
     */
    private static int showItemHistory(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The greedy query may contain spaces and is handed to the DAO search as typed.
        String query = StringArgumentType.getString(context, "query");

        CompletableFuture.supplyAsync(() -> {
            try {
                List<ClientApprovalDAO.PlayerSighting> sightings =
                    ClientApprovalDAO.searchSightingsByItem(query);

                Map<String, ModApprovalEntry> modApprovals = ClientApprovalDAO.loadAllModApprovals();
                Map<String, ModApprovalEntry> packApprovals = ClientApprovalDAO.loadAllResourcepackApprovals();

                // byPlayer = false makes each line lead with the player's name, because one item
                // can match many players.
                return buildSightingLines(sightings, modApprovals, packApprovals, false);
            } catch (SQLException e) {
                throw new RuntimeException("Database error: " + e.getMessage(), e);
            }
        }, ClientApprovalSystem.getDatabaseExecutor()).thenAcceptAsync(lines -> {
            source.sendSuccess(() -> Component.literal("§6§l--- Sightings matching '" + query + "' ---"), false);

            if (lines.isEmpty()) {
                // The query is echoed back in the header and in this empty-result message.
                source.sendSuccess(() -> Component.literal("§7No players have been seen with anything matching '" + query + "'."), false);
                return;
            }

            source.sendSuccess(() -> Component.literal("§7" + lines.size() + " sighting(s) (banned items listed first)"), false);
            source.sendSuccess(() -> Component.literal(" "), false);

            for (Component line : lines) {
                source.sendSuccess(() -> line, false);
            }
        }, source.getServer()).exceptionally(throwable -> {
            // Errors are unwrapped and sent from the server thread, as in showPlayerHistory.
            Throwable cause = throwable.getCause() != null ? throwable.getCause() : throwable;
            source.getServer().execute(() ->
                source.sendFailure(Component.literal("§cError searching sightings: " + cause.getMessage())));
            return null;
        });

        return 1;
    }

    /**
     * Renders sightings as colored list lines, sorted by status priority (banned first) then
     * most recently seen. byPlayer toggles whether each line leads with the holder or the item.
     */
    private static List<Component> buildSightingLines(List<ClientApprovalDAO.PlayerSighting> sightings,
                                                      Map<String, ModApprovalEntry> modApprovals,
                                                      Map<String, ModApprovalEntry> packApprovals,
                                                      boolean byPlayer) {
        // The local record keeps the sort keys beside each rendered component, so sorting never
        // has to read the component text.
        record Line(ModApprovalStatus status, long lastSeen, Component component) {}
        List<Line> lines = new ArrayList<>();

        for (ClientApprovalDAO.PlayerSighting sighting : sightings) {
            // Status is computed through ClientApprovalSystem.evaluateStatus with the approval map
            // for the sighting's kind, rather than read straight from the map.
            ModApprovalStatus status = ClientApprovalSystem.evaluateStatus(
                sighting.itemId(),
                sighting.displayName(),
                sighting.isMod() ? modApprovals : packApprovals,
                sighting.isMod()
            );

            // APPROVED and any other status not listed fall to OK.
            String statusText = switch (status) {
                case BANNED -> "§c[BANNED]";
                case UNCLASSIFIED -> "§e[UNCLASSIFIED]";
                default -> "§a[OK]";
            };
            String typeTag = sighting.isMod() ? "§8[mod]" : "§8[pack]";
            // lastSeen and firstSeen are epoch milliseconds, turned into Date for formatting; this
            // method runs on the database executor, hence the thread-local formatter.
            String lastSeen = DATE_FORMAT.get().format(new Date(sighting.lastSeen()));
            String text = byPlayer
                ? statusText + " §f" + sighting.displayName() + " §7(" + sighting.itemId() + ") " + typeTag
                : statusText + " §f" + sighting.playerName() + " §7- " + sighting.displayName() + " §7(" + sighting.itemId() + ") " + typeTag;

            String hover = "§7Player: §f" + sighting.playerName()
                + "\n§7Item: §f" + sighting.displayName() + " §7(" + sighting.itemId() + ")"
                + "\n§7Type: §f" + sighting.itemType()
                + "\n§7First seen: §f" + DATE_FORMAT.get().format(new Date(sighting.firstSeen()))
                + "\n§7Last seen: §f" + lastSeen;

            // The visible line repeats the last-seen time; first seen and the item type appear
            // only in the hover.
            Component component = Component.literal(text + " §7- last seen " + lastSeen)
                .withStyle(style -> style.withHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT, Component.literal(hover))));

            // Status and raw lastSeen are stored as numbers so the comparator does not compare
            // formatted dates.
            lines.add(new Line(status, sighting.lastSeen(), component));
        }

        // Status priority desc (banned first), then most recently seen first
        lines.sort(Comparator.comparingInt((Line l) -> l.status().getPriority()).reversed()
            .thenComparing(Comparator.comparingLong(Line::lastSeen).reversed()));
        // Within one status, a sighting with lastSeen 2000 comes before one with 1000; a status of
        // higher priority is listed first whatever its time.
        return lines.stream().map(Line::component).collect(Collectors.toList());
    }
    
    /**
     * Shows the management interface for mods or resourcepacks.
     */
    private static int showManagementInterface(CommandContext<CommandSourceStack> context, 
                                              boolean isMods, int page) {
        // Unlike the other listings, this reads ClientApprovalSystem directly on the calling
        // thread, with no database future.
        CommandSourceStack source = context.getSource();
        String type = isMods ? "Mods" : "Resourcepacks";
        
        // Get the appropriate map
        Map<String, ModApprovalEntry> entries = isMods ? 
            ClientApprovalSystem.getModApprovals() : 
            ClientApprovalSystem.getResourcepackApprovals();
        
        // Returning early on an empty map matters: with zero entries totalPages would be 0, the
        // clamp would give page 0 and subList would get a start index of -15.
        if (entries.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7No " + type.toLowerCase() + " have been discovered yet."), false);
            return 0;
        }
        
        // Sort entries by status priority (highest first) and then by ID
        List<ModApprovalEntry> sortedEntries = entries.values().stream()
            .sorted(Comparator
                .comparing((ModApprovalEntry e) -> -e.getStatus().getPriority())
                .thenComparing(ModApprovalEntry::getModId))
            .collect(Collectors.toList());
        
        // The division is done in double so ceil can round up; 30 entries give exactly 2 pages and
        // 31 give 3.
        int totalPages = (int) Math.ceil(sortedEntries.size() / (double) ITEMS_PER_PAGE);
        // The argument is already at least 1, so the clamp mainly caps it; asking for page 9 of 3
        // shows page 3.
        int currentPage = Math.min(Math.max(1, page), totalPages);
        
        // For page 3 of 31 entries, startIdx is 30 and endIdx is min(45, 31) = 31, so one entry is
        // shown.
        int startIdx = (currentPage - 1) * ITEMS_PER_PAGE;
        int endIdx = Math.min(startIdx + ITEMS_PER_PAGE, sortedEntries.size());
        
        // Header
        source.sendSuccess(() -> Component.literal("§6§l--- " + type + " Management (Page " + 
            currentPage + "/" + totalPages + ") ---"), false);
        // The total counts every entry of this kind, not just the current page.
        source.sendSuccess(() -> Component.literal("§7Total " + type.toLowerCase() + ": " + entries.size()), false);
        source.sendSuccess(() -> Component.literal(" "), false);
        
        // Display entries
        for (ModApprovalEntry entry : sortedEntries.subList(startIdx, endIdx)) {
            Component entryComponent = formatManagementEntry(entry, isMods);
            source.sendSuccess(() -> entryComponent, false);
        }
        
        source.sendSuccess(() -> Component.literal(" "), false);
        
        // Navigation
        if (totalPages > 1) {
            // The navigation row is built only when there is more than one page; on page 1,
            // Previous is left out, and on the last page Next is left out.
            Component nav = Component.literal("");
            
            if (currentPage > 1) {
                Component prevButton = Component.literal("§a[< Previous]")
                    .withStyle(style -> style.withClickEvent(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, 
                            "/clients manage " + (isMods ? "mods" : "resourcepacks") + " " + (currentPage - 1))));
                // nav is declared as Component, so copy() gives a MutableComponent that append can
                // be called on; the result replaces nav.
                nav = nav.copy().append(prevButton).append(Component.literal(" "));
            }
            
            if (currentPage < totalPages) {
                Component nextButton = Component.literal("§a[Next >]")
                    .withStyle(style -> style.withClickEvent(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, 
                            "/clients manage " + (isMods ? "mods" : "resourcepacks") + " " + (currentPage + 1))));
                nav = nav.copy().append(nextButton);
            }
            
            // The lambda needs an effectively final variable, and nav is reassigned above.
            Component finalNav = nav;
            source.sendSuccess(() -> finalNav, false);
        }
        
        return 1;
    }
    
    /**
     * Formats a single management entry with interactive buttons.
     * Uses Base64 encoding for item IDs in the button commands.
     */
    private static Component formatManagementEntry(ModApprovalEntry entry, boolean isMods) {
        // Unlike the player list, APPROVED gets its own green label here; UNCLASSIFIED and any
        // other status fall to yellow.
        String statusColor;
        String statusText;
        
        switch (entry.getStatus()) {
            case BANNED -> {
                statusColor = "§c";
                statusText = "[BANNED]";
            }
            case APPROVED -> {
                statusColor = "§a";
                statusText = "[APPROVED]";
            }
            default -> {
                statusColor = "§e";
                statusText = "[UNCLASSIFIED]";
            }
        }
        
        // Encode the item ID for use in commands
        String encodedId = encodeForCommand(entry.getModId());
        // The encoded ID goes last, where the greedy modId argument takes all of it; approveItem
        // and banItem decode it back with decodeFromCommand.
        String approveCmd = "/clientapproval approve " + (isMods ? "mod" : "resourcepack") + " " + encodedId;
        String banCmd = "/clientapproval ban " + (isMods ? "mod" : "resourcepack") + " " + encodedId;
        
        // Format: [STATUS] Display Name (mod_id) [✓][✗]
        // Last seen is shown in the hover tooltip
        String lastSeen = DATE_FORMAT.get().format(new Date(entry.getLastSeen()));
        // The hover shows the status enum's toString next to the formatted last-seen time.
        Component statusComponent = Component.literal(statusColor + statusText + " §f" + entry.getDisplayName() + " §7(" + entry.getModId() + ") ")
            .withStyle(style -> style.withHoverEvent(new HoverEvent(
                HoverEvent.Action.SHOW_TEXT, 
                Component.literal("§7ID: §f" + entry.getModId() + 
                    "\n§7Display Name: §f" + entry.getDisplayName() +
                    "\n§7Status: " + statusColor + entry.getStatus() +
                    "\n§7Last Seen: §f" + lastSeen))));
        
        // Approve button
        Component approveButton = Component.literal("§a[✓]")
            .withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, approveCmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                    Component.literal("§aClick to approve"))));
        
        // Ban button
        Component banButton = Component.literal(" §c[✗]")
            .withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, banCmd))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                    Component.literal("§cClick to ban"))));
        
    // copy() gives an appendable component, so the line reads status text, then the approve
    // button, then the ban button.
    return statusComponent.copy().append(approveButton).append(banButton);
    }
    
    /**
     * Lists all ban patterns.
     */
    private static int listPatterns(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The pattern list is read from ClientApprovalSystem on the calling thread.
        List<BanPattern> patterns = ClientApprovalSystem.getBanPatterns();
        
        source.sendSuccess(() -> Component.literal("§6§l--- Ban Patterns ---"), false);
        source.sendSuccess(() -> Component.literal("§7Total patterns: " + patterns.size()), false);
        source.sendSuccess(() -> Component.literal(" "), false);
        
        if (patterns.isEmpty()) {
            source.sendSuccess(() -> Component.literal("§7No ban patterns configured."), false);
            source.sendSuccess(() -> Component.literal("§7Use §e/clients patterns add <regex> <description>§7 to add one."), false);
        } else {
            // Each pattern line runs its remove command on click, with no confirmation step.
            for (BanPattern pattern : patterns) {
                Component patternComponent = Component.literal(
                    "§e#" + pattern.getId() + " §7- §f" + pattern.getPatternString())
                    .withStyle(style -> style
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            Component.literal("§7Pattern: §f" + pattern.getPatternString() +
                                "\n§7Description: §f" + pattern.getDescription() +
                                "\n\n§cClick to remove")))
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/clients patterns remove " + pattern.getId())));
                
                // Each row is indented by two spaces, then the clickable ID and regex, then the
                // description in gray.
                source.sendSuccess(() -> Component.literal("  ").append(patternComponent)
                    .append(Component.literal(" §7- " + pattern.getDescription())), false);
            }
        }
        
        source.sendSuccess(() -> Component.literal(" "), false);
        source.sendSuccess(() -> Component.literal("§7Use §e/clients patterns add <regex> <description>§7 to add a pattern"), false);
        source.sendSuccess(() -> Component.literal("§7Use §e/clients patterns test <regex> <text>§7 to test a pattern"), false);
        
        return 1;
    }
    
    /**
     * Adds a new ban pattern.
     */
    private static int addPattern(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // StringArgumentType.string() takes a single word or a quoted string, so a regex
        // containing spaces must be quoted; the greedy description takes the rest of the input.
        String regex = StringArgumentType.getString(context, "regex");
        String description = StringArgumentType.getString(context, "description");
        
        // The regex is checked before anything is written, so an invalid pattern never reaches
        // storage.
        if (!BanPattern.isValidPattern(regex)) {
            source.sendFailure(Component.literal("§cInvalid regex pattern: " + regex));
            return 0;
        }
        
        try {
            // The ID returned by addBanPattern is the one shown in the list and used by remove.
            int id = ClientApprovalSystem.addBanPattern(regex, description);
            source.sendSuccess(() -> Component.literal("§aAdded ban pattern #" + id + ": " + description), false);
            source.sendSuccess(() -> Component.literal("§7Pattern: " + regex), false);
            return 1;
        } catch (SQLException e) {
            source.sendFailure(Component.literal("§cFailed to save ban pattern: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Removes a ban pattern.
     */
    private static int removePattern(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The argument type already rejects IDs below 1.
        int id = IntegerArgumentType.getInteger(context, "id");
        
        try {
            ClientApprovalSystem.removeBanPattern(id);
            // Success is reported whenever removeBanPattern throws no SQLException.
            source.sendSuccess(() -> Component.literal("§aRemoved ban pattern #" + id), false);
            return 1;
        } catch (SQLException e) {
            source.sendFailure(Component.literal("§cFailed to remove ban pattern: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Tests a pattern against text.
     */
    private static int testPattern(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String regex = StringArgumentType.getString(context, "regex");
        String text = StringArgumentType.getString(context, "text");
        
        if (!BanPattern.isValidPattern(regex)) {
            source.sendFailure(Component.literal("§cInvalid regex pattern: " + regex));
            return 0;
        }
        
        try {
            // The pattern built here has ID 0 and the "Test" description; it is used only for this
            // match and is never stored.
            BanPattern testPattern = new BanPattern(0, regex, "Test", System.currentTimeMillis());
            boolean matches = testPattern.matches(text);
            
            source.sendSuccess(() -> Component.literal("§7Pattern: §f" + regex), false);
            source.sendSuccess(() -> Component.literal("§7Test text: §f" + text), false);
            source.sendSuccess(() -> Component.literal(matches ? "§aMatch found!" : "§cNo match"), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("§cError testing pattern: " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Approves a mod or resourcepack.
     */
    private static int approveItem(CommandContext<CommandSourceStack> context, boolean isMod) {
        CommandSourceStack source = context.getSource();
        String encodedId = StringArgumentType.getString(context, "modId");
        // Decoding accepts both the Base64 IDs from management buttons and plain IDs typed by
        // hand.
        String itemId = decodeFromCommand(encodedId);
        String type = isMod ? "mod" : "resourcepack";
        
        try {
            // The isMod flag comes from the mod or resourcepack literal chosen during registration
            // and selects which approval table changes.
            if (isMod) {
                ClientApprovalSystem.setModApprovalStatus(itemId, ModApprovalStatus.APPROVED);
            } else {
                ClientApprovalSystem.setResourcepackApprovalStatus(itemId, ModApprovalStatus.APPROVED);
            }
            
            source.sendSuccess(() -> Component.literal("§aApproved " + type + ": §f" + itemId), false);
            
            // Offer a link to refresh the list
            String refreshCmd = "/clients manage " + (isMod ? "mods" : "resourcepacks");
            source.sendSuccess(() -> Component.literal("§7Click to refresh: ")
                .append(Component.literal("§e[Refresh]")
                    .withStyle(style -> style.withClickEvent(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, refreshCmd)))), false);
            
            return 1;
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is reported as the item not being known; the type's first
            // letter is capitalised, so "mod" prints "Mod not found: <id>".
            source.sendFailure(Component.literal("§c" + type.substring(0, 1).toUpperCase() + type.substring(1) + " not found: " + itemId));
            return 0;
        } catch (SQLException e) {
            source.sendFailure(Component.literal("§cFailed to update " + type + ": " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Bans a mod or resourcepack.
     */
    private static int banItem(CommandContext<CommandSourceStack> context, boolean isMod) {
        CommandSourceStack source = context.getSource();
        String encodedId = StringArgumentType.getString(context, "modId");
        // The decoding rules are the same as in approveItem, so the ban button and typed IDs both
        // work.
        String itemId = decodeFromCommand(encodedId);
        String type = isMod ? "mod" : "resourcepack";
        
        try {
            // The status written here is BANNED instead of APPROVED; otherwise the flow matches
            // approveItem step for step.
            if (isMod) {
                ClientApprovalSystem.setModApprovalStatus(itemId, ModApprovalStatus.BANNED);
            } else {
                ClientApprovalSystem.setResourcepackApprovalStatus(itemId, ModApprovalStatus.BANNED);
            }
            
            source.sendSuccess(() -> Component.literal("§cBanned " + type + ": §f" + itemId), false);
            
            // Offer a link to refresh the list
            String refreshCmd = "/clients manage " + (isMod ? "mods" : "resourcepacks");
            source.sendSuccess(() -> Component.literal("§7Click to refresh: ")
                .append(Component.literal("§e[Refresh]")
                    .withStyle(style -> style.withClickEvent(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, refreshCmd)))), false);
            
            return 1;
        } catch (IllegalArgumentException e) {
            // Same not-found message, with the capitalised type, as in approveItem.
            source.sendFailure(Component.literal("§c" + type.substring(0, 1).toUpperCase() + type.substring(1) + " not found: " + itemId));
            return 0;
        } catch (SQLException e) {
            source.sendFailure(Component.literal("§cFailed to update " + type + ": " + e.getMessage()));
            return 0;
        }
    }
    
    /**
     * Helper class to store player status information for display.
     */
    private static class PlayerStatusInfo {
        final ServerPlayer player;
        final ClientApprovalSystem.PlayerApprovalStatus status;
        /**
         * True when the player's mod data came back null; formatPlayerStatus then shows WAITING
         * and skips the all-approved line.
         */
        final boolean waitingForData;
        
        PlayerStatusInfo(ServerPlayer player, 
                        ClientApprovalSystem.PlayerApprovalStatus status,
                        boolean waitingForData) {
            this.player = player;
            this.status = status;
            this.waitingForData = waitingForData;
        }
    }
}
