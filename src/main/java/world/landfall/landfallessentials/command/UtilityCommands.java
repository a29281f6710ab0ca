/*
 * Builds /enderchest (alias /ec), /workbench (aliases /wb and /craft) and /anvil. Each opens a
 * container screen for the calling player with no block in the world, awards the matching vanilla
 * statistic and confirms in chat. Access to each command is checked through LuckPermsUtil, using
 * the player's UUID and a permission node held in the constants below. The registration method
 * takes a RegisterCommandsEvent and adds the commands to its dispatcher.
 */
package world.landfall.landfallessentials.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import world.landfall.landfallessentials.menu.VirtualCraftingMenu;
import world.landfall.landfallessentials.util.LuckPermsUtil;

public class UtilityCommands {
    // Permission nodes
    private static final String PERMISSION_ENDERCHEST = "landfallessentials.command.enderchest";
    private static final String PERMISSION_WORKBENCH = "landfallessentials.command.workbench";
    private static final String PERMISSION_ANVIL = "landfallessentials.command.anvil";

    // Not subscribed to any event bus
    private static void oldRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // /enderchest and /ec command
        var enderchestCommand = Commands.literal("enderchest")
                .requires(source -> source.getPlayer() != null && 
                         LuckPermsUtil.hasPermission(
                             source.getPlayer().getUUID(), 
                             PERMISSION_ENDERCHEST))
                .executes(context -> {
                    // getPlayerOrException would throw a CommandSyntaxException for a non-player
                    // source, a case the requires check above already screens out.
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // ChestMenu.threeRows wraps the player's own ender chest container directly,
                    // so items moved here change their stored ender chest contents. The provider
                    // lambda uses the command's player rather than its playerEntity argument.
                    player.openMenu(new SimpleMenuProvider(
                        (containerId, playerInventory, playerEntity) -> 
                            ChestMenu.threeRows(containerId, playerInventory, 
                                player.getEnderChestInventory()),
                        Component.translatable("container.enderchest")
                    ));
                    // Award ender chest usage stats
                    player.awardStat(Stats.OPEN_ENDERCHEST);
                    player.sendSystemMessage(Component.literal("§aOpened your Ender Chest."));
                    return 1;
                });

        dispatcher.register(enderchestCommand);
        // The alias is a separate literal node, so it repeats the permission predicate, because
        // requires is not inherited between nodes. It reuses the enderchest executor through
        // getCommand(), so both names behave the same.
        dispatcher.register(Commands.literal("ec")
                .requires(source -> source.getPlayer() != null && 
                         LuckPermsUtil.hasPermission(
                             source.getPlayer().getUUID(), 
                             PERMISSION_ENDERCHEST))
                .executes(enderchestCommand.getCommand()));

        // /workbench command with aliases
        var workbenchCommand = Commands.literal("workbench")
                .requires(source -> source.getPlayer() != null && 
                         LuckPermsUtil.hasPermission(
                             source.getPlayer().getUUID(), 
                             PERMISSION_WORKBENCH))
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    MenuProvider menuProvider = new MenuProvider() {
                        @Override
                        public Component getDisplayName() {
                            return Component.translatable("container.crafting");
                        }

                        @Override
                        public VirtualCraftingMenu createMenu(int windowId, Inventory playerInventory, Player playerEntity) {
                            // The menu gets a level access bound to the player's current level and
                            // block position, since there is no crafting table block to point at.
                            return new VirtualCraftingMenu(windowId, playerInventory, 
                                ContainerLevelAccess.create(player.level(), player.blockPosition()));
                        }
                    };
                    player.openMenu(menuProvider);
                    // Award workbench usage stats
                    player.awardStat(Stats.INTERACT_WITH_CRAFTING_TABLE);
                    player.sendSystemMessage(Component.literal("§aOpened a workbench."));
                    return 1;
                });

        dispatcher.register(workbenchCommand);
        // Register shorter aliases
        dispatcher.register(Commands.literal("wb")
                .requires(source -> source.getPlayer() != null && 
                         LuckPermsUtil.hasPermission(
                             source.getPlayer().getUUID(), 
                             PERMISSION_WORKBENCH))
                .executes(workbenchCommand.getCommand()));
        // Like /wb, /craft repeats the workbench permission check and shares the same executor.
        dispatcher.register(Commands.literal("craft")
                .requires(source -> source.getPlayer() != null && 
                         LuckPermsUtil.hasPermission(
                             source.getPlayer().getUUID(), 
                             PERMISSION_WORKBENCH))
                .executes(workbenchCommand.getCommand()));

        // /anvil command
        dispatcher.register(Commands.literal("anvil")
                .requires(source -> source.getPlayer() != null && 
                         LuckPermsUtil.hasPermission(
                             source.getPlayer().getUUID(), 
                             PERMISSION_ANVIL))
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // ContainerLevelAccess.NULL ties the anvil menu to no block position, so the
                    // menu does not depend on an anvil block existing where the player stands.
                    player.openMenu(new SimpleMenuProvider(
                        (containerId, inventory, playerEntity) -> new AnvilMenu(containerId, inventory, ContainerLevelAccess.NULL),
                        Component.translatable("container.anvil")
                    ));
                    // Award anvil usage stats
                    player.awardStat(Stats.INTERACT_WITH_ANVIL);
                    player.sendSystemMessage(Component.literal("§aOpened an anvil."));
                    return 1;
                }));
    }
}
