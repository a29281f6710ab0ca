/*
 * Builds the Brigadier "admin" subtree of the region commands and handles its actions. Most
 * handlers read or change a per-player bypass flag that RegionManager keeps under the player's
 * UUID string, and the two performance handlers print cuboid-count statistics for regions.
 * register only returns the builder, so a caller must attach it to a parent command, and the
 * permission check on the root node guards every child. Each handler finds its player from the
 * command source or by online name, then reads or changes the flag. It replies to the sender and,
 * when a flag changes, also tells the affected player. Handlers return 1 on success and 0 when a
 * player or region is not found; list is the exception, described at its own lines.
 */
package world.landfall.landfallessentials.regions.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import world.landfall.landfallessentials.regions.Cuboid;
import world.landfall.landfallessentials.regions.Region;
import world.landfall.landfallessentials.regions.RegionManager;
import world.landfall.landfallessentials.regions.util.CommandMessageBuilder;
import world.landfall.landfallessentials.regions.util.RegionCommandHelper;

/**
 * Handles region admin commands for the region system.
 * Covers the admin subcommand tree: admin toggle (self and others),
 * enable, disable, status, list, and performance.
 */
public class RegionAdminCommands {

    /**
     * Admin permission level required for admin commands.
     */
    private static final int ADMIN_PERMISSION = 2;

    /**
     * Register the admin command tree.
     * This returns a LiteralArgumentBuilder that can be added to a parent command.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The dispatcher parameter is never used, and the tree is built only from the static
        // Commands helpers. A bare "admin" and "admin toggle" both run the self-toggle handler.
        // The "player" argument is a plain string that is later matched by name against online
        // players. Because it uses StringArgumentType.string(), a name with characters outside
        // Brigadier's unquoted set must be quoted.
        return Commands.literal("admin")
            .requires(source -> source.hasPermission(ADMIN_PERMISSION))
            .executes(RegionAdminCommands::executeAdminToggleSelf)
            .then(Commands.literal("toggle")
                .executes(RegionAdminCommands::executeAdminToggleSelf)
                .then(Commands.argument("player", StringArgumentType.string())
                    .executes(RegionAdminCommands::executeAdminTogglePlayer)))
            .then(Commands.literal("enable")
                .executes(RegionAdminCommands::executeAdminEnableSelf)
                .then(Commands.argument("player", StringArgumentType.string())
                    .executes(RegionAdminCommands::executeAdminEnablePlayer)))
            .then(Commands.literal("disable")
                .executes(RegionAdminCommands::executeAdminDisableSelf)
                .then(Commands.argument("player", StringArgumentType.string())
                    .executes(RegionAdminCommands::executeAdminDisablePlayer)))
            .then(Commands.literal("status")
                .executes(RegionAdminCommands::executeAdminStatus)
                .then(Commands.argument("player", StringArgumentType.string())
                    .executes(RegionAdminCommands::executeAdminStatusPlayer)))
            .then(Commands.literal("list")
                .executes(RegionAdminCommands::executeAdminList))
            .then(Commands.literal("performance")
                .executes(RegionAdminCommands::executeAdminPerformanceAll)
                .then(Commands.argument("region", StringArgumentType.string())
                    .executes(RegionAdminCommands::executeAdminPerformanceRegion)));
    }
    
    /**
     * Toggle admin bypass mode for self.
     */
    private static int executeAdminToggleSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The self forms need a player behind the source. When none is found, the handler stops
        // here and returns 0 without sending any message of its own.
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        String playerUUID = player.getUUID().toString();
        // toggleAdminBypass returns the state after the flip, so true means bypass has just been
        // switched on. The flag is keyed by the UUID string, so it follows the account and not its
        // current name.
        boolean enabled = RegionManager.toggleAdminBypass(playerUUID);

