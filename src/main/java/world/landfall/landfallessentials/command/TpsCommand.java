/*
 * Registers /tps on each command registration event. Running it with no argument prints a
 * color-coded snapshot of the current TPS, the five-minute average, the minimum and the maximum,
 * all read from TpsMonitor, plus the alert threshold status from Config. Running /tps reset clears
 * the data TpsMonitor has collected.
 */
package world.landfall.landfallessentials.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import world.landfall.landfallessentials.Config;
import world.landfall.landfallessentials.monitoring.TpsMonitor;

@EventBusSubscriber(modid = "landfallessentials")
public class TpsCommand {
    
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Permission level 1 on the root gates both branches, because reset can only be reached
        // through it; reset adds its own level 2 check on top. The root's executes runs the stats
        // view when no subcommand follows.
        dispatcher.register(Commands.literal("tps")
            .requires(source -> source.hasPermission(1)) // Permission level 1
            .then(Commands.literal("reset")
                .requires(source -> source.hasPermission(2)) // Reset requires op
                .executes(TpsCommand::executeReset))
            .executes(TpsCommand::executeStats));
    }
    
    /**
     * Reads all four values once into locals, so the printed lines form one snapshot and can be
     * captured by the message lambdas. Returns 1 as the Brigadier success count.
     */
    private static int executeStats(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        
        double currentTps = TpsMonitor.getCurrentTps();
        double averageTps = TpsMonitor.getAverageTps();
        double minTps = TpsMonitor.getMinTps();
        double maxTps = TpsMonitor.getMaxTps();
        
        // Color code the TPS values
        String currentColor = getTpsColor(currentTps);
        String averageColor = getTpsColor(averageTps);
        String minColor = getTpsColor(minTps);
        String maxColor = getTpsColor(maxTps);
        
        // The false flag keeps each line from being broadcast to other operators; only the caller
        // sees it.
        source.sendSuccess(() -> 
            Component.literal("§6=== TPS Statistics ==="), false);
        
        source.sendSuccess(() -> 
            Component.literal(String.format("§7Current TPS: %s%.2f", currentColor, currentTps)), false);
        
        source.sendSuccess(() -> 
            Component.literal(String.format("§75-Min Average: %s%.2f", averageColor, averageTps)), false);
        
        source.sendSuccess(() -> 
            Component.literal(String.format("§7Minimum: %s%.2f §7| Maximum: %s%.2f", 
                minColor, minTps, maxColor, maxTps)), false);
        
        // Show alert status
        if (Config.alertTpsThreshold > 0) {
            // Status is judged against the average, not the current reading. With a threshold of
            // 15.0 and an average of 14.2, the value shows red with [BELOW]; an average of exactly
            // 15.0 counts as OK.
            String thresholdColor = averageTps < Config.alertTpsThreshold ? "§c" : "§a";
            source.sendSuccess(() -> 
                Component.literal(String.format("§7Alert Threshold: %s%.1f %s(%s)", 
                    thresholdColor, Config.alertTpsThreshold,
                    averageTps < Config.alertTpsThreshold ? "§c[BELOW]" : "§a[OK]",
                    Config.webhookEnabled ? "Webhooks ON" : "Webhooks OFF")), false);
        } else {
            source.sendSuccess(() -> 
                Component.literal("§7Alert Threshold: §8Disabled"), false);
        }
        
        return 1;
    }
    
    private static int executeReset(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        
        TpsMonitor.reset();
        
        source.sendSuccess(() -> 
            Component.literal("§aTPS monitoring has been reset. New data will be collected starting now."), false);
        
        return 1;
    }
    
    /**
     * Maps TPS to a Minecraft formatting code through descending floor checks, and the first match
     * wins: 19 and above is green, down through 10 as red, and anything lower is dark red. For
     * example, 18.3 fails the 19.0 test and returns yellow.
     */
    private static String getTpsColor(double tps) {
        if (tps >= 19.0) return "§a"; // Green
        if (tps >= 17.0) return "§e"; // Yellow
        if (tps >= 15.0) return "§6"; // Gold
        if (tps >= 10.0) return "§c"; // Red
        return "§4"; // Dark red
    }
}
