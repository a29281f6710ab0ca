/*
 * Registers the mod's utility commands when RegisterCommandsEvent fires: /back, shortcuts for the
 * Ender Chest, crafting grid and anvil, and then the client approval commands. Each alias is a
 * separate literal with its own copy of the handler, so /enderchest and /ec, and /workbench, /wb
 * and /craft, have to be edited together. /back is gated by a LuckPerms node. The others require
 * permission level 0, which every source has, and reach only players because getPlayerOrException
 * fails the command for anything else. Each handler opens a server-side menu, awards the matching
 * vanilla statistic and sends a chat confirmation.
 */
package world.landfall.landfallessentials.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.Config;
import world.landfall.landfallessentials.death.DeathData;
import world.landfall.landfallessentials.death.DeathLocation;
import world.landfall.landfallessentials.karma.KarmaSystem;
import world.landfall.landfallessentials.menu.VirtualCraftingMenu;
import world.landfall.landfallessentials.moderation.ClientApprovalCommands;
import world.landfall.landfallessentials.util.LuckPermsUtil;

/**
 * Registry for the mod's utility commands
 */
@EventBusSubscriber(modid = "landfallessentials")
public class CommandRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandRegistry.class);
    /**
     * LuckPerms node checked for /back; the same string as the node in BackCommand.
     */
    private static final String PERMISSION_BACK = "landfallessentials.command.back";
    private static final String PERMISSION_ENDERCHEST = "landfallessentials.command.enderchest";
    private static final String PERMISSION_WORKBENCH = "landfallessentials.command.workbench";
    private static final String PERMISSION_ANVIL = "landfallessentials.command.anvil";

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        LOGGER.info("Registering Landfall Essentials utility commands...");

        // Register /back command
        registerBackCommand(dispatcher);

        // Register /enderchest and /ec commands
        registerEnderchestCommand(dispatcher);

        // Register /workbench, /wb, and /craft commands
        registerWorkbenchCommand(dispatcher);

        // Register /anvil command
        registerAnvilCommand(dispatcher);

        // Register client approval commands
        ClientApprovalCommands.register(dispatcher);

        LOGGER.info("Successfully registered utility commands");
    }

    /**
     * /back teleports to the stored death location once, charging Config.backCommandKarmaCost when
     * it is above zero.
     */
    private static void registerBackCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only players holding the LuckPerms node may run /back.
        dispatcher.register(
            Commands.literal("back")
                .requires(source -> {
                    // Non-player sources are refused and never see the command
                    return source.getPlayer() != null && LuckPermsUtil.hasPermission(source.getPlayer().getUUID(), PERMISSION_BACK);
                })
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    ServerLevel level = player.serverLevel();
                    // The record is looked up by UUID and may name a different dimension from the
                    // one the player is in now; that dimension is resolved further down.
                    DeathData deathData = DeathData.get(level);

                    // Get last death location
                    DeathLocation deathLocation = deathData.getDeathLocation(player.getUUID());

                    // No record, including after a previous successful /back cleared it, returns 0
                    // with nothing charged.
                    if (deathLocation == null) {
                        player.sendSystemMessage(Component.literal("§cYou have no previous death location recorded."));
                        return 0;
                    }

                    // Check karma cost
                    int karmaCost = Config.backCommandKarmaCost;
                    // Karma is checked before the dimension lookup but taken only after the
                    // teleport, so every earlier failure costs nothing.
                    if (karmaCost > 0 && !KarmaSystem.hasEnoughKarma(player, karmaCost)) {
                        player.sendSystemMessage(Component.literal("§cYou do not have enough karma to use /back. Cost: " + karmaCost + " karma."));
                        return 0;
                    }

                    // Get target dimension
                    ServerLevel targetLevel = player.getServer().getLevel(deathLocation.dimension());
                    // getLevel gives null for a dimension key the server has no level for; the
                    // record is kept so the player can retry.
                    if (targetLevel == null) {
                        player.sendSystemMessage(Component.literal("§cError: Could not find the dimension of your last death. It may no longer exist."));
                        return 0;
                    }

                    // Teleport player to death location
                    player.teleportTo(targetLevel, deathLocation.x(), deathLocation.y(), deathLocation.z(), player.getYRot(), player.getXRot());

                    // Deduct karma
                    if (karmaCost > 0) {
                        KarmaSystem.removeKarma(player, karmaCost);
                        player.sendSystemMessage(Component.literal("§aTeleported back to your last death location. " + karmaCost + " karma deducted."));
                    } else {
                        player.sendSystemMessage(Component.literal("§aTeleported back to your last death location."));
                    }

                    // Clear death location after using it
                    deathData.clearDeathLocation(player.getUUID());

                    // Clearing comes after the teleport and message, so a record is consumed only
                    // by a completed use, and the next /back takes the null branch.
                    return 1;
                })
        );

        LOGGER.debug("Registered /back command");
    }

    private static void registerEnderchestCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /enderchest command
        dispatcher.register(
            Commands.literal("enderchest")
                .requires(source -> source.hasPermission(0))
                .executes(context -> {
                    // getPlayerOrException throws a CommandSyntaxException for non-player sources,
                    // which Brigadier reports as a failed command.
                    ServerPlayer player = context.getSource().getPlayerOrException();

                    // The menu is backed by the player's own Ender Chest container, so edits land
                    // in their stored contents, laid out as three rows of nine like a placed Ender
                    // Chest.
                    player.openMenu(new SimpleMenuProvider(
                        (id, playerInventory, playerEntity) ->
                            ChestMenu.threeRows(id, playerInventory, player.getEnderChestInventory()),
                        Component.translatable("container.enderchest")
                    ));

                    // Recorded as if a real Ender Chest had been opened.
                    player.awardStat(Stats.OPEN_ENDERCHEST);
                    player.sendSystemMessage(Component.literal("§aOpened your Ender Chest."));

                    return 1;
                })
        );

        // /ec alias
        dispatcher.register(
            Commands.literal("ec")
                .requires(source -> source.hasPermission(0))
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();

                    // Same handler, statistic and message as /enderchest.
                    player.openMenu(new SimpleMenuProvider(
                        (id, playerInventory, playerEntity) ->
                            ChestMenu.threeRows(id, playerInventory, player.getEnderChestInventory()),
                        Component.translatable("container.enderchest")
                    ));

                    player.awardStat(Stats.OPEN_ENDERCHEST);
                    player.sendSystemMessage(Component.literal("§aOpened your Ender Chest."));

                    return 1;
                })
        );

        LOGGER.debug("Registered /enderchest and /ec commands");
    }

    private static void registerWorkbenchCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /workbench command
        dispatcher.register(
            Commands.literal("workbench")
                .requires(source -> source.hasPermission(0))
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();

                    // A new provider is built on each use so createMenu captures the player's
                    // level and block position at that moment.
                    MenuProvider menuProvider = new MenuProvider() {
                        @Override
                        public Component getDisplayName() {
                            return Component.translatable("container.crafting");
                        }

                        @Override
                        public VirtualCraftingMenu createMenu(int containerId, Inventory playerInventory, Player playerEntity) {
                            // The access records where the player stood when the menu opened;
                            // VirtualCraftingMenu receives it in place of a crafting table's
                            // position.
                            return new VirtualCraftingMenu(
                                containerId,
                                playerInventory,
                                ContainerLevelAccess.create(player.level(), player.blockPosition())
                            );
                        }
                    };

                    player.openMenu(menuProvider);
                    // Counted as a crafting table use in the player's statistics.
                    player.awardStat(Stats.INTERACT_WITH_CRAFTING_TABLE);
                    player.sendSystemMessage(Component.literal("§aOpened a workbench."));

                    return 1;
                })
        );

        // /wb alias
        dispatcher.register(
            Commands.literal("wb")
                .requires(source -> source.hasPermission(0))
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();

                    // Same provider, statistic and message as /workbench.
                    MenuProvider menuProvider = new MenuProvider() {
                        @Override
                        public Component getDisplayName() {
                            return Component.translatable("container.crafting");
                        }

                        @Override
                        public VirtualCraftingMenu createMenu(int containerId, Inventory playerInventory, Player playerEntity) {
                            return new VirtualCraftingMenu(
                                containerId,
                                playerInventory,
                                ContainerLevelAccess.create(player.level(), player.blockPosition())
                            );
                        }
                    };

                    player.openMenu(menuProvider);
                    player.awardStat(Stats.INTERACT_WITH_CRAFTING_TABLE);
                    player.sendSystemMessage(Component.literal("§aOpened a workbench."));

                    return 1;
                })
        );

        // /craft alias
        dispatcher.register(
            Commands.literal("craft")
                .requires(source -> source.hasPermission(0))
                .executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();

                    // Same provider as /workbench; the confirmation still names a workbench.
                    MenuProvider menuProvider = new MenuProvider() {
                        @Override
                        public Component getDisplayName() {
                            return Component.translatable("container.crafting");
                        }

                        @Override
                        public VirtualCraftingMenu createMenu(int containerId, Inventory playerInventory, Player playerEntity) {
                            return new VirtualCraftingMenu(
                                containerId,
                                playerInventory,
                                ContainerLevelAccess.create(player.level(), player.blockPosition())
                            );
                        }
                    };

                    player.openMenu(menuProvider);
                    player.awardStat(Stats.INTERACT_WITH_CRAFTING_TABLE);
                    player.sendSystemMessage(Component.literal("§aOpened a workbench."));

                    return 1;
                })
        );

        LOGGER.debug("Registered /workbench, /wb, and /craft commands");
    }

    private static void registerAnvilCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("anvil")
                .requires(source -> source.hasPermission(0))
                .executes(context -> {
                    // Non-player sources fail here, as in the other handlers.
                    ServerPlayer player = context.getSource().getPlayerOrException();

                    // ContainerLevelAccess.NULL gives the anvil no level or block, so there is no
                    // placed anvil for it to check or wear down.
                    player.openMenu(new SimpleMenuProvider(
                        (id, playerInventory, playerEntity) ->
                            new AnvilMenu(id, playerInventory, ContainerLevelAccess.NULL),
                        Component.translatable("container.repair")
                    ));

                    // Counted as an anvil use in the player's statistics.
                    player.awardStat(Stats.INTERACT_WITH_ANVIL);
                    player.sendSystemMessage(Component.literal("§aOpened an anvil."));

                    return 1;
                })
        );

        LOGGER.debug("Registered /anvil command");
    }
}
