/*
 * Registers the /seen and /seenlist commands and formats their chat replies from the stored seen
 * data. Each run of a command or a suggestion request fetches a fresh map from
 * SeenManager.getAllSeenData, so nothing is cached between calls. /seen matches names
 * case-insensitively by substring, checking online players first and then the stored entries.
 * /seenlist sorts every stored entry newest first and shows one page at a time. Both commands
 * print times with formatTimeDifference and the shared DATE_FORMAT.
 */
package world.landfall.landfallessentials.seen;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class SeenCommand {

    /**
     * Shared by /seen and /seenlist. The pattern gives an abbreviated month, day, year and a
     * 12-hour clock with AM/PM, using the JVM's default locale and time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy h:mm:ss a");
    /**
     * Page size for /seenlist; maxPage and the slice bounds in runSeenList are both derived from
     * it.
     */
    private static final int SEENLIST_ENTRIES_PER_PAGE = 10;
    /**
     * Every message calls copy() before appending, because append changes a component in place and
     * would otherwise keep growing this shared prefix.
     */
    public static final Component SEEN_PREFIX = Component.literal("[").withStyle(ChatFormatting.YELLOW)
            .append(Component.literal("Seen").withStyle(ChatFormatting.GREEN))
            .append(Component.literal("] ").withStyle(ChatFormatting.YELLOW));

    /**
     * Adds two root literals to the dispatcher. The greedy string takes the rest of the input as
     * the name. The page argument has a minimum of 1, so Brigadier rejects 0 or negative pages
     * before runSeenList runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> seenCommand =
            Commands.literal("seen")
                .executes(SeenCommand::runSeenUsage) // If no playerName, show usage
                .then(Commands.argument("playerName", StringArgumentType.greedyString())
                    .suggests(SeenCommand::suggestPlayerNames)
                    .executes(SeenCommand::runSeenPlayer));

        LiteralArgumentBuilder<CommandSourceStack> seenListCommand =
            Commands.literal("seenlist")
                .executes(ctx -> runSeenList(ctx, 1)) // Default to page 1
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                    .executes(ctx -> runSeenList(ctx, IntegerArgumentType.getInteger(ctx, "page"))));

        dispatcher.register(seenCommand);
        dispatcher.register(seenListCommand);
    }

    /**
     * Runs for a bare /seen. It sends two help lines and reports success.
     */
    private static int runSeenUsage(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(() -> SEEN_PREFIX.copy().append(Component.literal("Usage: /seen <playerName>").withStyle(ChatFormatting.YELLOW)), false);
        context.getSource().sendSuccess(() -> SEEN_PREFIX.copy().append(Component.literal("Shows when a player was last online.").withStyle(ChatFormatting.YELLOW)), false);
        return 1;
    }

    /**
     * Suggests any name that contains the typed text anywhere, not only names that start with it.
     * Online names are added first, then the stored names.
     */
    private static CompletableFuture<Suggestions> suggestPlayerNames(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        MinecraftServer server = context.getSource().getServer();
        // The remaining text is lowercased here and each name is lowercased in the filter, which
        // makes the match case-insensitive.
        String input = builder.getRemaining().toLowerCase(Locale.ROOT);

        // Suggest online players first
        server.getPlayerList().getPlayers().stream()
            .map(player -> player.getName().getString())
            .filter(name -> name.toLowerCase(Locale.ROOT).contains(input))
            .forEach(builder::suggest);

        // Suggest offline players from seen data
        Map<UUID, PlayerSeenEntry> seenData = SeenManager.getAllSeenData(server);
        seenData.values().stream()
            .map(PlayerSeenEntry::playerName)
            .distinct() // Avoid duplicate names within the seen data
            .filter(name -> name.toLowerCase(Locale.ROOT).contains(input))
            .forEach(builder::suggest);

        // Every suggestion was added synchronously above, so the future is already complete.
        return builder.buildFuture();
    }

    /**
     * Online players are checked first. If any online name contains the search text, the offline
     * data is consulted only for an exact name that no online player has.
     */
    private static int runSeenPlayer(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        // The search text is lowercased once, so the replies echo it in lowercase rather than as
        // typed.
        String searchName = StringArgumentType.getString(context, "playerName").toLowerCase(Locale.ROOT);

        List<ServerPlayer> onlineMatches = server.getPlayerList().getPlayers().stream()
            .filter(p -> p.getName().getString().toLowerCase(Locale.ROOT).contains(searchName))
            .collect(Collectors.toList());

        Map<UUID, PlayerSeenEntry> seenData = SeenManager.getAllSeenData(server);
        // Example: searching "ste" with "Steve" online and a stored entry named exactly "Ste"
        // makes exactOnline false and exactOffline true. The online branch is then skipped, and
        // the offline entry is reported instead.
        boolean exactOnline = onlineMatches.stream().anyMatch(p -> p.getName().getString().equalsIgnoreCase(searchName));
        boolean exactOffline = seenData.values().stream().anyMatch(entry -> entry.playerName().equalsIgnoreCase(searchName));
        // The online branch runs when something online matches and either an online name is exact
        // or no stored name is.
        if (!onlineMatches.isEmpty() && (exactOnline || !exactOffline)) {
            // "Currently online" is shown only when the exact match is the sole online match. If
            // other online names also contain the text, the whole list is printed instead.
            if (onlineMatches.size() == 1 && onlineMatches.get(0).getName().getString().equalsIgnoreCase(searchName)) {
                source.sendSuccess(() -> SEEN_PREFIX.copy()
                    .append(Component.literal(onlineMatches.get(0).getName().getString()).withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(" is currently online.").withStyle(ChatFormatting.YELLOW)), false);
                return 1;
            }
            source.sendSuccess(() -> SEEN_PREFIX.copy()
                .append(Component.literal("Online players matching '").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(searchName).withStyle(ChatFormatting.GREEN))
                .append(Component.literal("':").withStyle(ChatFormatting.YELLOW)), false);
            // Sends one chat line per online match, in the order of the server's player list.
            onlineMatches.forEach(p -> source.sendSuccess(() -> SEEN_PREFIX.copy()
                .append(Component.literal("- ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(p.getName().getString()).withStyle(ChatFormatting.GREEN)), false));
            // The hint appears only when no online name matched exactly.
            if (!exactOnline) {
                source.sendSuccess(() -> SEEN_PREFIX.copy()
                    .append(Component.literal("For offline status, try an exact name or check /seenlist.").withStyle(ChatFormatting.YELLOW)), false);
            }
            return 1;
        }

        // If no online matches, or only an offline player has the exact name, check offline data
        // Sorted newest first, so index 0 is the most recently seen match.
        List<PlayerSeenEntry> offlineMatches = seenData.values().stream()
            .filter(entry -> entry.playerName().toLowerCase(Locale.ROOT).contains(searchName))
            .sorted(Comparator.comparingLong(PlayerSeenEntry::lastSeenTimestamp).reversed())
            .collect(Collectors.toList());

        // Nothing online or stored matched, so the command fails and returns 0.
        if (offlineMatches.isEmpty()) {
            source.sendFailure(SEEN_PREFIX.copy()
                .append(Component.literal("Player '").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(searchName).withStyle(ChatFormatting.GREEN))
                .append(Component.literal("' not found. They may have never joined or data is not yet available.").withStyle(ChatFormatting.YELLOW)));
            return 0;
        }

        // An exact name is shown on its own even when it is not the newest match.
        PlayerSeenEntry exactMatch = offlineMatches.stream()
            .filter(entry -> entry.playerName().equalsIgnoreCase(searchName)).findFirst().orElse(null);
        // A single partial match is also shown in full detail, even though its name is not exact.
        if (offlineMatches.size() == 1 || exactMatch != null) {
            // Single offline match or exact match (case-insensitive)
            PlayerSeenEntry match = exactMatch != null ? exactMatch : offlineMatches.get(0);
            source.sendSuccess(() -> SEEN_PREFIX.copy()
                .append(Component.literal(match.playerName()).withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" was last seen ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(formatTimeDifference(match.lastSeenTimestamp())).withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" (").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(DATE_FORMAT.format(new Date(match.lastSeenTimestamp()))).withStyle(ChatFormatting.GREEN))
                .append(Component.literal(")").withStyle(ChatFormatting.YELLOW)), false);
        } else {
            // Multiple offline matches
            source.sendSuccess(() -> SEEN_PREFIX.copy()
                .append(Component.literal("Offline players matching '").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(searchName).withStyle(ChatFormatting.GREEN))
                .append(Component.literal("':").withStyle(ChatFormatting.YELLOW)), false);
            // At most the five most recently seen matches are listed.
            int showCount = Math.min(5, offlineMatches.size()); // Show up to 5 suggestions
            for (int i = 0; i < showCount; i++) {
                PlayerSeenEntry entry = offlineMatches.get(i);
                source.sendSuccess(() -> SEEN_PREFIX.copy()
                    .append(Component.literal("- ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(entry.playerName()).withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(" (last seen ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(formatTimeDifference(entry.lastSeenTimestamp())).withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(")").withStyle(ChatFormatting.YELLOW)), false);
            }
            // Example: 8 matches show 5 lines, then "...and 3 more".
            if (offlineMatches.size() > showCount) {
                source.sendSuccess(() -> SEEN_PREFIX.copy()
                    .append(Component.literal("...and ").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(String.valueOf(offlineMatches.size() - showCount)).withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(" more. Use a more specific name or check /seenlist.").withStyle(ChatFormatting.YELLOW)), false);
            }
        }
        return 1;
    }

    /**
     * Lists all stored entries by last-seen time. It returns 0 for an empty store or an
     * out-of-range page, and 1 otherwise.
     */
    private static int runSeenList(CommandContext<CommandSourceStack> context, int page) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        Map<UUID, PlayerSeenEntry> seenData = SeenManager.getAllSeenData(server);

        // Checked before paging, because an empty map would give maxPage 0 and every page would be
        // rejected as invalid.
        if (seenData.isEmpty()) {
            source.sendSuccess(() -> SEEN_PREFIX.copy()
                .append(Component.literal("No player data found.").withStyle(ChatFormatting.YELLOW)), false);
            return 0;
        }

        List<PlayerSeenEntry> sortedEntries = seenData.values().stream()
            .sorted(Comparator.comparingLong(PlayerSeenEntry::lastSeenTimestamp).reversed())
            .collect(Collectors.toList());

        int totalEntries = sortedEntries.size();
        // Ceiling division: 23 entries give (23 + 9) / 10 = 3 pages, and 20 entries give 29 / 10 =
        // 2.
        int maxPage = (totalEntries + SEENLIST_ENTRIES_PER_PAGE - 1) / SEENLIST_ENTRIES_PER_PAGE;

        // The command argument already enforces page >= 1, so in practice only a page past the end
        // fails here.
        if (page < 1 || page > maxPage) {
            source.sendFailure(SEEN_PREFIX.copy()
                .append(Component.literal("Invalid page number. Max page: ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(String.valueOf(maxPage)).withStyle(ChatFormatting.GREEN)));
            return 0;
        }

        source.sendSuccess(() -> SEEN_PREFIX.copy()
            .append(Component.literal("===== Player Logout Times (Page ").withStyle(ChatFormatting.YELLOW))
            .append(Component.literal(String.valueOf(page)).withStyle(ChatFormatting.GREEN))
            .append(Component.literal("/").withStyle(ChatFormatting.YELLOW))
            .append(Component.literal(String.valueOf(maxPage)).withStyle(ChatFormatting.GREEN))
            .append(Component.literal(") =====").withStyle(ChatFormatting.YELLOW)), false);

        // Example: page 3 of 23 entries gives startIndex 20 and endIndex min(30, 23) = 23, which
        // shows three lines.
        int startIndex = (page - 1) * SEENLIST_ENTRIES_PER_PAGE;
        int endIndex = Math.min(startIndex + SEENLIST_ENTRIES_PER_PAGE, totalEntries);

        for (int i = startIndex; i < endIndex; i++) {
            PlayerSeenEntry entry = sortedEntries.get(i);
            source.sendSuccess(() -> SEEN_PREFIX.copy()
                .append(Component.literal(entry.playerName()).withStyle(ChatFormatting.GREEN))
                .append(Component.literal(": ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(formatTimeDifference(entry.lastSeenTimestamp())).withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" (").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(DATE_FORMAT.format(new Date(entry.lastSeenTimestamp()))).withStyle(ChatFormatting.GREEN))
                .append(Component.literal(")").withStyle(ChatFormatting.YELLOW)), false);
        }

        // No next-page hint is sent on the last page.
        if (page < maxPage) {
            source.sendSuccess(() -> SEEN_PREFIX.copy()
                .append(Component.literal("Use ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("/seenlist " + (page + 1)).withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" to see the next page.").withStyle(ChatFormatting.YELLOW)), false);
        }
        return 1;
    }

    /**
     * Reports only the largest whole unit, using truncating division at each step. For example,
     * 5400 seconds is 90 minutes, which becomes "1 hour ago", and 47 hours becomes "1 day ago".
     * Days are the largest unit.
     */
    private static String formatTimeDifference(long timestamp) {
        long now = System.currentTimeMillis();
        long diffInSeconds = (now - timestamp) / 1000;

        // A negative difference means the stored timestamp is later than the current clock.
        if (diffInSeconds < 0) {
            return "in the future?!"; // Should ideally not happen
        }
        if (diffInSeconds < 60) {
            return diffInSeconds + " second" + (diffInSeconds != 1 ? "s" : "") + " ago";
        }
        long diffInMinutes = diffInSeconds / 60;
        if (diffInMinutes < 60) {
            return diffInMinutes + " minute" + (diffInMinutes != 1 ? "s" : "") + " ago";
        }
        long diffInHours = diffInMinutes / 60;
        if (diffInHours < 24) {
            return diffInHours + " hour" + (diffInHours != 1 ? "s" : "") + " ago";
        }
        long diffInDays = diffInHours / 24;
        return diffInDays + " day" + (diffInDays != 1 ? "s" : "") + " ago";
    }
}
