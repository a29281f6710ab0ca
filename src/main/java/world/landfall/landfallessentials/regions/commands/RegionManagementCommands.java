/*
 * Registers the admin-only /region command tree and carries out its new, remove, list, info and
 * debug subcommands. Each executor reads Brigadier arguments, queries or changes the shared region
 * store in RegionManager, and replies through RegionCommandHelper with text built from
 * CommandMessageBuilder or from StringBuilders that use § colour codes. Creating a region under a
 * market name hands naming to MarketManager, tags the region as rentable and records it in that
 * market. The info subcommands build plain text first, then re-parse it line by line to turn
 * region names into clickable components. Debug output combines RegionManager's per-player region
 * tracking with RegionBlockManager's permission checks.
 */
package world.landfall.landfallessentials.regions.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.regions.Region;
import world.landfall.landfallessentials.regions.RegionBlockManager;
import world.landfall.landfallessentials.regions.RegionManager;
import world.landfall.landfallessentials.regions.market.MarketManager;
import world.landfall.landfallessentials.regions.util.CommandMessageBuilder;
import world.landfall.landfallessentials.regions.util.RegionCommandHelper;

/**
 * Handles region management commands: add, remove, list, info, debug.
 */
public class RegionManagementCommands {
    /**
     * Used only to log market auto-naming and tagging while a region is being added.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RegionManagementCommands.class);
    /**
     * Vanilla permission level checked by the root requires clause, so sources below it cannot see
     * or run any region subcommand.
     */
    private static final int ADMIN_PERMISSION = 2;
    
