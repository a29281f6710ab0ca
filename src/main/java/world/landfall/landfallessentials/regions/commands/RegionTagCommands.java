/*
 * Builds a Brigadier command tree under the "region" literal, gated by a permission level, that
 * lets operators add, remove, clear and list tags on a named region. It also lets them look up
 * which regions carry a tag, or which regions and tags apply to a player. Each executor reads its
 * string arguments from the context and checks that the region or player exists. It then hands the
 * change or lookup to the static RegionManager and reports the outcome through
 * RegionCommandHelper, using CommandMessageBuilder messages or raw §-coded text. Suggestion
 * providers feed tab completion from the same RegionManager data. Each executor's int is its
 * Brigadier result: 1 or 0 for edits, a count for list and tag queries.
 */
package world.landfall.landfallessentials.regions.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import world.landfall.landfallessentials.regions.Region;
import world.landfall.landfallessentials.regions.RegionManager;
import world.landfall.landfallessentials.regions.util.CommandMessageBuilder;
import world.landfall.landfallessentials.regions.util.RegionCommandHelper;

/**
 * Registers tag management and query commands under /region:
 * <ul>
 *   <li>/region edit &lt;name&gt; tag add|remove|clear|list</li>
 *   <li>/region query tag &lt;tag&gt; | query player [player]</li>
 * </ul>
 */
public class RegionTagCommands {

    /**
     * Permission level required by the root node; sources that fail hasPermission with this value
     * can neither see nor run any of these subcommands.
     */
    private static final int ADMIN_PERMISSION = 2;

