/*
 * Builds the /karma command tree and registers it with Brigadier whenever the server fires
 * RegisterCommandsEvent. The bare command and "info" are open to every player, while "debug",
 * "get", "set" and "add" are limited to permission level 2. Every read and write goes through
 * static KarmaSystem calls, and this class keeps no state of its own. The self view and "get"
 * split the total karma into a whole part and a truncated two-digit fraction. "set" and "add"
 * message the affected players and also report back to the sender through sendSuccess.
 */
package world.landfall.landfallessentials.karma;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Contains commands for the karma system.
 */
@EventBusSubscriber
public class KarmaCommands {

    /**
     * Registers the karma commands.
     * 
     * @param event The command registration event.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // The class-level @EventBusSubscriber lets the event bus call this static method, and the
        // dispatcher it reads from receives the whole literal tree built below in a single
        // register call.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        
        // Register the main karma command
        dispatcher.register(Commands.literal("karma")
            // Command to get player's own karma
            .executes(ctx -> {
                // getPlayerOrException throws a CommandSyntaxException when the source is not a
                // player, such as the console, so the bare command fails for non-players instead
                // of continuing with a null player.
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                int karma = KarmaSystem.getKarma(player);
                double totalKarma = KarmaSystem.getTotalKarma(player);
                // The whole part comes from getKarma and the total from getTotalKarma, so their
                // difference is the pending fraction; for example, a total of 12.347 with karma 12
                // leaves 0.347.
                double fractionalPart = totalKarma - karma;
                
                // Get detailed karma information
                String donorLevel = KarmaSystem.getDonorLevel(player);
                boolean isVisible = KarmaSystem.isPlayerVisible(player);
                // GROUP_ACTIVITY_RADIUS is the 50 the info text promises ("within 50 blocks"); the
                // debug view passes it too. Change the text with it.
                int groupSize = KarmaSystem.calculateGroupBonus(player, KarmaSystem.GROUP_ACTIVITY_RADIUS);
                // The group size is printed as the bonus amount itself, and the donor bonus is a
                // double that goes into the text unformatted, so 0.5 appears as "+0.5".
                double donorBonus = KarmaSystem.getDonorBonus(player);
                
                // Format the status texts
                String visibilityStatus = isVisible ? "\u00a7aActive" : "\u00a7cInactive";
                // Zero nearby players falls to the red "Inactive" text, and any positive count
                // shows as "Active (+n)", so three players gives "Active (+3)".
                String groupStatus = groupSize > 0 ? "\u00a7aActive (+" + groupSize + ")" : "\u00a7cInactive";
                // Whether the donor line shows the level name depends only on the bonus being
                // positive; a stored level with a zero bonus still prints "None".
                String donorStatus = donorBonus > 0 ? "\u00a7a" + donorLevel + " (+" + donorBonus + ")" : "\u00a7cNone";
                
                // Format the main karma display
                String karmaDisplay;
                // Worked example: a fraction of 0.347 times 100 truncates to 34 and prints
                // "12.34", while 0.05 becomes 5 and %02d pads it to "05". A zero or negative
                // difference takes the else branch and always shows ".00".
                if (fractionalPart > 0) {
                    int fractionValue = (int)(fractionalPart * 100);
                    karmaDisplay = String.format("\u00a77%d\u00a78.%02d", karma, fractionValue);
                } else {
                    karmaDisplay = "\u00a77" + karma + "\u00a78.00";
                }
                
                // Send all messages to the player
                player.sendSystemMessage(
                    Component.literal("\u00a7eYour current Karma: " + karmaDisplay)
                );

                // The three status lines go out as separate system messages, each carrying its own
                // colour codes in the literal text.
                player.sendSystemMessage(
                    Component.literal("\u00a7eGroup Activity: " + groupStatus)
                );
                
                player.sendSystemMessage(
                    Component.literal("\u00a7eDonor Status: " + donorStatus)
                );
                                
                // Brigadier treats the returned integer as the command result, and every handler
                // here returns 1 on success.
                return 1;
            })
            
            // Command to show detailed karma information
            .then(Commands.literal("info").executes(ctx -> {
                // Like the bare command, "info" needs a player source because all of its output
                // goes to that player through sendSystemMessage.
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                
                player.sendSystemMessage(Component.literal("\u00a7e--- \u00a76Karma System Info \u00a7e---"));
                
                // Earning info
                player.sendSystemMessage(Component.literal("\u00a76How to Earn Karma:"));
                // These earning lines are fixed text. Nothing in this method reads the interval or
                // the bonus amounts, so they do not track any change made elsewhere.
                player.sendSystemMessage(Component.literal("\u00a77- \u00a7a+1 karma \u00a77every 60 seconds you are active (not AFK)."));
                player.sendSystemMessage(Component.literal("\u00a77- \u00a7aGroup Activity Bonus: \u00a7e+n \u00a77, with n being other players within \u00a7a50 blocks."));
                player.sendSystemMessage(Component.literal("\u00a77- \u00a7aDonor Bonus: \u00a77Additional karma to reward your contributions to server hosting costs."));
                player.sendSystemMessage(Component.literal("\u00a77  \u00a78(Managed through LuckPerms permissions)"));
                player.sendSystemMessage(Component.literal(" "));
                
                // Map visibility commands if BlueMap is available
                if (BlueMapIntegration.isAvailable()) {
                    // The map commands are listed only when BlueMapIntegration.isAvailable()
                    // returns true at the moment "info" runs, so the section appears or disappears
                    // with the integration.
                    player.sendSystemMessage(Component.literal("\u00a76Map Visibility Commands:"));
                    player.sendSystemMessage(Component.literal("\u00a77- \u00a7e/map \u00a77- Check your current visibility status"));
                    player.sendSystemMessage(Component.literal("\u00a77- \u00a7e/map show \u00a77- Show yourself on the web map"));
                    player.sendSystemMessage(Component.literal("\u00a77- \u00a7e/map hide \u00a77- Hide yourself from the web map"));
                    player.sendSystemMessage(Component.literal("\u00a77- \u00a7e/map toggle \u00a77- Toggle your visibility"));
                    player.sendSystemMessage(Component.literal(" "));
                }
                
                // How to use karma (admin commands)
                player.sendSystemMessage(Component.literal("\u00a76How to Use Karma \u00a77(Commands available to admins):"));
                
                // Get command
                Component getCommand = Component.literal("\u00a7a/karma get <player>")
                    .withStyle(style -> style.withClickEvent(new ClickEvent(
                        ClickEvent.Action.SUGGEST_COMMAND, "/karma get "
                    )).withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Get a player's karma points")
                    )));
                
                // Set command
                Component setCommand = Component.literal("\u00a7a/karma set <player> <amount>")
                    .withStyle(style -> style.withClickEvent(new ClickEvent(
                        ClickEvent.Action.SUGGEST_COMMAND, "/karma set "
                    )).withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Set a player's karma points")
                    )));
                
                // Add command
                Component addCommand = Component.literal("\u00a7a/karma add <player> <amount>")
                    .withStyle(style -> style.withClickEvent(new ClickEvent(
                        ClickEvent.Action.SUGGEST_COMMAND, "/karma add "
                    )).withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Add karma points to a player")
                    )));
                
                // Each admin entry uses SUGGEST_COMMAND, which fills the chat box with the prefix
                // without running it, plus a hover tooltip. The entries are shown to everyone, but
                // running them still requires the level-2 permission set below.
                player.sendSystemMessage(Component.literal("\u00a77- ").append(getCommand));
                player.sendSystemMessage(Component.literal("\u00a77- ").append(setCommand));
                player.sendSystemMessage(Component.literal("\u00a77- ").append(addCommand));
                
                return 1;
            }))
            
            // Debug command for troubleshooting
            .then(Commands.literal("debug")
                .requires(source -> source.hasPermission(2)) // Requires op level 2 (game masters)
                .executes(ctx -> {
                    // Because of the requires check, players below level 2 cannot see this node,
                    // and the bare "debug" form still needs a player source since it reports on
                    // the sender.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    
                    // Get integration statuses
                    String blueMapStatus = KarmaSystem.getBlueMapStatus();
                    // Both integration statuses are printed exactly as KarmaSystem returns them,
                    // with no interpretation added here.
                    String luckPermsStatus = KarmaSystem.getLuckPermsStatus();
                    
                    // Create detailed debug message
                    player.sendSystemMessage(Component.literal("\u00a7e--- \u00a76Karma System Debug \u00a7e---"));
                    player.sendSystemMessage(Component.literal("\u00a76BlueMap Integration: \u00a77" + blueMapStatus));
                    player.sendSystemMessage(Component.literal("\u00a76LuckPerms Integration: \u00a77" + luckPermsStatus));
                    
                    // Get current bonuses
                    boolean isVisible = KarmaSystem.isPlayerVisible(player);
                    // The same radius constant as the self view is used here, so "debug" and the
                    // plain command report the same group count.
                    int groupSize = KarmaSystem.calculateGroupBonus(player, KarmaSystem.GROUP_ACTIVITY_RADIUS);
                    String donorLevel = KarmaSystem.getDonorLevel(player);
                    double donorBonus = KarmaSystem.getDonorBonus(player);
                    // The total comes from calculateTotalBonus rather than from adding up the
                    // lines below, so if the displayed parts disagree with it, the difference lies
                    // in KarmaSystem.
                    double totalBonus = KarmaSystem.calculateTotalBonus(player);
                    
                    player.sendSystemMessage(Component.literal("\u00a76Current Bonuses:"));
                    // The base of 1.0 and the visibility value of 0.0 are hard-coded text, and
                    // only the visible or hidden word in brackets reflects the isVisible result.
                    player.sendSystemMessage(Component.literal("\u00a77- Base: \u00a7a1.0"));
                    player.sendSystemMessage(Component.literal("\u00a77- Visibility: \u00a7c0.0 \u00a77(" + (isVisible ? "visible" : "hidden") + ")"));
                    player.sendSystemMessage(Component.literal("\u00a77- Group Activity: \u00a7a+" + groupSize + " \u00a77(" + groupSize + " nearby players)"));
                    // An empty donor level is shown as "none"; a non-empty one is shown by name.
                    player.sendSystemMessage(Component.literal("\u00a77- Donor: \u00a7a+" + donorBonus + " \u00a77(" + (donorLevel.isEmpty() ? "none" : donorLevel) + ")"));
                    // %.2f rounds the total to two decimals, so 2.345 shows as "2.35", unlike the
                    // truncated karma display above.
                    player.sendSystemMessage(Component.literal("\u00a76Total Bonus: \u00a7a" + String.format("%.2f", totalBonus) + " karma per minute"));
                    
                    return 1;
                })
                // Add target argument to check other players
                .then(Commands.argument("target", EntityArgument.player())
                    .executes(ctx -> {
                        // EntityArgument.player() accepts a name or a selector that resolves to
                        // exactly one player, and getPlayer throws when it matches none, which
                        // aborts the command.
                        ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                        // The target branch still requires the sender to be a player, because its
                        // output goes through sendSystemMessage rather than through the command
                        // source.
                        ServerPlayer sender = ctx.getSource().getPlayerOrException();
                        
                        String donorLevel = KarmaSystem.getDonorLevel(target);
                        double donorBonus = KarmaSystem.getDonorBonus(target);
                        
                        sender.sendSystemMessage(Component.literal("\u00a7e--- \u00a76Debug for " + target.getName().getString() + " \u00a7e---"));
                        sender.sendSystemMessage(Component.literal("\u00a76UUID: \u00a77" + target.getUUID()));
                        sender.sendSystemMessage(Component.literal("\u00a76Donor Level: \u00a77" + (donorLevel.isEmpty() ? "none" : donorLevel)));
                        sender.sendSystemMessage(Component.literal("\u00a76Donor Bonus: \u00a77" + donorBonus));
                        
                        // Check LuckPerms directly
                        boolean lpAvailable = LuckPermsIntegration.isAvailable();
                        // Availability is queried directly on LuckPermsIntegration here instead of
                        // through the status string that the bare debug form prints.
                        sender.sendSystemMessage(Component.literal("\u00a76LuckPerms Available: \u00a77" + lpAvailable));
                        
                        // This handler writes nothing to the console itself; the line only tells
                        // the sender where to look.
                        sender.sendSystemMessage(Component.literal("\u00a7eCheck server console for detailed permission logs"));
                        
                        return 1;
                    })
                )
            )
            
            // Command to get another player's karma
            .then(Commands.literal("get")
                .requires(source -> source.hasPermission(2)) // Requires op level 2 (game masters)
                .then(Commands.argument("target", EntityArgument.player())
                    .executes(ctx -> {
                        // "get" works from the console because it reads the target from the
                        // argument and replies through the source rather than to a player.
                        ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                        int karma = KarmaSystem.getKarma(target);
                        double totalKarma = KarmaSystem.getTotalKarma(target);
                        // The fraction is formatted with the same truncating rule as the self
                        // view, so 3.999 shows as "3.99".
                        double fractionalPart = totalKarma - karma;
                        
                        // Format the fractional part as two decimal digits if it exists
                        String karmaDisplay;
                        if (fractionalPart > 0) {
                            int fractionValue = (int)(fractionalPart * 100);
                            karmaDisplay = String.format("\u00a77%d\u00a78.%02d", karma, fractionValue);
                        } else {
                            karmaDisplay = "\u00a77" + karma + "\u00a78.00";
                        }
                        
                        // Passing true to sendSuccess broadcasts the feedback to other operators
                        // as well as sending it to the source, and the supplier builds the message
                        // only when it is sent.
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("\u00a7e" + target.getName().getString() + 
                                "'s Karma: " + karmaDisplay),
                            true
                        );
                        return 1;
                    })))
            
            // Command to set a player's karma
            .then(Commands.literal("set")
                .requires(source -> source.hasPermission(2)) // Requires op level 2 (game masters)
                .then(Commands.argument("target", EntityArgument.player())
                    .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            // IntegerArgumentType.integer(0) rejects negative input at parse time,
                            // so this handler only ever receives amounts of zero or more.
                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                            
                            // The store happens before either message, so both notifications
                            // report the value passed in rather than a value read back afterwards.
                            KarmaSystem.setKarma(target, amount);
                            
                            // Notify the player that their karma has been set
                            target.sendSystemMessage(Component.literal("\u00a7eYour Karma has been set to: \u00a7a" + amount));
                            
                            // Notify the command executor
                            ctx.getSource().sendSuccess(
                                () -> Component.literal("\u00a7eSet Karma for " + target.getName().getString() + 
                                    " to \u00a7a" + amount),
                                true
                            );
                            
                            // The target is messaged even when the amount equals the old value;
                            // nothing here compares the two.
                            return 1;
                        }))))
            
            // Command to add karma to a player
            .then(Commands.literal("add")
                .requires(source -> source.hasPermission(2)) // Requires op level 2 (game masters)
                .then(Commands.argument("target", EntityArgument.player())
                    .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                        .executes(ctx -> {
                            // An amount of 0 passes the parser, and the target still receives an
                            // "increased by: 0" message whatever addKarma does with it.
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                            
                            // addKarma goes through KarmaSystem rather than straight to storage,
                            // which keeps this command on the same path as the rest of the system.
                            KarmaSystem.addKarma(target, amount);
                            
                            // Notify the player that their karma has been increased
                            target.sendSystemMessage(Component.literal("\u00a7eYour Karma has been increased by: \u00a7a" + amount));
                            
                            // Notify the command executor
                            ctx.getSource().sendSuccess(
                                () -> Component.literal("\u00a7eAdded \u00a7a" + amount + " \u00a7eKarma to " + 
                                    target.getName().getString()),
                                true
                            );
                            
                            return 1;
                        })))
                .then(Commands.literal("@a")
                    .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                        .executes(ctx -> {
                            // Brigadier prefers a matching literal over an argument on the same
                            // node, so "add @a <amount>" arrives here rather than at the
                            // selector-based target branch above.
                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                            
                            // Get all online players
                            var players = ctx.getSource().getServer().getPlayerList().getPlayers();
                            
                            // Add karma to each player
                            for (ServerPlayer player : players) {
                                // Each online player is updated and messaged one at a time inside
                                // the loop, and players who are offline are not touched.
                                KarmaSystem.addKarma(player, amount);
                                
                                // Notify each player
                                player.sendSystemMessage(
                                    Component.literal("\u00a7eYour Karma has been increased by: \u00a7a" + amount)
                                );
                            }
                            
                            // Notify the command executor
                            ctx.getSource().sendSuccess(
                                () -> Component.literal("\u00a7eAdded \u00a7a" + amount + " \u00a7eKarma to all players (" + 
                                    players.size() + " players affected)"),
                                true
                            );
                            
                            // The return stays 1 no matching how many players were updated; the
                            // count appears only in the feedback text.
                            return 1;
                        }))))
        );
    }
}