    /**
     * Register all region management subcommands.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Under the root literal, "new" picks its executor by whether the optional dimension
        // argument follows the second corner. "list" and "info" run one executor when given bare
        // and another when given an argument. Only remove and info suggest existing region names;
        // debug takes a free string that is matched against online player names.
        return Commands.literal("region")
            .requires(source -> source.hasPermission(ADMIN_PERMISSION))
            .then(Commands.literal("new")
                .then(Commands.argument("name", StringArgumentType.string())
                    .then(Commands.argument("corner1", BlockPosArgument.blockPos())
                        .then(Commands.argument("corner2", BlockPosArgument.blockPos())
                            .executes(RegionManagementCommands::executeAddRegionCurrentDim)
                            .then(Commands.argument("dimension", DimensionArgument.dimension())
                                .executes(RegionManagementCommands::executeAddRegionSpecificDim))))))
            .then(Commands.literal("remove")
                .then(Commands.argument("name", StringArgumentType.string())
                    .suggests(RegionManagementCommands::suggestRegionNames)
                    .executes(RegionManagementCommands::executeRemoveRegion)))
            .then(Commands.literal("list")
                .executes(RegionManagementCommands::executeListRegions)
                .then(Commands.literal("all")
                    .executes(RegionManagementCommands::executeListAllRegions)))
            .then(Commands.literal("info")
                .executes(RegionManagementCommands::executeInfoTopLevel)
                .then(Commands.argument("name", StringArgumentType.string())
                    .suggests(RegionManagementCommands::suggestRegionNames)
                    .executes(RegionManagementCommands::executeInfoRegion)))
            .then(Commands.literal("debug")
                .executes(RegionManagementCommands::executeDebugSelf)
                .then(Commands.argument("player", StringArgumentType.string())
                    .executes(RegionManagementCommands::executeDebugPlayer)));
    }
    
    // ==================== Suggestion Providers ====================
    
    private static CompletableFuture<Suggestions> suggestRegionNames(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // Suggestions come from the live set of region names each time, so a region added or
        // removed a moment earlier is reflected at once.
        return SharedSuggestionProvider.suggest(RegionManager.getRegionNames(), builder);
    }
    
    // ==================== Add Region Commands ====================
    
    private static int executeAddRegionCurrentDim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "name");
        // Uses the full dimension id of the level the command runs in, such as
        // "minecraft:overworld", so console runs use the server's default level.
        String currentDim = ctx.getSource().getLevel().dimension().location().toString();
        
        // getLoadedBlockPos fails with a syntax error when a corner is not loaded or lies outside
        // the world, so nothing is created in that case.
        return executeAddRegion(ctx, name, currentDim,
            BlockPosArgument.getLoadedBlockPos(ctx, "corner1"),
            BlockPosArgument.getLoadedBlockPos(ctx, "corner2"));
    }
    
    private static int executeAddRegionSpecificDim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "name");
        // Resolves the dimension argument to its server level, which is needed both for its id
        // string and for the loaded-position checks below.
        var dimension = DimensionArgument.getDimension(ctx, "dimension");
        String dimString = dimension.dimension().location().toString();
        
        // The corners are checked against the chosen dimension, not the source's level.
        return executeAddRegion(ctx, name, dimString,
            BlockPosArgument.getLoadedBlockPos(ctx, dimension, "corner1"),
            BlockPosArgument.getLoadedBlockPos(ctx, dimension, "corner2"));
    }
    
    /**
     * The name parameter is deliberately overwritten on the market path, which is why the warning
     * is suppressed.
     */
    @SuppressWarnings("AssignmentToMethodParameter")
    private static int executeAddRegion(CommandContext<CommandSourceStack> ctx, String name, String dimension,
                                        BlockPos c1, BlockPos c2) {
        // Kept so the failure message can show what the user typed after name has been replaced.
        String originalName = name;
        String marketName = null;
        // A market name is not used as the region name: MarketManager supplies the next region
        // name for that market, and the usual name validation is skipped on this path.
        if (MarketManager.isMarketName(name)) {
            marketName = name;

            name = MarketManager.getNextRegionName(marketName);

            // A null from the market naming means no name could be produced, so the command stops
            // before anything is created.
            if (name == null) {
                RegionCommandHelper.sendFailure(ctx,
                    new CommandMessageBuilder()
                        .error("✗ Failed to generate auto-incremented name for market '").highlight(originalName).error("'.")
                        .build());
                return 0;
            }

            LOGGER.info("Auto-incremented region name from '{}' to '{}'", originalName, name);
        } else if (!RegionCommandHelper.validateRegionName(ctx, name)) {
            return 0;
        }

        // Runs after auto-naming, so on the market path it is the generated name that must be
        // unused.
        if (!RegionCommandHelper.ensureRegionDoesNotExist(ctx, name)) {
            return 0;
        }

        Region region = new Region(name, dimension, c1, c2);

        // The tag is added before the region is stored, so the stored region already carries it; a
        // market named "bazaar" gives the tag "rentable:bazaar".
        if (marketName != null) {
            region.addTag("rentable:" + marketName);
            LOGGER.info("Auto-added rentable tag for region '{}'", name);
        }

        // The market only learns about the region after the store accepts it, so a rejected add
        // leaves market membership untouched.
        if (RegionManager.addRegion(region)) {
            if (marketName != null) {
                MarketManager.addRegionToMarket(marketName, name);
                LOGGER.info("Added region '{}' to market '{}'", name, marketName);
            }

            CommandMessageBuilder msg = new CommandMessageBuilder()
                .success("✓ Added region '").highlight(name).success("'");

            if (marketName != null) {
                msg.success(" (market: ").highlight(marketName).success(")");
            }

            // The dimension string came from a ResourceLocation in both callers, so parsing it
            // back cannot fail here.
            msg.success(" in ").info(RegionCommandHelper.formatDimension(ResourceLocation.parse(dimension)))
               .success(" from ").value(RegionCommandHelper.formatPos(c1))
               .success(" to ").value(RegionCommandHelper.formatPos(c2));

            RegionCommandHelper.sendSuccess(ctx, msg.build(), true);
            // Brigadier result: 1 on success, 0 on any failure path.
            return 1;
        }

        RegionCommandHelper.sendFailure(ctx,
            new CommandMessageBuilder()
                .error("✗ Failed to add region '").highlight(name).error("'.")
                .build());
        return 0;
    }
    
    // ==================== Remove Region Commands ====================
    
    private static int executeRemoveRegion(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");

        // Check if region has delete-locked tag
        Region region = RegionManager.getRegion(name);
        // A missing region skips this lock check and falls through to removeRegion, whose false
        // result produces the not-found message.
        if (region != null && region.hasTag(RegionBlockManager.DELETE_LOCKED_TAG)) {
            RegionCommandHelper.sendFailure(ctx,
                new CommandMessageBuilder()
                    .error("✗ Region '").highlight(name).error("' is delete-locked!\n")
                    .info("Remove the '").highlight("delete-locked").info("' tag first.")
                    .build());
            return 0;
        }

        // Only a region without the delete-locked tag reaches this point.
        if (RegionManager.removeRegion(name)) {
            RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                    .success("✓ Removed region '").highlight(name).success("'.")
                    .build(), true);
            return 1;
        }

