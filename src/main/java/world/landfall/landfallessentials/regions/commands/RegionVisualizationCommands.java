/*
 * Builds the "visualize" command subtree, gated by a permission level, that toggles region
 * visualization for the sending player and handles the region wand. Wand commands give a wand to
 * the sender or a named online player, set the mode of the wand held in the main hand, and clear
 * its selection. Executors resolve the player through RegionCommandHelper and call into
 * RegionVisualizerNew, the wand item's static helpers or RegionWandData. Results are reported with
 * CommandMessageBuilder messages. The mode and clear commands act on the main-hand item stack, so
 * they require the wand to be held there.
 */
package world.landfall.landfallessentials.regions.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import world.landfall.landfallessentials.item.custom.RegionWandItem;
import world.landfall.landfallessentials.regions.RegionVisualizerNew;
import world.landfall.landfallessentials.regions.RegionWandData;
import world.landfall.landfallessentials.regions.util.CommandMessageBuilder;
import world.landfall.landfallessentials.regions.util.RegionCommandHelper;
import world.landfall.landfallessentials.registry.ModItems;

/**
 * Commands for region visualization and wand tools.
 * <ul>
 *   <li>visualize toggle</li>
 *   <li>visualize wand give [player], visualize wand mode &lt;mode&gt;, visualize wand clear</li>
 * </ul>
 */
public class RegionVisualizationCommands {

    /**
     * Permission level required by the root node; sources that fail hasPermission with this value
     * cannot use toggle or any wand subcommand.
     */
    private static final int ADMIN_PERMISSION = 2;

