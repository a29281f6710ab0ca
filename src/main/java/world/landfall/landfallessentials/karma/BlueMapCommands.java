/*
 * Registers a /map command through which the executing player views or changes their own
 * visibility on BlueMap, with every read and write going through BlueMapIntegration. The bare
 * command reports the current status, while toggle, show and hide change it. Each handler first
 * checks that BlueMap is available, then sends a colour-coded chat message and returns 1 on
 * success or 0 otherwise.
 */
package world.landfall.landfallessentials.karma;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Commands for BlueMap integration.
 * Allows players to control their map visibility.
 */
@EventBusSubscriber
public class BlueMapCommands {

    /**
     * Runs when the server fires its command registration event; the class-level subscriber
     * annotation is what connects this static method to the event bus.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // /map command - show visibility status
        dispatcher.register(
            Commands.literal("map")
                .then(Commands.literal("toggle")
                    .executes(ctx -> {
                        // getPlayerOrException throws a command syntax exception for sources that
                        // are not players, such as the console, so every branch stops before any
                        // visibility logic runs.
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        return togglePlayerVisibility(player);
                    })
                )
                .then(Commands.literal("show")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        return setPlayerVisibility(player, true);
                    })
                )
                .then(Commands.literal("hide")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        return setPlayerVisibility(player, false);
                    })
                )
                .executes(ctx -> {
                    // Runs for the bare /map with no subcommand.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    return showMapStatus(player);
                })
        );
    }

    /**
     * Shows the current map visibility status.
     */
    private static int showMapStatus(ServerPlayer player) {
        // Checked first because isPlayerVisible falls back to true when BlueMap is absent; without
        // this guard a server without BlueMap would still report the player as visible.
        if (!BlueMapIntegration.isAvailable()) {
            player.sendSystemMessage(Component.literal("§cBlueMap is not available on this server."));
            return 0;
        }

        boolean isVisible = BlueMapIntegration.isPlayerVisible(player);
        String status = isVisible ? "§avisible" : "§chidden";

        player.sendSystemMessage(Component.literal("§eYou are currently " + status + " §eon the map."));
        player.sendSystemMessage(Component.literal("§7Use §e/map show§7, §e/map hide§7, or §e/map toggle§7 to change visibility."));

        return 1;
    }

    /**
     * Toggles the player's map visibility.
     */
    private static int togglePlayerVisibility(ServerPlayer player) {
        if (!BlueMapIntegration.isAvailable()) {
            player.sendSystemMessage(Component.literal("§cBlueMap is not available on this server."));
            return 0;
        }

        // isPlayerVisible also returns true when its reflective lookup throws, so after such an
        // error a toggle requests hidden.
        boolean currentVisibility = BlueMapIntegration.isPlayerVisible(player);
        boolean newVisibility = !currentVisibility;

        // setPlayerVisibility returns false if BlueMap became unavailable after the check above or
        // if the reflective call threw, and either case reaches the failure branch.
        if (BlueMapIntegration.setPlayerVisibility(player, newVisibility)) {
            String status = newVisibility ? "§avisible" : "§chidden";
            player.sendSystemMessage(Component.literal("§eYou are now " + status + " §eon the map."));
            return 1;
        } else {
            player.sendSystemMessage(Component.literal("§cFailed to change map visibility."));
            return 0;
        }
    }

    /**
     * Sets the player's map visibility.
     */
    private static int setPlayerVisibility(ServerPlayer player, boolean visible) {
        if (!BlueMapIntegration.isAvailable()) {
            player.sendSystemMessage(Component.literal("§cBlueMap is not available on this server."));
            return 0;
        }

        // Setting the value the player already has still reports success, because the integration
        // returns true without comparing against the current state.
        if (BlueMapIntegration.setPlayerVisibility(player, visible)) {
            String status = visible ? "§avisible" : "§chidden";
            player.sendSystemMessage(Component.literal("§eYou are now " + status + " §eon the map."));
            return 1;
        } else {
            player.sendSystemMessage(Component.literal("§cFailed to change map visibility."));
            return 0;
        }
    }
}
