/*
 * Builds the region command tree when the command registration event fires. A single "region"
 * literal, gated on permission level 2, collects the edit, cuboid, visualization and admin
 * branches as children. It is registered only after all of them are attached. The management, tag
 * and rental builders are registered directly at the dispatcher root, so the level-2 gate on
 * "region" does not cover them.
 */
package world.landfall.landfallessentials.regions;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import world.landfall.landfallessentials.regions.commands.RegionAdminCommands;
import world.landfall.landfallessentials.regions.commands.RegionCuboidCommands;
import world.landfall.landfallessentials.regions.commands.RegionEditCommands;
import world.landfall.landfallessentials.regions.commands.RegionManagementCommands;
import world.landfall.landfallessentials.regions.commands.RegionRentalCommands;
import world.landfall.landfallessentials.regions.commands.RegionTagCommands;
import world.landfall.landfallessentials.regions.commands.RegionVisualizationCommands;

/**
 * Main command registration for region system
 */
@EventBusSubscriber(modid = "landfallessentials")
public class RegionCommands {
    
    /**
     * A command source below level 2 can neither see nor run "region" or any branch attached
     * beneath it.
     */
    private static final int ADMIN_PERMISSION = 2;

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // Every branch builder receives this same dispatcher.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // /region command with permission check
        LiteralArgumentBuilder<CommandSourceStack> regionCommand = Commands.literal("region")
                .requires(source -> source.hasPermission(ADMIN_PERMISSION));

        // Register management commands at root level
        dispatcher.register(RegionManagementCommands.register(dispatcher));
        
        // Register edit commands under /region
        regionCommand.then(RegionEditCommands.register(dispatcher));
        
        // Register tag commands at root level
        dispatcher.register(RegionTagCommands.register(dispatcher));
        
        // Register region command branches
        regionCommand.then(RegionCuboidCommands.register(dispatcher));
        // The order of these then calls does not matter among themselves. What matters is that
        // every branch is attached before dispatcher.register(regionCommand), because Brigadier
        // builds the node from the builder at registration time.
        regionCommand.then(RegionVisualizationCommands.register(dispatcher));
        regionCommand.then(RegionAdminCommands.register(dispatcher));
        
        // Register the root region command
        dispatcher.register(regionCommand);
        
        // Register rental commands at root level
        dispatcher.register(RegionRentalCommands.register(dispatcher));
    }
}
