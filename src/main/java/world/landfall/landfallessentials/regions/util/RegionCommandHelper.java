package world.landfall.landfallessentials.regions.util;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import world.landfall.landfallessentials.regions.Region;
import world.landfall.landfallessentials.regions.RegionManager;

/**
 * All helpers are static. The ...OrFail, validate and ensure methods send their own failure
 * message before returning null or false, so callers should only stop and must not send a second
 * error.
 */
public class RegionCommandHelper {

    /**
     * Get a region by name from command context, or fail with error message.
     * Extracts the region name argument and looks it up.
     *
     * @param ctx Command context containing the region name argument
     * @param paramName The name of the parameter containing the region name
     * @return The found region, or null if not found (error message already sent)
     */
    public static Region getRegionOrFail(CommandContext<CommandSourceStack> ctx, String paramName) {
        // paramName must match the name the string argument was registered under in the command
        // tree, or Brigadier throws instead of returning.
        String regionName = StringArgumentType.getString(ctx, paramName);
        Region region = RegionManager.getRegion(regionName);

        if (region == null) {
            ctx.getSource().sendFailure(
                new CommandMessageBuilder()
                    .error("✗ Region '")
                    .highlight(regionName)
                    .error("' does not exist.")
                    .build()
            );
            return null;
        }

        return region;
    }

    /**
     * Get the player who executed the command, or fail with error message.
     * Sends an error if the command was not executed by a player.
     *
     * @param ctx Command context
     * @return ServerPlayer if executed by player, null otherwise (error message already sent)
     */
    public static ServerPlayer getPlayerOrFail(CommandContext<CommandSourceStack> ctx) {
        try {
            // Throws CommandSyntaxException when the source has no player entity, such as the
            // server console or a command block. Here that becomes a message plus null.
            return ctx.getSource().getPlayerOrException();
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(CommandMessageBuilder.errorMsg("✗ This command can only be used by players."));
            return null;
        }
    }

    /**
     * Validate a region name for correctness.
     * Valid names: letters, numbers, underscores, and hyphens only.
     *
     * @param name The region name to validate
     * @return true if valid, false otherwise
     */
    public static boolean isValidRegionName(String name) {
        // Guards against null before calling matches(). Blank names would fail the pattern anyway.
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        // Allow alphanumeric, underscore, and hyphen
        return name.matches("^[a-zA-Z0-9_-]+$");
    }

    /**
     * Validate a region name and send error message if invalid.
     * Convenience method that combines validation with error messaging.
     *
     * @param ctx Command context for error messaging
     * @param name The region name to validate
     * @return true if valid, false if invalid (error message already sent)
     */
    public static boolean validateRegionName(CommandContext<CommandSourceStack> ctx, String name) {
        if (!isValidRegionName(name)) {
            ctx.getSource().sendFailure(
                new CommandMessageBuilder()
                    .error("✗ Invalid region name '")
                    .highlight(name)
                    .error("'. Use only letters, numbers, underscores, and hyphens.")
                    .build()
            );
            return false;
        }
        return true;
    }

    /**
     * Check if a region with the given name already exists.
     * Sends error message if region exists.
     *
     * @param ctx Command context for error messaging
     * @param name The region name to check
     * @return true if region doesn't exist (safe to create), false if exists (error sent)
     */
    public static boolean ensureRegionDoesNotExist(CommandContext<CommandSourceStack> ctx, String name) {
        // This only checks the current state. It creates nothing and reserves no name.
        if (RegionManager.getRegion(name) != null) {
            ctx.getSource().sendFailure(
                new CommandMessageBuilder()
                    .error("✗ Region '")
                    .highlight(name)
                    .error("' already exists.")
                    .build()
            );
            return false;
        }
        return true;
    }

    /**
     * Format a block position for display.
     *
     * @param pos The block position
     * @return Formatted string "(x, y, z)"
     */
    public static String formatPos(BlockPos pos) {
        // For example, BlockPos(10, -5, 3) gives "(10, -5, 3)". Negative coordinates keep their
        // sign.
        return String.format("(%d, %d, %d)", pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Format a dimension ResourceLocation for display, stripping the "minecraft:" prefix.
     *
     * @param dimension The dimension location
     * @return Formatted dimension name (e.g., "overworld" instead of "minecraft:overworld")
     */
    public static String formatDimension(ResourceLocation dimension) {
        String dim = dimension.toString();
        // Only the vanilla namespace is stripped: "minecraft:the_nether" becomes "the_nether".
        // "othermod:the_nether" keeps its namespace, so it stays distinct.
        if (dim.startsWith("minecraft:")) {
            return dimension.getPath();
        }
        return dim;
    }

    /**
     * Send a success message to the command source.
     * Convenience wrapper that avoids lambda boilerplate.
     *
     * @param ctx Command context
     * @param message The message to send
     * @param broadcast Whether to broadcast to ops
     */
    public static void sendSuccess(CommandContext<CommandSourceStack> ctx, Component message, boolean broadcast) {
        // sendSuccess takes a supplier. The message is built already, so the lambda only returns
        // it. broadcast is passed through unchanged.
        ctx.getSource().sendSuccess(() -> message, broadcast);
    }

    /**
     * Send a success message to the command source (no broadcast).
     *
     * @param ctx Command context
     * @param message The message to send
     */
    public static void sendSuccess(CommandContext<CommandSourceStack> ctx, Component message) {
        // Never broadcasts; the message goes to the executing source only.
        sendSuccess(ctx, message, false);
    }

    /**
     * Send a failure message to the command source.
     *
     * @param ctx Command context
     * @param message The message to send
     */
    public static void sendFailure(CommandContext<CommandSourceStack> ctx, Component message) {
        ctx.getSource().sendFailure(message);
    }

    /**
     * Create a clickable region name component that suggests a command when clicked.
     *
     * @param regionName The name to display
     * @param suggestedCommand The command to suggest (will populate chat input)
     * @return Interactive component
     */
    public static Component createClickableRegionName(String regionName, String suggestedCommand) {
        // SUGGEST_COMMAND only fills the player's chat input and never runs the command. The click
        // and hover events are added to the yellow style, not substituted for it.
        return Component.literal(regionName)
            .withStyle(ChatFormatting.YELLOW)
            .withStyle(style -> style
                .withClickEvent(new ClickEvent(
                    ClickEvent.Action.SUGGEST_COMMAND,
                    suggestedCommand
                ))
                .withHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    Component.literal("Click to suggest command")
                ))
            );
    }
}