        RegionCommandHelper.sendFailure(ctx,
            new CommandMessageBuilder()
                .error("✗ Region '").highlight(name).error("' not found.")
                .build());
        return 0;
    }
    
    // ==================== List Commands ====================
    
    private static int executeListRegions(CommandContext<CommandSourceStack> ctx) {
        List<String> topLevelRegions = RegionManager.getTopLevelRegions();
        Set<String> allRegions = RegionManager.getRegionNames();
        
        // The emptiness test uses all names rather than top-level ones, and the command returns 0
        // when none exist.
        if (allRegions.isEmpty()) {
            RegionCommandHelper.sendSuccess(ctx, Component.literal("§7No regions defined."));
            return 0;
        }
        
        // Build fancy output for top-level regions
        StringBuilder sb = new StringBuilder();
        // § codes are Minecraft formatting codes: §b aqua, §7 gray, §e yellow.
        sb.append("§b=== Region Hierarchy ===\n");
        sb.append("§7Total regions: §e").append(allRegions.size());
        sb.append("§7 (Top-level: §e").append(topLevelRegions.size()).append("§7)\n\n");
        
        // Display tree structure for all top-level regions
        sb.append(RegionManager.buildRegionTree(null, "", "", false)); // Get all top-level nodes
        
        // The flat-list hint only appears when some regions are nested; for example 5 regions with
        // 2 top-level ones shows it, 3 with 3 does not.
        if (allRegions.size() > topLevelRegions.size()) {
            sb.append("\n§7Use §b/region list all§7 to see all regions in a flat list");
        }
        
        RegionCommandHelper.sendSuccess(ctx, Component.literal(sb.toString()));
        // Returns the top-level count, not the total.
        return topLevelRegions.size();
    }
    
    private static int executeListAllRegions(CommandContext<CommandSourceStack> ctx) {
        // Simple flat list of all regions
        Set<String> regionNames = RegionManager.getRegionNames();
        
        if (regionNames.isEmpty()) {
            RegionCommandHelper.sendSuccess(ctx, Component.literal("§7No regions defined."));
            return 0;
        }
        
        StringBuilder sb = new StringBuilder();
        // Produces output like "All regions (3): a, b, c", with the separator added before every
        // name except the first.
        sb.append("§bAll regions (§e").append(regionNames.size()).append("§b): ");
        
        boolean first = true;
        for (String name : regionNames) {
            if (!first) sb.append("§7, ");
            sb.append("§e").append(name);
            first = false;
        }
        
        RegionCommandHelper.sendSuccess(ctx, Component.literal(sb.toString()));
        return regionNames.size();
    }
    
    // ==================== Info Commands ====================
    
    private static int executeInfoTopLevel(CommandContext<CommandSourceStack> ctx) {
        // Show hierarchical overview of top-level regions
        List<String> topLevelRegions = RegionManager.getTopLevelRegions();
        
        // Empty means no top-level regions; the command then returns 0.
        if (topLevelRegions.isEmpty()) {
            RegionCommandHelper.sendSuccess(ctx, Component.literal("§7No regions defined."));
            return 0;
        }
        
        StringBuilder info = new StringBuilder();
        info.append("§b=== Top-Level Regions ===\n\n");
        
        for (String regionName : topLevelRegions) {
            Region region = RegionManager.getRegion(regionName);
            // A name with no region behind it is skipped silently rather than failing the whole
            // listing.
            if (region != null) {
                List<String> children = RegionManager.getChildRegions(regionName);
                
                // Square brackets mark the region name so the parsing loop below can find it and
                // make it clickable.
                info.append("§e[").append(regionName).append("]");
                info.append(" §7(").append(region.getVolume()).append(" blocks");
                if (!children.isEmpty()) {
                    info.append(", ").append(children.size()).append(" subregions");
                }
                info.append(")\n");
                
                // Show tags if any
                if (region.hasTags()) {
                    info.append("  §7Tags: ").append(String.join(", ", region.getTags())).append("\n");
                }
                info.append("\n");
            }
        }
        
        info.append("§7Click a region name or use §b/region info <name>§7 for details and subregions");
        
        // Build clickable message
        MutableComponent message = Component.empty();
        // Interior blank lines from the double newlines become empty strings and are re-emitted as
        // bare newlines, keeping the spacing.
        String[] lines = info.toString().split("\n");
        
        for (String line : lines) {
            // Only the first "[" and first "]" on a line are used. For "§e[spawn] §7(1000 blocks)"
            // the prefix is "§e", the clickable name is "spawn" and the rest is " §7(1000
            // blocks)".
            if (line.contains("[") && line.contains("]")) {
                // Extract region name and make it clickable
                int start = line.indexOf("[");
                int end = line.indexOf("]");
                if (start >= 0 && end > start) {
                    String regionName = line.substring(start + 1, end);
                    String beforeBracket = line.substring(0, start);
                    String afterBracket = line.substring(end + 1);
                    
                    message = message
                        .append(Component.literal(beforeBracket))
                        .append(RegionCommandHelper.createClickableRegionName(regionName, "/region info " + regionName))
                        .append(Component.literal(afterBracket + "\n"));
                } else {
                    message = message.append(Component.literal(line + "\n"));
                }
            } else {
                message = message.append(Component.literal(line + "\n"));
            }
        }
        
        // Copied into a final local so the supplier lambda can capture it.
        Component finalMessage = message;
        // Sent straight to the source with false, so the reply is not broadcast to other
        // operators.
        ctx.getSource().sendSuccess(() -> finalMessage, false);
        return topLevelRegions.size();
    }
    
    private static int executeInfoRegion(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        // The helper resolves the same "name" argument; a null result ends the command with 0.
        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) {
            return 0;
        }
        
        StringBuilder info = new StringBuilder();
        info.append("§b=== Region Info: §e").append(name).append("§b ===\n");
        
        // Check hierarchy
        String parent = RegionManager.getParentRegion(name);
        if (parent != null) {
            info.append("§bParent Region: §e").append(parent).append("\n");
        }
        
        info.append("§bDimension: §7").append(RegionCommandHelper.formatDimension(ResourceLocation.parse(region.getDimension()))).append("\n");
        info.append("§bCuboids: §e").append(region.getCuboidCount()).append("\n");
        // Bounds come from the region's overall minimum and maximum coordinates, so with several
        // cuboids they enclose all of them.
        info.append("§bOverall bounds: §7").append(RegionCommandHelper.formatPos(new BlockPos(region.getMinX(), region.getMinY(), region.getMinZ())))
            .append(" to ").append(RegionCommandHelper.formatPos(new BlockPos(region.getMaxX(), region.getMaxY(), region.getMaxZ()))).append("\n");
        info.append("§bVolume: §e").append(region.getVolume()).append("§b blocks\n");
        
        Set<String> tags = region.getTags();
        if (!tags.isEmpty()) {
            info.append("§bTags: ");
            boolean first = true;
            for (String tag : tags) {
                if (!first) info.append(", ");
                // Highlight special tags
                if (tag.equals(RegionBlockManager.EXPLOSION_PROTECT_TAG)) {
                    info.append("§c").append(tag).append("§b (inherited by subregions)");
                } else {
                    info.append("§e").append(tag);
                }
                first = false;
            }
            info.append("\n");
        } else {
            info.append("§7No tags\n");
        }
        if (region.hasAccessDeniedMessage()) {
            info.append("§bAccess Denied Message: §7").append(region.getAccessDeniedMessage()).append("\n");
        }
        if (region.hasEntryMessage()) {
            info.append("§bEntry Message: §7").append(region.getEntryMessage()).append("\n");
        }
        if (region.hasExitMessage()) {
            info.append("§bExit Message: §7").append(region.getExitMessage()).append("\n");
        }
        if (region.hasSound()) {
            info.append("§bSound: §7").append(region.getSoundEventId()).append(" (").append(region.getSoundLoopDelayTicks()).append(" tick loop)\n");
        }
        if (region.hasGamemodeOnEntry()) {
            info.append("§bEntry Gamemode: §e").append(region.getGamemodeOnEntry()).append("\n");
        }
        if (region.hasGamemodeOnExit()) {
            info.append("§bExit Gamemode: §e").append(region.getGamemodeOnExit()).append("\n");
        }
        
        // Show child regions
        List<String> children = RegionManager.getChildRegions(name);
        if (!children.isEmpty()) {
            info.append("\n§b=== Subregions ===\n");
            // The tree for this region starts with the region itself, so the loop below starts at
            // index 1 to list only its descendants.
            String tree = RegionManager.buildRegionTree(name, "", "", true);
            // Skip the first line which is the parent itself
            String[] treeLines = tree.split("\n");
            for (int i = 1; i < treeLines.length; i++) {
                info.append(treeLines[i]).append("\n");
            }
        }
        
        // Make subregion names clickable
        MutableComponent message = Component.empty();
        String[] lines = info.toString().split("\n");
        
        for (String line : lines) {
            // Check if this line contains tree structure elements (indicating a subregion)
            if (line.contains("├─") || line.contains("└─") || line.contains("│")) {
                // This is likely a tree line with a subregion name
                // Find the region name (usually after the tree structure)
                int nameStart = line.indexOf("§e");
                if (nameStart >= 0) {
                    nameStart += 2; // Skip the color code
                    int nameEnd = line.indexOf(" ", nameStart);
                    // If no space follows the name, the line is kept unchanged and nothing on it
                    // is clickable.
                    if (nameEnd > nameStart) {
                        String childName = line.substring(nameStart, nameEnd);
                        String beforeName = line.substring(0, nameStart - 2);
                        String afterName = line.substring(nameEnd);
                        
                        message = message
                            .append(Component.literal(beforeName))
                            .append(RegionCommandHelper.createClickableRegionName(childName, "/region info " + childName))
                            .append(Component.literal(afterName + "\n"));
                    } else {
                        message = message.append(Component.literal(line + "\n"));
                    }
                } else {
                    message = message.append(Component.literal(line + "\n"));
                }
            } else {
                message = message.append(Component.literal(line + "\n"));
            }
        }
        
        Component finalMessage = message;
        ctx.getSource().sendSuccess(() -> finalMessage, false);
        
        // Returns 1 after any successful display, whatever the number of subregions.
        return 1;
    }
    
    // ==================== Debug Commands ====================
    
    private static int executeDebugSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        // A null here means the helper could not get a player from the source, so the command
        // stops with 0.
        if (player == null) {
            return 0;
        }
        
        return executeDebugForPlayer(ctx, player);
    }
    
    private static int executeDebugPlayer(CommandContext<CommandSourceStack> ctx) {
        String playerName = StringArgumentType.getString(ctx, "player");
        MinecraftServer server = ctx.getSource().getServer();
        // Only online players can be found this way, matched by exact name; anyone else gets the
        // not-found message.
        ServerPlayer player = server.getPlayerList().getPlayerByName(playerName);
        
        if (player == null) {
            RegionCommandHelper.sendFailure(ctx,
                new CommandMessageBuilder()
                    .error("✗ Player '").highlight(playerName).error("' not found.")
                    .build());
            return 0;
        }
        
        return executeDebugForPlayer(ctx, player);
    }
    
    private static int executeDebugForPlayer(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // RegionManager keys its player tracking by the UUID string, so every lookup below uses
        // this form.
        String playerUUID = player.getUUID().toString();
        String regionInfo = RegionManager.getPlayerRegionInfo(playerUUID);
        BlockPos pos = player.blockPosition();
        Set<String> regions = RegionManager.getPlayerRegions(playerUUID);
        
        StringBuilder debug = new StringBuilder();
        debug.append("§b=== Debug Info for §e").append(player.getName().getString()).append("§b ===\n");
        debug.append("§bPosition: §7").append(RegionCommandHelper.formatPos(pos)).append("\n");
        debug.append("§bDimension: §7").append(player.level().dimension().location()).append("\n");
        
        // Admin bypass status
        if (RegionManager.hasAdminBypass(playerUUID)) {
            debug.append("§bAdmin Bypass: §e").append("ENABLED").append("\n\n");
        } else {
            debug.append("§bAdmin Bypass: §c").append("DISABLED").append("\n\n");
        }
        
        // Adds RegionManager's own text summary of the player's regions as one gray block.
        debug.append("§7").append(regionInfo);
        
        // Add block permission status for current position
        if (!regions.isEmpty()) {
            debug.append("\n\n§bBlock Permissions at current position:\n");
            
            // Runs the same build and interact checks used for real block actions at the player's
            // current block, so the report reflects that player's bypass and tags.
            boolean canBuild = RegionBlockManager.canModifyBlock(player, pos, RegionBlockManager.BUILD_TAG);
            boolean canInteract = RegionBlockManager.canInteractWithBlock(player, pos);
            
            debug.append("  §ebuild§b: ").append(canBuild ? "§a✓ ALLOWED" : "§c✗ DENIED").append("\n");
            debug.append("  §einteract§b: ").append(canInteract ? "§a✓ ALLOWED" : "§c✗ DENIED").append("\n");
            
            // Show active permission tags
            debug.append("\n§bActive permission tags:\n");
            // A tag counts as active when any of the player's current regions has it; the inner
            // loop stops at the first match.
            String[] permissionTags = RegionBlockManager.getRequiredTags();
            for (String tag : permissionTags) {
                boolean hasTag = false;
                for (String regionName : regions) {
                    if (RegionManager.regionHasTag(regionName, tag)) {
                        hasTag = true;
                        break;
                    }
                }
                debug.append("  §e").append(tag).append("§b: ").append(hasTag ? "§a✓ ACTIVE" : "§7○ INACTIVE").append("\n");
            }
        }
        
        RegionCommandHelper.sendSuccess(ctx, Component.literal(debug.toString()));
        // Debug always returns 1 once a player has been found, even when that player is in no
        // regions.
        return 1;
    }
}