        if (enabled) {
            // The four state-changing handlers pass true as the last argument to sendSuccess,
            // while the replies that only report state use the two-argument form.
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .success("✓ Admin bypass mode ")
                .highlight("ENABLED")
                .build(), true);
            // Also send action bar message
            player.displayClientMessage(Component.literal(
                "§6[ADMIN BYPASS MODE ACTIVE]"), true);
        } else {
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .success("✓ Admin bypass mode ")
                .error("DISABLED")
                .build(), true);
            // Passing true to displayClientMessage puts the text on the player's action bar
            // instead of in chat, matching the enable branch above.
            player.displayClientMessage(Component.literal(
                "§aAdmin bypass mode disabled"), true);
        }

        return 1;
    }
    
    /**
     * Toggle admin bypass mode for another player.
     */
    private static int executeAdminTogglePlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String targetName = StringArgumentType.getString(ctx, "player");
        MinecraftServer server = ctx.getSource().getServer();
        // getPlayerByName only searches players who are online now. An offline player is reported
        // as not found, even if a bypass entry still exists under their UUID.
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);

        if (targetPlayer == null) {
            RegionCommandHelper.sendFailure(ctx, new CommandMessageBuilder()
                .error("✗ Player '")
                .highlight(targetName)
                .error("' not found.")
                .build());
            return 0;
        }

        String targetUUID = targetPlayer.getUUID().toString();
        // The same toggle as the self form, but aimed at the named target's UUID. The sender does
        // not need to be a player here, so this form also works from sources that are not players.
        boolean enabled = RegionManager.toggleAdminBypass(targetUUID);

        if (enabled) {
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .success("✓ Admin bypass mode ")
                .highlight("ENABLED")
                .success(" for ")
                .highlight(targetName)
                .build(), true);
            // Messages sent to another player use false, so they stay in the target's chat history
            // instead of flashing on the action bar. getTextName names whoever issued the command.
            targetPlayer.displayClientMessage(Component.literal(
                "§6[ADMIN BYPASS MODE ACTIVE] - Granted by " + ctx.getSource().getTextName()), false);
        } else {
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .success("✓ Admin bypass mode ")
                .error("DISABLED")
                .success(" for ")
                .highlight(targetName)
                .build(), true);
            targetPlayer.displayClientMessage(Component.literal(
                "§cAdmin bypass mode disabled by " + ctx.getSource().getTextName()), false);
        }

        return 1;
    }
    
    /**
     * Enable admin bypass mode for self.
     */
    private static int executeAdminEnableSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        String playerUUID = player.getUUID().toString();

        // Checking the flag first makes enable idempotent. A second enable only sends an info
        // reply, changes nothing, and still returns 1.
        if (RegionManager.hasAdminBypass(playerUUID)) {
            RegionCommandHelper.sendSuccess(ctx, CommandMessageBuilder.infoMsg("Admin bypass mode is already enabled."));
        } else {
            RegionManager.enableAdminBypass(playerUUID);
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .success("✓ Admin bypass mode ")
                .highlight("ENABLED")
                .build(), true);
            player.displayClientMessage(Component.literal(
                "§6[ADMIN BYPASS MODE ACTIVE]"), true);
        }

        return 1;
    }
    
    /**
     * Enable admin bypass mode for another player.
     */
    private static int executeAdminEnablePlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String targetName = StringArgumentType.getString(ctx, "player");
        MinecraftServer server = ctx.getSource().getServer();
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);

        if (targetPlayer == null) {
            RegionCommandHelper.sendFailure(ctx, new CommandMessageBuilder()
                .error("✗ Player '")
                .highlight(targetName)
                .error("' not found.")
                .build());
            return 0;
        }

        String targetUUID = targetPlayer.getUUID().toString();

        if (RegionManager.hasAdminBypass(targetUUID)) {
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .info("Admin bypass mode is already enabled for ")
                .highlight(targetName)
                .build());
        } else {
            RegionManager.enableAdminBypass(targetUUID);
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .success("✓ Admin bypass mode ")
                .highlight("ENABLED")
                .success(" for ")
                .highlight(targetName)
                .build(), true);
            targetPlayer.displayClientMessage(Component.literal(
                "§6[ADMIN BYPASS MODE ACTIVE] - Granted by " + ctx.getSource().getTextName()), false);
        }

        return 1;
    }
    
    /**
     * Disable admin bypass mode for self.
     */
    private static int executeAdminDisableSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        String playerUUID = player.getUUID().toString();

        // The mirror of the enable check. Disabling an already-disabled player only reports that
        // and returns 1, so scripts can call it without checking the state first.
        if (!RegionManager.hasAdminBypass(playerUUID)) {
            RegionCommandHelper.sendSuccess(ctx, CommandMessageBuilder.infoMsg("Admin bypass mode is already disabled."));
        } else {
            RegionManager.disableAdminBypass(playerUUID);
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .success("✓ Admin bypass mode ")
                .error("DISABLED")
                .build(), true);
            player.displayClientMessage(Component.literal(
                "§aAdmin bypass mode disabled"), true);
        }

        return 1;
    }
    
    /**
     * Disable admin bypass mode for another player.
     */
    private static int executeAdminDisablePlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String targetName = StringArgumentType.getString(ctx, "player");
        MinecraftServer server = ctx.getSource().getServer();
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);

        if (targetPlayer == null) {
            RegionCommandHelper.sendFailure(ctx, new CommandMessageBuilder()
                .error("✗ Player '")
                .highlight(targetName)
                .error("' not found.")
                .build());
            return 0;
        }

        String targetUUID = targetPlayer.getUUID().toString();

        // The same idempotent guard as the self form, applied to the target's UUID.
        if (!RegionManager.hasAdminBypass(targetUUID)) {
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .info("Admin bypass mode is already disabled for ")
                .highlight(targetName)
                .build());
        } else {
            RegionManager.disableAdminBypass(targetUUID);
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .success("✓ Admin bypass mode ")
                .error("DISABLED")
                .success(" for ")
                .highlight(targetName)
                .build(), true);
            targetPlayer.displayClientMessage(Component.literal(
                "§cAdmin bypass mode disabled by " + ctx.getSource().getTextName()), false);
        }

        return 1;
    }
    
    /**
     * Check admin bypass status for self.
     */
    private static int executeAdminStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        String playerUUID = player.getUUID().toString();

        if (RegionManager.hasAdminBypass(playerUUID)) {
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .info("Your admin bypass mode is: ")
                .highlight("ENABLED")
                .build());
        } else {
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .info("Your admin bypass mode is: ")
                .error("DISABLED")
                .build());
        }

        return 1;
    }
    
    /**
     * Check admin bypass status for another player.
     */
    private static int executeAdminStatusPlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String targetName = StringArgumentType.getString(ctx, "player");
        MinecraftServer server = ctx.getSource().getServer();
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);

        if (targetPlayer == null) {
            RegionCommandHelper.sendFailure(ctx, new CommandMessageBuilder()
                .error("✗ Player '")
                .highlight(targetName)
                .error("' not found.")
                .build());
            return 0;
        }

        String targetUUID = targetPlayer.getUUID().toString();

        if (RegionManager.hasAdminBypass(targetUUID)) {
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .info("Admin bypass mode for ")
                .highlight(targetName)
                .info(" is: ")
                .highlight("ENABLED")
                .build());
        } else {
            RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .info("Admin bypass mode for ")
                .highlight(targetName)
                .info(" is: ")
                .error("DISABLED")
                .build());
        }

        return 1;
    }
    
    /**
     * List players with admin bypass enabled.
     */
    private static int executeAdminList(CommandContext<CommandSourceStack> ctx) {
        // The set holds UUID strings, not names, so each entry is parsed back with UUID.fromString
        // below. A malformed entry would make that call throw IllegalArgumentException.
        Set<String> bypassPlayers = RegionManager.getAdminBypassPlayers();
        MinecraftServer server = ctx.getSource().getServer();

        if (bypassPlayers.isEmpty()) {
            RegionCommandHelper.sendSuccess(ctx, CommandMessageBuilder.infoMsg("No players have admin bypass mode enabled."));
            // An empty set returns 0 even though a success-style message was sent. Callers reading
            // the result see the same value as a failure.
            return 0;
        }

        StringBuilder info = new StringBuilder();
        info.append("§b=== Players with Admin Bypass ===\n");
        for (String uuid : bypassPlayers) {
            // The lookup is by UUID among online players only, so it succeeds only for someone
            // currently connected, whatever name they have now.
            ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(uuid));
            if (player != null) {
                info.append("§e• ").append(player.getName().getString());
                info.append("§7 (online)\n");
            } else {
                // An offline entry is listed once, marked "will be cleared", and then removed
                // right away through disableAdminBypass. A later list call therefore shows only
                // players who are online.
                info.append("§7• ").append(uuid).append(" (offline - will be cleared)\n");
                // Clean up offline players
                RegionManager.disableAdminBypass(uuid);
            }
        }

        RegionCommandHelper.sendSuccess(ctx, Component.literal(info.toString()));
        // Unlike the other handlers, the result is the size of bypassPlayers after the loop and
        // not a fixed 1.
        return bypassPlayers.size();
    }
    
    /**
     * Show performance statistics for all regions.
     */
    private static int executeAdminPerformanceAll(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        
        // Each message is passed as a Supplier, so the Component is built only when the source
        // actually sends the text. The false argument asks the source not to broadcast the message
        // to other operators.
        source.sendSuccess(() -> CommandMessageBuilder.infoMsg("===== Region Performance Statistics ====="), false);
        
        Collection<Region> regions = RegionManager.getAllRegions().values();
        // When no regions exist, the header and a "No regions found." line are sent and the
        // handler still returns 1.
        if (regions.isEmpty()) {
            source.sendSuccess(() -> CommandMessageBuilder.infoMsg("No regions found."), false);
            return 1;
        }
        
        int smallRegions = 0;
        int mediumRegions = 0;
        int largeRegions = 0;
        
        for (Region region : regions) {
            int cuboidCount = region.getCuboidCount();
            // The buckets are 1 to 3 cuboids for small, 4 to 10 for medium and 11 or more for
            // large. For example, counts of 3, 4 and 11 land in small, medium and large.
            // executeAdminPerformanceRegion uses the same limits for its optimization level.
            if (cuboidCount <= 3) {
                smallRegions++;
            } else if (cuboidCount <= 10) {
                mediumRegions++;
            } else {
                largeRegions++;
            }
        }
        
        // Effectively final copies for use in the message lambdas
        final int finalSmallRegions = smallRegions;
        final int finalMediumRegions = mediumRegions;
        final int finalLargeRegions = largeRegions;
        
        source.sendSuccess(() -> Component.literal(
            "§bTotal Regions: §e" + regions.size() + 
            "§b (Small: §7" + finalSmallRegions + 
            "§b, Medium: §7" + finalMediumRegions + 
            "§b, Large: §7" + finalLargeRegions + "§b)"
        ), false);
        
        source.sendSuccess(() -> CommandMessageBuilder.infoMsg("Performance optimizations:"), false);
        // These three lines are fixed text and are the same for every server. Nothing in this
        // handler measures whether the listed optimizations apply.
        source.sendSuccess(() -> Component.literal("§7• Bounding box optimization for regions with >3 cuboids"), false);
        source.sendSuccess(() -> Component.literal("§7• Spatial indexing for regions with >10 cuboids"), false);
        source.sendSuccess(() -> Component.literal("§7• Player cuboid caching for all regions"), false);
        
        // The detail pass goes over the regions a second time and prints only those with more than
        // 10 cuboids, the same group that was counted as large.
        if (finalLargeRegions > 0) {
            source.sendSuccess(() -> CommandMessageBuilder.infoMsg("Showing detailed stats for large regions:"), false);
            for (Region region : regions) {
                if (region.getCuboidCount() > 10) {
                    source.sendSuccess(() -> Component.literal("§7• " + region.getPerformanceInfo()), false);
                }
            }
        }
        
        return 1;
    }
    
    /**
     * Show performance statistics for a specific region.
     */
    private static int executeAdminPerformanceRegion(CommandContext<CommandSourceStack> ctx) {
        String regionName = StringArgumentType.getString(ctx, "region");
        // The name is matched as typed. A null result ends the command with a failure message and
        // 0 before anything else is sent.
        Region region = RegionManager.getRegion(regionName);
        
        if (region == null) {
            RegionCommandHelper.sendFailure(ctx, new CommandMessageBuilder()
                .error("✗ Region '")
                .highlight(regionName)
                .error("' not found.")
                .build());
            return 0;
        }
        
        CommandSourceStack source = ctx.getSource();
        
        source.sendSuccess(() -> new CommandMessageBuilder()
            .info("===== Performance Statistics for '")
            .highlight(regionName)
            .info("' =====")
            .build(), false);
        
        // getPerformanceInfo is printed first, as-is and in gray, before the derived lines below.
        source.sendSuccess(() -> Component.literal("§7" + region.getPerformanceInfo()), false);
        
        int cuboidCount = region.getCuboidCount();
        String optimizationLevel;
        
        // These limits match the buckets in the all-regions report. For example, a region with 7
        // cuboids reports "Medium", and one with 12 reports "Advanced".
        if (cuboidCount <= 3) {
            optimizationLevel = "Basic (using bounding box check only)";
        } else if (cuboidCount <= 10) {
            optimizationLevel = "Medium (using bounding box + player caching)";
        } else {
            optimizationLevel = "Advanced (using all optimizations: bounding box, spatial indexing, player caching)";
        }
        
        source.sendSuccess(() -> Component.literal("§bOptimization Level: §7" + optimizationLevel), false);
        // The %,d pattern adds the default locale's grouping separators. For example, a volume of
        // 1234567 prints as "1,234,567" in an English locale.
        source.sendSuccess(() -> Component.literal("§bVolume: §e" + String.format("%,d", region.getVolume()) + "§b blocks"), false);
        
        // A single-cuboid region shows only its volume. The count and the per-cuboid lines appear
        // only when there is more than one cuboid.
        if (cuboidCount > 1) {
            source.sendSuccess(() -> Component.literal("§bCuboids: §e" + cuboidCount), false);
            // At most the first five cuboids are listed, by index. For example, a region with 8
            // cuboids prints entries 1 to 5 and then "... and 3 more".
            for (int i = 0; i < Math.min(5, cuboidCount); i++) {
                Cuboid cuboid = region.getCuboid(i);
                // A null cuboid is skipped without a line, but the numbers shown still follow the
                // index. A gap in the printed numbering therefore marks a skipped slot.
                if (cuboid != null) {
                    // The lambda cannot capture the changing loop variable i, so this effectively
                    // final copy supplies the number shown.
                    final int finalI = i;
                    source.sendSuccess(() -> Component.literal("§7  " + (finalI+1) + ". " + 
                        cuboid.toDisplayString() + " (" + String.format("%,d", cuboid.getVolume()) + " blocks)"), false);
                }
            }
            if (cuboidCount > 5) {
                // Only the remainder beyond the five shown entries is reported, as a count and not
                // as details.
                source.sendSuccess(() -> Component.literal("§7  ... and " + (cuboidCount - 5) + " more"), false);
            }
        }
        
        return 1;
    }
}