    /**
     * Register tag-related subcommands on a /region builder.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register(
            CommandDispatcher<CommandSourceStack> dispatcher) {

        // The requires check sits on the root literal, so it gates the edit and query branches
        // alike. Every argument uses StringArgumentType.string(), so names and tags containing
        // spaces must be quoted.
        return Commands.literal("region")
                .requires(source -> source.hasPermission(ADMIN_PERMISSION))

                // /region edit <name> tag add|remove|clear|list
                .then(Commands.literal("edit")
                        .then(Commands.argument("name", StringArgumentType.string())
                                .suggests(RegionTagCommands::suggestRegionNames)
                                .then(Commands.literal("tag")
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("tag", StringArgumentType.string())
                                                        .executes(RegionTagCommands::executeAddTag)))
                                        .then(Commands.literal("remove")
                                                .then(Commands.argument("tag", StringArgumentType.string())
                                                        .suggests(RegionTagCommands::suggestRegionTags)
                                                        .executes(RegionTagCommands::executeRemoveTag)))
                                        .then(Commands.literal("clear")
                                                .executes(RegionTagCommands::executeClearTags))
                                        .then(Commands.literal("list")
                                                .executes(RegionTagCommands::executeListTags))
                                )
                        )
                )

                // /region query tag <tag> | query player [player]
                .then(Commands.literal("query")
                        .then(Commands.literal("tag")
                                .then(Commands.argument("tag", StringArgumentType.string())
                                        .suggests(RegionTagCommands::suggestAllTags)
                                        .executes(RegionTagCommands::executeQueryTag)))
                        .then(Commands.literal("player")
                                .executes(RegionTagCommands::executeQueryPlayerSelf)
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .executes(RegionTagCommands::executeQueryPlayer))
                        )
                );
    }

    private static CompletableFuture<Suggestions> suggestRegionNames(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // Offers every known region name; SharedSuggestionProvider.suggest keeps only the entries
        // that match what the user has typed so far.
        return SharedSuggestionProvider.suggest(
                RegionManager.getRegionNames(), builder);
    }

    private static CompletableFuture<Suggestions> suggestRegionTags(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // Completion for the remove argument is scoped to the region already typed in the name
        // argument, so only tags that region holds are offered.
        try {
            String regionName = StringArgumentType.getString(context, "name");
            return SharedSuggestionProvider.suggest(RegionManager.getRegionTags(regionName), builder);
        } catch (Exception e) {
            // Any failure, such as the name argument being absent from the context or the lookup
            // throwing, yields empty suggestions rather than breaking tab completion.
            return SharedSuggestionProvider.suggest(Collections.emptyList(), builder);
        }
    }

    private static CompletableFuture<Suggestions> suggestAllTags(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // Completion for query tag draws on the tags of all regions, not a single one.
        return SharedSuggestionProvider.suggest(RegionManager.getAllTags(), builder);
    }

    // Tag edit operations
    private static int executeAddTag(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String regionName = StringArgumentType.getString(ctx, "name");
        String tag = StringArgumentType.getString(ctx, "tag");

        // The region must exist before the manager is asked to change it; when the helper yields
        // null, the command returns 0 without calling addTagToRegion.
        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        // A false result covers both a tag already on the region and one the manager rejects, so
        // the single failure message names both causes.
        if (RegionManager.addTagToRegion(regionName, tag)) {
            RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                    .success("✓ Added tag '").highlight(tag)
                    .success("' to region '").highlight(regionName)
                    .success("'.")
                    .build(),
                true);
            return 1;
        } else {
            RegionCommandHelper.sendFailure(ctx,
                new CommandMessageBuilder()
                    .error("✗ Tag '").highlight(tag)
                    .error("' already exists on region '").highlight(regionName)
                    .error("' or is invalid.")
                    .build());
            return 0;
        }
    }

    private static int executeRemoveTag(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String regionName = StringArgumentType.getString(ctx, "name");
        String tag = StringArgumentType.getString(ctx, "tag");

        // Same existence check as add; once the region is known to exist, a false result from
        // removeTagFromRegion means the region did not hold the tag.
        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        if (RegionManager.removeTagFromRegion(regionName, tag)) {
            RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                    .success("✓ Removed tag '").highlight(tag)
                    .success("' from region '").highlight(regionName)
                    .success("'.")
                    .build(),
                true);
            return 1;
        } else {
            RegionCommandHelper.sendFailure(ctx,
                new CommandMessageBuilder()
                    .error("✗ Tag '").highlight(tag)
                    .error("' not found on region '").highlight(regionName)
                    .error("'.")
                    .build());
            return 0;
        }
    }

    private static int executeClearTags(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String regionName = StringArgumentType.getString(ctx, "name");

        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        // A false result from clearRegionTags is read as the region having had no tags and is
        // shown as a muted success. Both branches therefore return 1, so clearing an already empty
        // region does not count as an error.
        if (RegionManager.clearRegionTags(regionName)) {
            RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                    .success("✓ Cleared all tags from region '").highlight(regionName)
                    .success("'.")
                    .build(),
                true);
            return 1;
        } else {
            RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                    .muted("Region '").highlight(regionName)
                    .muted("' has no tags to clear.")
                    .build());
            return 1;
        }
    }

    private static int executeListTags(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String regionName = StringArgumentType.getString(ctx, "name");

        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        // Reads the tags from the Region object the helper returned rather than asking
        // RegionManager again.
        Set<String> tags = region.getTags();
        if (tags.isEmpty()) {
            RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                    .muted("Region '").highlight(regionName)
                    .muted("' has no tags.")
                    .build());
        } else {
            StringBuilder sb = new StringBuilder();
            // Builds the line by hand with § formatting codes instead of CommandMessageBuilder.
            // For tags spawn and pvp on region town it reads: Tags for region 'town' (2): spawn,
            // pvp, in the set's iteration order.
            sb.append("§bTags for region '§e").append(regionName).append("§b' (§e").append(tags.size()).append("§b): ");
            // The first flag puts a separator before every tag except the first, so the list never
            // starts with a comma.
            boolean first = true;
            for (String tag : tags) {
                if (!first) sb.append("§7, ");
                sb.append("§e").append(tag);
                first = false;
            }
            RegionCommandHelper.sendSuccess(ctx,
                Component.literal(sb.toString()));
        }
        // The tag count is the command result, so a region with no tags gives 0 even though its
        // message is sent as a success.
        return tags.size();
    }

    // Query operations
    private static int executeQueryTag(CommandContext<CommandSourceStack> ctx) {
        String tag = StringArgumentType.getString(ctx, "tag");

        // An empty list gives a muted message and a result of 0; otherwise the result is the
        // number of regions found.
        List<String> regions = RegionManager.getRegionsWithTag(tag);
        if (regions.isEmpty()) {
            RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                    .muted("No regions found with tag '").highlight(tag).muted("'.")
                    .build());
        } else {
            StringBuilder sb = new StringBuilder();
            // Same hand-built format as the tag list: a header with the count in parentheses, then
            // comma-separated region names.
            sb.append("§bRegions with tag '§e").append(tag).append("§b' (§e").append(regions.size()).append("§b): ");
            boolean first = true;
            for (String regionName : regions) {
                if (!first) sb.append("§7, ");
                sb.append("§e").append(regionName);
                first = false;
            }
            RegionCommandHelper.sendSuccess(ctx,
                Component.literal(sb.toString()));
        }
        return regions.size();
    }

    private static int executeQueryPlayerSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // With no player argument, the sender is the subject; when the helper yields null, the
        // command returns 0.
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;
        return executeQueryForPlayer(ctx, player);
    }

    private static int executeQueryPlayer(CommandContext<CommandSourceStack> ctx) {
        String playerName = StringArgumentType.getString(ctx, "player");
        // getPlayerByName finds only players currently online, so an offline name ends in the
        // not-found failure.
        ServerPlayer player =
            ctx.getSource().getServer().getPlayerList().getPlayerByName(playerName);

        if (player == null) {
            RegionCommandHelper.sendFailure(ctx,
                new CommandMessageBuilder()
                    .error("✗ Player '").highlight(playerName)
                    .error("' not found or not online.")
                    .build());
            return 0;
        }

        return executeQueryForPlayer(ctx, player);
    }

    private static int executeQueryForPlayer(CommandContext<CommandSourceStack> ctx,
                                              ServerPlayer player) {
        // Region membership is looked up by the player's UUID string, while the tag set is
        // computed from the ServerPlayer itself.
        Set<String> playerRegions = RegionManager.getPlayerRegions(player.getUUID().toString());
        Set<String> playerTags = RegionManager.getPlayerRegionTags(player);

        StringBuilder info = new StringBuilder();
        info.append("§b=== Player Region Info: §e").append(player.getName().getString()).append("§b ===\n");

        // The tag section is printed only when the player is in at least one region; otherwise
        // only the not-in-any-regions line follows the header.
        if (playerRegions.isEmpty()) {
            info.append("§7Player is not in any regions.");
        } else {
            info.append("§bCurrent regions (§e").append(playerRegions.size()).append("§b): ");
            boolean first = true;
            for (String regionName : playerRegions) {
                if (!first) info.append("§7, ");
                info.append("§e").append(regionName);
                first = false;
            }
            // The newline puts the tag summary on its own chat line below the region list.
            info.append("\n");

            if (playerTags.isEmpty()) {
                info.append("§7No tags from current regions.");
            } else {
                info.append("§bActive tags (§e").append(playerTags.size()).append("§b): ");
                first = true;
                for (String tag : playerTags) {
                    if (!first) info.append("§7, ");
                    info.append("§e").append(tag);
                    first = false;
                }
            }
        }

        RegionCommandHelper.sendSuccess(ctx, Component.literal(info.toString()));
        // The result is 1 once a player is resolved, whether or not any regions or tags were
        // found.
        return 1;
    }
}
