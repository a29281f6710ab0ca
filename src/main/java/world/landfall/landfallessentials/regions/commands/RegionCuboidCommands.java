/*
 * Builds the Brigadier subtree `cuboid <name> add|remove|list|info` and returns it, so the caller
 * must attach it under its own parent literal. Each branch ends in one executor, and every
 * executor first resolves the region through RegionCommandHelper.getRegionOrFail and stops with 0
 * when that yields null. The add and remove executors change the region in memory, call
 * RegionManager.saveRegions only when the region reports success, and then send a success message
 * with the broadcast flag set. The list and info executors only read cuboids and format them with
 * Minecraft § colour codes; list returns the cuboid count, while the others return 1 on success
 * and 0 on failure.
 */
package world.landfall.landfallessentials.regions.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import world.landfall.landfallessentials.regions.Cuboid;
import world.landfall.landfallessentials.regions.Region;
import world.landfall.landfallessentials.regions.RegionManager;
import world.landfall.landfallessentials.regions.util.CommandMessageBuilder;
import world.landfall.landfallessentials.regions.util.RegionCommandHelper;

/**
 * Command implementations for region cuboid management.
 * Handles /region cuboid subcommands for adding, removing, and listing cuboids within regions.
 */
public class RegionCuboidCommands {

    private static final int ADMIN_PERMISSION = 2;

    /**
     * Registers cuboid management subcommands under /region cuboid.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The name argument uses StringArgumentType.string(), so a quoted name may contain spaces,
        // and the region suggestions are only hints rather than a restriction. Both index
        // arguments are built with integer(0), so a negative index such as -1 is rejected while
        // the command is parsed and never reaches the executors. Only the upper bound is left for
        // the region to check.
        return Commands.literal("cuboid")
                .then(Commands.argument("name", StringArgumentType.string())
                        .suggests(RegionCuboidCommands::suggestRegionNames)
                        // Add cuboid
                        .then(Commands.literal("add")
                                .then(Commands.argument("corner1", BlockPosArgument.blockPos())
                                        .then(Commands.argument("corner2", BlockPosArgument.blockPos())
                                                .executes(RegionCuboidCommands::executeAddCuboid))))
                        // Remove cuboid
                        .then(Commands.literal("remove")
                                .then(Commands.argument("index", IntegerArgumentType.integer(0))
                                        .executes(RegionCuboidCommands::executeRemoveCuboid)))
                        // List cuboids
                        .then(Commands.literal("list")
                                .executes(RegionCuboidCommands::executeListCuboids))
                        // Get cuboid info
                        .then(Commands.literal("info")
                                .then(Commands.argument("index", IntegerArgumentType.integer(0))
                                        .executes(RegionCuboidCommands::executeCuboidInfo))));
    }

    // ========== Autocompletion ==========

    private static CompletableFuture<Suggestions> suggestRegionNames(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // Offers every known region name, and SharedSuggestionProvider narrows the list to entries
        // matching the text the player has typed so far.
        return SharedSuggestionProvider.suggest(RegionManager.getRegionNames(), builder);
    }

    // ========== Command Implementations ==========

    /**
     * /region cuboid <name> add <corner1> <corner2>
     *
     * Adds a new cuboid to the region using the specified corner positions.
     */
    private static int executeAddCuboid(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The raw name is read separately so the feedback messages can echo it exactly as typed,
        // while the region itself is looked up from the same argument.
        String name = StringArgumentType.getString(ctx, "name");
        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        // A null region ends the command here with result 0, and this method sends no message of
        // its own.
        if (region == null) return 0;

        // getLoadedBlockPos throws a CommandSyntaxException when a corner is not in a loaded part
        // of the world, which is why this method declares that exception.
        BlockPos corner1 = BlockPosArgument.getLoadedBlockPos(ctx, "corner1");
        BlockPos corner2 = BlockPosArgument.getLoadedBlockPos(ctx, "corner2");

        Cuboid newCuboid = new Cuboid(corner1, corner2);

        // Saving and the success message happen only when addCuboid returns true, so a rejected
        // cuboid leaves the stored regions untouched.
        if (region.addCuboid(newCuboid)) {
            // Saving happens before the message is built, so the cuboid count in the message
            // matches what was just written.
            RegionManager.saveRegions();

            // Use CommandMessageBuilder for consistent formatting
            RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                    .success("✓ Added cuboid to region '")
                    .highlight(name)
                    .success("' from ")
                    .value(RegionCommandHelper.formatPos(corner1))
                    .success(" to ")
                    .value(RegionCommandHelper.formatPos(corner2))
                    .success(". Region now has ")
                    .highlight(String.valueOf(region.getCuboidCount()))
                    .success(" cuboid(s).")
                    .build(),
                true
            );
            return 1;
        }

