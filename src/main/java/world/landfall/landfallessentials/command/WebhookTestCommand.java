/*
 * Registers the operator-only /webhooktest command, whose basic, conduit, tps and system
 * subcommands each push a fixed sample message through WebhookUtil so the Discord webhook setup
 * can be checked by hand. Each handler first confirms that webhooks are enabled and a non-blank
 * URL is set in Config, replying in red and returning 0 otherwise. The conduit and TPS handlers
 * also check that their alert type is turned on. On success a handler announces the send, calls
 * WebhookUtil, reports the message as sent and returns 1.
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
import world.landfall.landfallessentials.util.WebhookUtil;

@EventBusSubscriber(modid = "landfallessentials")
public class WebhookTestCommand {
    
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        
        // Level 2 on the root also covers every subcommand, since they can only be reached through
        // it. Running /webhooktest with no argument falls through to the basic test.
        dispatcher.register(Commands.literal("webhooktest")
            .requires(source -> source.hasPermission(2)) // Requires operator level 2
            .then(Commands.literal("basic")
                .executes(WebhookTestCommand::executeBasicTest))
            .then(Commands.literal("conduit")
                .executes(WebhookTestCommand::executeConduitTest))
            .then(Commands.literal("tps")
                .executes(WebhookTestCommand::executeTpsTest))
            .then(Commands.literal("system")
                .executes(WebhookTestCommand::executeSystemTest))
            .executes(WebhookTestCommand::executeBasicTest)); // Default is basic test
    }
    
    private static int executeBasicTest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        
        // Performs the same two checks as checkWebhookConfig, written inline.
        if (!Config.webhookEnabled) {
            source.sendSuccess(() -> Component.literal("§cWebhook is disabled in the configuration."), false);
            return 0;
        }
        
        // A URL made only of whitespace counts as unset, because it is trimmed before the
        // emptiness check.
        if (Config.webhookUrl == null || Config.webhookUrl.trim().isEmpty()) {
            source.sendSuccess(() -> Component.literal("§cWebhook URL is not configured."), false);
            return 0;
        }
        
        source.sendSuccess(() -> Component.literal("§eSending basic webhook test message..."), false);
        WebhookUtil.sendTestMessage();
        // This reply follows as soon as sendTestMessage returns; nothing here checks whether the
        // webhook accepted the message.
        source.sendSuccess(() -> Component.literal("§aBasic webhook test message sent! Check your Discord channel."), false);
        return 1;
    }
    
    private static int executeConduitTest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        
        if (!checkWebhookConfig(source)) {
            return 0;
        }
        
        if (!Config.alertConduitDestruction) {
            source.sendSuccess(() -> Component.literal("§cConduit destruction alerts are disabled in the configuration."), false);
            return 0;
        }
        
        source.sendSuccess(() -> Component.literal("§eSending test conduit destruction alert..."), false);
        // All arguments are fixed sample values, so the alert carries the same data every time it
        // is tested.
        WebhookUtil.sendConduitDestructionAlert(
            "Test Conduit of Testing",
            "TEST",
            123.5,
            64.0,
            -456.7,
            "minecraft:overworld",
            "webhook test"
        );
        source.sendSuccess(() -> Component.literal("§aTest conduit destruction alert sent! Check your Discord channel."), false);
        return 1;
    }
    
    private static int executeTpsTest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        
        if (!checkWebhookConfig(source)) {
            return 0;
        }
        
        // A threshold of zero or below is treated here as alerts off, the same case /tps shows as
        // Disabled.
        if (Config.alertTpsThreshold <= 0) {
            source.sendSuccess(() -> Component.literal("§cTPS alerts are disabled (threshold set to 0)."), false);
            return 0;
        }
        
        source.sendSuccess(() -> Component.literal("§eSending test TPS alerts..."), false);
        
        // Send warning alert
        WebhookUtil.sendTpsAlert(12.5, 13.2, false);
        
        // Send critical alert
        WebhookUtil.sendTpsAlert(8.1, 9.3, true);
        
        source.sendSuccess(() -> Component.literal("§aTest TPS alerts sent (warning + critical)! Check your Discord channel."), false);
        // Appends TpsMonitor's real statistics, so the fixed test numbers above can be told apart
        // from the server's live state.
        source.sendSuccess(() -> Component.literal("§7Current TPS stats: " + TpsMonitor.getTpsStats()), false);
        return 1;
    }
    
    private static int executeSystemTest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        
        if (!checkWebhookConfig(source)) {
            return 0;
        }
        
        source.sendSuccess(() -> Component.literal("§eSending test system alert..."), false);
        
        // Sends a SYSTEM_ERROR alert with a fixed title, a fixed description and six further
        // sample strings.
        WebhookUtil.sendSystemAlert(
            WebhookUtil.AlertType.SYSTEM_ERROR,
            "Test System Alert",
            "This is a test system alert to verify webhook functionality.",
            "Test Field",
            "Test Value",
            "Server",
            "Test Server",
            "Status",
            "Testing"
        );
        
        source.sendSuccess(() -> Component.literal("§aTest system alert sent! Check your Discord channel."), false);
        return 1;
    }
    
    /**
     * Shared gate for the conduit, tps and system tests. It reports the first failing condition to
     * the caller and returns false, so the caller returns 0 without contacting the webhook.
     */
    private static boolean checkWebhookConfig(CommandSourceStack source) {
        if (!Config.webhookEnabled) {
            source.sendSuccess(() -> Component.literal("§cWebhook is disabled in the configuration."), false);
            return false;
        }
        
        if (Config.webhookUrl == null || Config.webhookUrl.trim().isEmpty()) {
            source.sendSuccess(() -> Component.literal("§cWebhook URL is not configured."), false);
            return false;
        }
        
        return true;
    }
}