    public static LiteralArgumentBuilder<CommandSourceStack> register(
            CommandDispatcher<CommandSourceStack> dispatcher) {

        // The requires check on this root covers toggle and every wand subcommand. The four mode
        // literals each map to a fixed WandMode constant rather than taking a parsed argument.
        return Commands.literal("visualize")
                .requires(source -> source.hasPermission(ADMIN_PERMISSION))
                .then(Commands.literal("toggle")
                        .executes(RegionVisualizationCommands::executeToggleVisualization)
                )

                // visualize wand give [player]
                // visualize wand mode newcuboid|newregion|copypaste|delete
                // visualize wand clear
                .then(Commands.literal("wand")
                        .then(Commands.literal("give")
                                .executes(RegionVisualizationCommands::executeGiveWand)
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .executes(RegionVisualizationCommands::executeGiveWandToPlayer)
                                )
                        )
                        .then(Commands.literal("mode")
                                .then(Commands.literal("newcuboid")
                                        .executes(RegionVisualizationCommands::executeSetWandModeNewCuboid)
                                )
                                .then(Commands.literal("newregion")
                                        .executes(RegionVisualizationCommands::executeSetWandModeNewRegion)
                                )
                                .then(Commands.literal("copypaste")
                                        .executes(RegionVisualizationCommands::executeSetWandModeCopyPaste)
                                )
                                .then(Commands.literal("delete")
                                        .executes(RegionVisualizationCommands::executeSetWandModeDelete)
                                )
                        )
                        .then(Commands.literal("clear")
                                .executes(RegionVisualizationCommands::executeClearWandSelection)
                        )
                );
    }

    private static int executeToggleVisualization(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        // toggleVisualization returns this player's new state, which picks both the word in the
        // message and the command result.
        boolean enabled = RegionVisualizerNew.toggleVisualization(player);

        RegionCommandHelper.sendSuccess(ctx,
            new CommandMessageBuilder()
                .success("✓ Region visualization ")
                .highlight(enabled ? "enabled" : "disabled")
                .build());

        // Disabling still reports success but returns 0, so a result of 0 here means visualization
        // is now off, not that the command failed.
        return enabled ? 1 : 0;
    }

    // Wand commands
    private static int executeGiveWand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;
        // The self form and the named-player form both end in giveWandToPlayer with the original
        // command source, so feedback goes to whoever ran the command.
        return giveWandToPlayer(player, ctx.getSource());
    }

    private static int executeGiveWandToPlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String targetName = StringArgumentType.getString(ctx, "player");
        // Only online players are found by name; any other name gets the not-found failure and a
        // result of 0.
        ServerPlayer targetPlayer = ctx.getSource().getServer().getPlayerList().getPlayerByName(targetName);

        if (targetPlayer == null) {
            RegionCommandHelper.sendFailure(ctx,
                new CommandMessageBuilder()
                    .error("✗ Player '").highlight(targetName).error("' not found.")
                    .build());
            return 0;
        }

        return giveWandToPlayer(targetPlayer, ctx.getSource());
    }

    private static int giveWandToPlayer(ServerPlayer player, CommandSourceStack source) {
        // A new single wand stack is built on each call, so every successful give hands out
        // another wand.
        ItemStack wandStack = new ItemStack(ModItems.REGION_WAND.get());

        // Inventory.add returns false when the stack cannot be placed; that case is reported as a
        // full inventory and returns 0.
        if (player.getInventory().add(wandStack)) {
            // The true argument to CommandSourceStack.sendSuccess also broadcasts the message to
            // other operators, not just the sender.
            source.sendSuccess(() ->
                new CommandMessageBuilder()
                    .success("✓ Gave region wand to ")
                    .highlight(player.getName().getString())
                    .build(),
                true);
            try {
                // The recipient gets a separate notice unless they ran the command themselves; for
                // a console or other non-player source, isPlayer is false, the check
                // short-circuits, and the notice is sent.
                if (!source.isPlayer() || !source.getPlayerOrException().equals(player)) {
                    player.sendSystemMessage(
                        CommandMessageBuilder.successMsg(
                            "✓ You received a region wand! Use it to create and manage regions."));
                }
            } catch (CommandSyntaxException e) {
                // If getPlayerOrException throws, the recipient still receives the notice.
                player.sendSystemMessage(
                    CommandMessageBuilder.successMsg(
                        "✓ You received a region wand! Use it to create and manage regions."));
            }
            return 1;
        } else {
            source.sendFailure(new CommandMessageBuilder()
                    .error("✗ Could not give wand to ")
                    .highlight(player.getName().getString())
                    .error(" (inventory full)")
                    .build());
            return 0;
        }
    }

    private static int executeSetWandModeNewCuboid(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return setWandMode(ctx, RegionWandItem.WandMode.NEW_CUBOID);
    }

    private static int executeSetWandModeNewRegion(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return setWandMode(ctx, RegionWandItem.WandMode.NEW_REGION);
    }

    private static int executeSetWandModeCopyPaste(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return setWandMode(ctx, RegionWandItem.WandMode.COPY_PASTE);
    }

    private static int executeSetWandModeDelete(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return setWandMode(ctx, RegionWandItem.WandMode.DELETE);
    }

    private static int setWandMode(CommandContext<CommandSourceStack> ctx, RegionWandItem.WandMode mode) throws CommandSyntaxException {
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        // Only the main hand is checked; a wand held in the off hand is rejected with the holding
        // error.
        if (!(stack.getItem() instanceof RegionWandItem)) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg(
                "✗ You must be holding a region wand!"));
            return 0;
        }

        // The mode is written onto this item stack, so it travels with that wand rather than with
        // the player.
        RegionWandItem.setMode(stack, mode);

        RegionCommandHelper.sendSuccess(ctx, new CommandMessageBuilder()
                .success("✓ Set wand mode to ")
                .highlight(mode.getDisplayName())
                .build(),
            true);
        return 1;
    }

    private static int executeClearWandSelection(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = RegionCommandHelper.getPlayerOrFail(ctx);
        if (player == null) return 0;

        // Clears both the selection stored on the wand item and the player's wand data
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!(stack.getItem() instanceof RegionWandItem)) {
            RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg(
                "✗ You must be holding a region wand!"));
            return 0;
        }

        // The item is cleared first, then the player's data. Because the main-hand check above
        // returns early, a player who is not holding a wand keeps both selections.
        RegionWandItem.clearSelection(stack);
        RegionWandData.clearSelection(player);

        RegionCommandHelper.sendSuccess(ctx,
            CommandMessageBuilder.successMsg("✓ Cleared wand selection"), true);
        return 1;
    }
}