        // Reached only when addCuboid returned false; the text offers a duplicate cuboid as the
        // likely cause.
        RegionCommandHelper.sendFailure(ctx,
            new CommandMessageBuilder()
                .error("✗ Failed to add cuboid to region '")
                .highlight(name)
                .error("'. Cuboid may already exist.")
                .build()
        );
        return 0;
    }

    /**
     * /region cuboid <name> remove <index>
     *
     * Removes the cuboid at the specified index.
     */
    private static int executeRemoveCuboid(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        // The parser has already guaranteed the index is 0 or more; checking it against the
        // region's actual size is left to removeCuboid.
        int index = IntegerArgumentType.getInteger(ctx, "index");

        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        // A false result covers both cases named in the failure text below, and in either case
        // nothing is saved.
        if (region.removeCuboid(index)) {
            RegionManager.saveRegions();

            RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                    .success("✓ Removed cuboid ")
                    .highlight(String.valueOf(index))
                    .success(" from region '")
                    .highlight(name)
                    .success("'. Region now has ")
                    .highlight(String.valueOf(region.getCuboidCount()))
                    .success(" cuboid(s).")
                    .build(),
                true
            );
            return 1;
        }

        RegionCommandHelper.sendFailure(ctx,
            new CommandMessageBuilder()
                .error("✗ Failed to remove cuboid ")
                .highlight(String.valueOf(index))
                .error(" from region '")
                .highlight(name)
                .error("'. Invalid index or cannot remove the last cuboid.")
                .build()
        );
        return 0;
    }

    /**
     * /region cuboid <name> list
     *
     * Lists all cuboids in the region with their indices and bounds.
     */
    private static int executeListCuboids(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        // The indices printed here are the same positions that remove and info accept, so for a
        // region with two cuboids the list shows [0] and [1].
        List<Cuboid> cuboids = region.getCuboids();
        StringBuilder info = new StringBuilder();
        // §b, §e and §7 are Minecraft's aqua, yellow and gray colour codes; each line alternates
        // them so labels and values are easy to tell apart.
        info.append("§b=== Cuboids for Region: §e").append(name).append("§b ===\n");
        info.append("§bTotal cuboids: §e").append(cuboids.size()).append("\n");

        for (int i = 0; i < cuboids.size(); i++) {
            Cuboid cuboid = cuboids.get(i);
            info.append("§b[§e").append(i).append("§b] ")
                .append("§7").append(cuboid.toDisplayString())
                .append("§b (§e").append(cuboid.getVolume()).append("§b blocks)\n");
        }

        RegionCommandHelper.sendSuccess(ctx, Component.literal(info.toString()));
        // The result is the number of cuboids, so a region holding three cuboids yields 3. That
        // differs from the 1 or 0 returned by the other executors.
        return cuboids.size();
    }

    /**
     * /region cuboid <name> info <index>
     *
     * Displays detailed information about a specific cuboid.
     */
    private static int executeCuboidInfo(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        int index = IntegerArgumentType.getInteger(ctx, "index");

        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        // A null cuboid is treated as an invalid index; any index at or past the cuboid count is
        // expected to land here.
        Cuboid cuboid = region.getCuboid(index);
        if (cuboid == null) {
            RegionCommandHelper.sendFailure(ctx,
                new CommandMessageBuilder()
                    .error("✗ Cuboid ")
                    .highlight(String.valueOf(index))
                    .error(" not found in region '")
                    .highlight(name)
                    .error("'.")
                    .build()
            );
            return 0;
        }

        StringBuilder info = new StringBuilder();
        // For region "spawn" and index 2, the header reads "=== Cuboid Info: spawn[2] ===".
        info.append("§b=== Cuboid Info: §e").append(name).append("§b[§e").append(index).append("§b] ===\n");
        info.append("§bBounds: §7").append(cuboid.toDisplayString()).append("\n");
        info.append("§bVolume: §e").append(cuboid.getVolume()).append("§b blocks\n");
        info.append("§bMin corner: §7").append(RegionCommandHelper.formatPos(cuboid.getMinCorner())).append("\n");
        // The last line has no trailing newline, so the chat message ends without an empty line.
        info.append("§bMax corner: §7").append(RegionCommandHelper.formatPos(cuboid.getMaxCorner()));

        RegionCommandHelper.sendSuccess(ctx, Component.literal(info.toString()));
        return 1;
    }
}
