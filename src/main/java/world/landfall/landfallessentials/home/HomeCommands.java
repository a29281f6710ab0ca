/*
 * Registers six player chat commands for managing saved home locations and turns the results of
 * HomeSystem calls into coloured chat messages. registerCommands runs on the command registration
 * event and wires each command to a private handler, passing "default" when /home, /sethome or
 * /delhome are typed without a name. Each handler resolves the source to a player, reads or
 * changes home state through HomeSystem, and returns 1 on success or 0 otherwise as the Brigadier
 * command result. Any exception inside a handler is reported as the same "only a player" failure.
 * Config values and HomeLuckPermsIntegration bonus counts only shape message wording and numbers
 * here.
 */
package world.landfall.landfallessentials.home;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import world.landfall.landfallessentials.Config;

@EventBusSubscriber
public class HomeCommands {
    
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // The same dispatcher receives all six trees, so each literal below must stay unique or a
        // later register call merges into an earlier node.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        
        // /home [name] - Teleport to home
        dispatcher.register(Commands.literal("home")
            .executes(ctx -> teleportToHome(ctx, "default"))
            .then(Commands.argument("name", StringArgumentType.word())
                .executes(ctx -> {
                    // The key "name" must match the one given to Commands.argument above, or
                    // getString throws at run time. word() accepts only a single unquoted token,
                    // so home names containing spaces can never reach the handlers.
                    String homeName = StringArgumentType.getString(ctx, "name");
                    return teleportToHome(ctx, homeName);
                })));
        
        // /homes - List all your homes and show help
        dispatcher.register(Commands.literal("homes")
            .executes(HomeCommands::listHomes));
        
        // /sethome [name] - Set a home at current location
        dispatcher.register(Commands.literal("sethome")
            .executes(ctx -> setHome(ctx, "default"))
            .then(Commands.argument("name", StringArgumentType.word())
                .executes(ctx -> {
                    String homeName = StringArgumentType.getString(ctx, "name");
                    return setHome(ctx, homeName);
                })));
        
        // /delhome [name] - Delete a specific home
        dispatcher.register(Commands.literal("delhome")
            .executes(ctx -> deleteHome(ctx, "default"))
            .then(Commands.argument("name", StringArgumentType.word())
                .executes(ctx -> {
                    String homeName = StringArgumentType.getString(ctx, "name");
                    return deleteHome(ctx, homeName);
                })));
        
        // /clearhomes - Remove all homes
        dispatcher.register(Commands.literal("clearhomes")
            .executes(HomeCommands::clearHomes));
        
        // /homeinfo <name> - Get info about a specific home
        dispatcher.register(Commands.literal("homeinfo")
            .then(Commands.argument("name", StringArgumentType.word())
                .executes(ctx -> {
                    // /homeinfo has no bare executes on its literal, so Brigadier rejects it
                    // without a name instead of falling back to "default".
                    String homeName = StringArgumentType.getString(ctx, "name");
                    return showHomeInfo(ctx, homeName);
                })));
    }
    
    /**
     * Runs three pre-checks in order (exists, not disabled, within the limit) before asking
     * HomeSystem to move the player. The pre-checks give detailed guidance; the switch further
     * down still maps the same failure outcomes in case HomeSystem reports them itself.
     */
    private static int teleportToHome(CommandContext<CommandSourceStack> ctx, String homeName) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            
            // Check if home exists
            Home home = HomeSystem.getHome(player, homeName);
            // Null means the player has no home under this exact name; only the "default" case
            // adds a hint pointing to /sethome.
            if (home == null) {
                if (homeName.equals("default")) {
                    player.sendSystemMessage(Component.literal("§cYou don't have a default home set. Use §6/sethome§c to create one."));
                } else {
                    player.sendSystemMessage(Component.literal("§cYou don't have a home named \"" + homeName + "\"."));
                }
                return 0;
            }
            
            // Check if home is disabled (bed destroyed)
            if (home.isDisabled()) {
                // The home is refused either way; the config flag only chooses whether to explain
                // the bed rule and how to restore it.
                if (Config.requireBedForHomes) {
                    player.sendSystemMessage(Component.literal("§cYour home \"" + homeName + "\" is disabled because its bed was destroyed."));
                    player.sendSystemMessage(Component.literal("§ePlace a bed at the same location to re-enable this home."));
                } else {
                    player.sendSystemMessage(Component.literal("§cYour home \"" + homeName + "\" is currently disabled."));
                }
                return 0;
            }
            
            // Check if home is accessible (not locked due to home limit changes)
            if (!HomeSystem.isHomeAccessible(player, homeName)) {
                // The limit is re-read only for the message. For example, maxHomes 1 prints
                // "allows 1 home." and maxHomes 3 prints "allows 3 homes.".
                int maxHomes = HomeSystem.getMaxHomes(player);
                player.sendSystemMessage(Component.literal("§cYou can't teleport to \"" + homeName + "\" as it exceeds your home limit."));
                player.sendSystemMessage(Component.literal("§cYour current limit allows " + maxHomes + " home" + (maxHomes != 1 ? "s" : "") + "."));
                player.sendSystemMessage(Component.literal("§eGet bonus homes through donations or delete other homes to access this home."));
                return 0;
            }
            
            // Try to teleport
            HomeSystem.HomeTeleportResult result = HomeSystem.teleportToHome(player, homeName);
            
            // Only SUCCESS returns 1; every other outcome sends a message and returns 0, so
            // command chains treat them as failures.
            switch (result) {
                case SUCCESS:
                    if (homeName.equals("default")) {
                        player.sendSystemMessage(Component.literal("§aWelcome home!"));
                    } else {
                        player.sendSystemMessage(Component.literal("§aWelcome to your home \"" + homeName + "\"!"));
                    }
                    return 1;
                case ON_COOLDOWN:
                    // The remaining time is queried after the attempt is refused; for example 1
                    // prints "1 second" and 45 prints "45 seconds".
                    long remaining = HomeSystem.getRemainingCooldown(player);
                    player.sendSystemMessage(Component.literal("§cYou must wait " + remaining + " second" + (remaining != 1 ? "s" : "") + " before teleporting to a home again."));
                    return 0;
                case HOME_NOT_FOUND:
                    player.sendSystemMessage(Component.literal("§cHome not found."));
                    return 0;
                case HOME_DISABLED:
                    player.sendSystemMessage(Component.literal("§cThis home is disabled because its bed was destroyed."));
                    return 0;
                case HOME_LOCKED:
                    player.sendSystemMessage(Component.literal("§cThis home is currently locked due to your home limit."));
                    return 0;
                case DIMENSION_NOT_FOUND:
                    player.sendSystemMessage(Component.literal("§cThe dimension for this home no longer exists."));
                    return 0;
                case TELEPORT_FAILED:
                    player.sendSystemMessage(Component.literal("§cTeleportation failed. Please try again."));
                    return 0;
                // Catches any result constant not listed above, so a newly added outcome still
                // produces a message rather than silence.
                default:
                    player.sendSystemMessage(Component.literal("§cAn error occurred while teleporting."));
                    return 0;
            }
            
        } catch (Exception e) {
            // This catch covers every exception in the block, including ones from HomeSystem, not
            // only getPlayerOrException on a non-player source.
            ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player."));
            return 0;
        }
    }
    
    /**
     * Always prints the help block, limit and cooldown lines first, then the home list and counts
     * of disabled and locked homes. It returns 1 even when the player has no homes, because the
     * help was still shown.
     */
    private static int listHomes(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            // Both maps are fetched once and reused, so every count and status in this listing
            // comes from the same snapshot.
            Map<String, Home> allHomes = HomeSystem.getPlayerHomes(player);
            Map<String, Home> accessibleHomes = HomeSystem.getAccessibleHomes(player);
            int homeCount = allHomes.size();
            int maxHomes = HomeSystem.getMaxHomes(player);
            
            // Always show help first
            player.sendSystemMessage(Component.literal("§e--- §6Home System Commands §e---"));
            player.sendSystemMessage(Component.literal("§6/home [name] §7- Teleport to a home (default if no name)"));
            player.sendSystemMessage(Component.literal("§6/sethome [name] §7- Set a home at your current location"));
            player.sendSystemMessage(Component.literal("§6/delhome [name] §7- Delete a specific home"));
            player.sendSystemMessage(Component.literal("§6/homes §7- List all your homes and show this help"));
            player.sendSystemMessage(Component.literal("§6/homeinfo <name> §7- Get detailed info about a home"));
            
            // The bed note appears only when bed-based homes are enforced; the radius in the text
            // is fixed wording, not read from Config.
            if (Config.requireBedForHomes) {
                player.sendSystemMessage(Component.literal("§eNote: Homes must be set within 2 blocks of a bed. One home per bed."));
            }
            
            // Display home limit information
            int bonusHomes = HomeLuckPermsIntegration.getBonusHomes(player);
            // With a bonus the line shows a breakdown; for example defaultMaxHomes 3 and bonus 2
            // print "5 homes (3 base + 2 bonus)" when HomeSystem reports maxHomes 5. The base
            // shown is Config.defaultMaxHomes itself, not derived from maxHomes.
            if (bonusHomes > 0) {
                player.sendSystemMessage(Component.literal("§eYou can set up to §6" + maxHomes + " homes§e (§a" + Config.defaultMaxHomes + " base + " + bonusHomes + " bonus§e)."));
            } else {
                player.sendSystemMessage(Component.literal("§eYou can set up to §6" + maxHomes + " homes§e."));
            }
            
            // Display cooldown information
            long cooldownTime = HomeSystem.getCooldownTime(player);
            long defaultCooldown = Config.defaultHomeCooldown;
            // Any per-player cooldown that differs from the config default is labelled as an
            // override; for example default 60 and player value 30 print "30 seconds (override
            // active)".
            if (cooldownTime != defaultCooldown) {
                player.sendSystemMessage(Component.literal("§eCooldown between teleports: §6" + cooldownTime + " second" + (cooldownTime != 1 ? "s" : "") + "§e (§aoverride active§e)"));
            } else {
                player.sendSystemMessage(Component.literal("§eCooldown between teleports: §6" + cooldownTime + " second" + (cooldownTime != 1 ? "s" : "")));
            }
            
            // The countdown line appears only while a cooldown is running.
            if (HomeSystem.isOnCooldown(player)) {
                long remaining = HomeSystem.getRemainingCooldown(player);
                player.sendSystemMessage(Component.literal("§eYou can teleport to a home in: §6" + remaining + " second" + (remaining != 1 ? "s" : "")));
            }
            
            // An empty home map ends the listing here after the help and limit lines.
            if (homeCount == 0) {
                player.sendSystemMessage(Component.literal("§eYou don't have any homes set yet."));
                return 1;
            }
            
            // The header counts accessible homes, not all homes; four homes with three accessible
            // and a limit of three print "3/3".
            player.sendSystemMessage(Component.literal("§eYour homes (§6" + accessibleHomes.size() + "/" + maxHomes + "§e):"));
            
            // Sort homes with default first, then alphabetically
            Set<String> homeNames = allHomes.keySet();
            
            // Display default home first if it exists
            if (allHomes.containsKey("default")) {
                // "default" is printed ahead of the sorted names so it always heads the list
                // regardless of alphabetical order.
                Home defaultHome = allHomes.get("default");
                // The accessibility flag passed to both helpers comes from the accessible map, so
                // colour and suffix match the same snapshot.
                String status = getHomeStatusColor(defaultHome, accessibleHomes.containsKey("default"));
                player.sendSystemMessage(Component.literal(status + "default§e: §a" + 
                    String.format("%.1f", defaultHome.getX()) + "§e, §a" +
                    String.format("%.1f", defaultHome.getY()) + "§e, §a" +
                    String.format("%.1f", defaultHome.getZ()) + "§e in §a" +
                    defaultHome.getDimensionDisplayName() + getHomeStatusSuffix(defaultHome, accessibleHomes.containsKey("default"))));
            }
            
            // Display other homes alphabetically
            homeNames.stream()
                .filter(name -> !name.equals("default"))
                .sorted(String::compareToIgnoreCase)
                .forEach(name -> {
                    // Runs for each non-default name in case-insensitive order, so "attic" prints
                    // before "Base". Coordinates are formatted to one decimal place.
                    Home home = allHomes.get(name);
                    boolean isAccessible = accessibleHomes.containsKey(name);
                    String status = getHomeStatusColor(home, isAccessible);
                    player.sendSystemMessage(Component.literal(status + name + "§e: §a" +
                        String.format("%.1f", home.getX()) + "§e, §a" +
                        String.format("%.1f", home.getY()) + "§e, §a" +
                        String.format("%.1f", home.getZ()) + "§e in §a" +
                        home.getDimensionDisplayName() + getHomeStatusSuffix(home, isAccessible)));
                });
            
            // Disabled homes are counted from the full map regardless of accessibility.
            int disabledCount = (int) allHomes.values().stream().filter(Home::isDisabled).count();
            // Locked is what remains after removing accessible and disabled homes; for example 5
            // homes with 2 accessible and 1 disabled give 2 locked. This subtraction relies on
            // disabled homes being absent from the accessible map.
            int lockedCount = homeCount - accessibleHomes.size() - disabledCount;
            
            if (disabledCount > 0) {
                player.sendSystemMessage(Component.literal("§c" + disabledCount + " home" + (disabledCount != 1 ? "s are" : " is") + " disabled due to missing beds."));
            }
            
            if (lockedCount > 0) {
                // Both the locked count and the limit are pluralised separately, so 1 locked home
                // with a limit of 2 prints "1 home is locked ... allows 2 homes.".
                player.sendSystemMessage(Component.literal("§8" + lockedCount + " home" + (lockedCount != 1 ? "s are" : " is") + " locked because your current limit only allows " + maxHomes + " home" + (maxHomes != 1 ? "s" : "") + "."));
                player.sendSystemMessage(Component.literal("§eGet bonus homes through donations to access locked homes, or delete some to set new ones."));
            }
            
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player."));
            return 0;
        }
        // Reached only for a non-empty listing; the empty case returned 1 earlier.
        return 1;
    }
    
    /**
     * Disabled is checked before locked, so a home that is both disabled and over the limit shows
     * red, never dark gray.
     */
    private static String getHomeStatusColor(Home home, boolean isAccessible) {
        if (home.isDisabled()) {
            return "§c"; // Red for disabled
        } else if (!isAccessible) {
            return "§8"; // Dark gray for locked
        } else {
            return "§6"; // Gold for accessible
        }
    }
    
    /**
     * The bracketed tag follows the same precedence as getHomeStatusColor, so the colour and the
     * tag always agree.
     */
    private static String getHomeStatusSuffix(Home home, boolean isAccessible) {
        if (home.isDisabled()) {
            return " §c[DISABLED]";
        } else if (!isAccessible) {
            return " §8[LOCKED]";
        } else {
            // Accessible homes get no tag, so their line ends with the dimension name.
            return "";
        }
    }
    
    /**
     * Delegates all validation and storage to HomeSystem.setHome and only reports its result.
     */
    private static int setHome(CommandContext<CommandSourceStack> ctx, String homeName) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            
            HomeSystem.HomeSetResult result = HomeSystem.setHome(player, homeName);
            
            switch (result) {
                case CREATED:
                    // The reported coordinates and dimension are the player's current position,
                    // not values read back from the stored Home. getPath drops the namespace, so
                    // "minecraft:overworld" shows as "overworld".
                    player.sendSystemMessage(Component.literal("§aHome \"" + homeName + "\" set at " + 
                        String.format("%.1f", player.getX()) + ", " +
                        String.format("%.1f", player.getY()) + ", " +
                        String.format("%.1f", player.getZ()) + " in " +
                        player.level().dimension().location().getPath()));
                    
                    // Show remaining home slots if any
                    int accessibleCount = HomeSystem.getAccessibleHomes(player).size();
                    int maxHomes = HomeSystem.getMaxHomes(player);
                    // Slots left are max minus accessible homes; with max 3 and 3 accessible the
                    // result is 0, which prints the "used all" line, as does any negative value.
                    int remaining = maxHomes - accessibleCount;
                    if (remaining > 0) {
                        player.sendSystemMessage(Component.literal("§eYou can set " + remaining + " more home" + (remaining != 1 ? "s" : "") + "."));
                    } else {
                        player.sendSystemMessage(Component.literal("§eYou've used all your available home slots."));
                    }
                    return 1;
                    
                case UPDATED:
                    // An update reports the new position only; no slot count is shown.
                    player.sendSystemMessage(Component.literal("§aHome \"" + homeName + "\" updated at " + 
                        String.format("%.1f", player.getX()) + ", " +
                        String.format("%.1f", player.getY()) + ", " +
                        String.format("%.1f", player.getZ()) + " in " +
                        player.level().dimension().location().getPath()));
                    return 1;
                    
                case INVALID_NAME:
                    // The length limit in the text is read from Config; the actual name check
                    // happens inside HomeSystem.
                    player.sendSystemMessage(Component.literal("§cInvalid home name. Names must be 1-" + Config.maxHomeNameLength + " characters and contain only letters, numbers, underscores, and hyphens."));
                    return 0;
                    
                case NO_BED_NEARBY:
                    player.sendSystemMessage(Component.literal("§cYou must be within 2 blocks of a bed to set a home."));
                    return 0;
                    
                case BED_ALREADY_CLAIMED:
                    player.sendSystemMessage(Component.literal("§cThis bed is already claimed by another player."));
                    return 0;
                    
                case BED_HAS_DIFFERENT_HOME:
                    player.sendSystemMessage(Component.literal("§cThis bed already has a different home associated with it."));
                    return 0;
                    
                case LIMIT_REACHED:
                    // The limit is re-read for the message; the donation hint appears only when
                    // the player has no bonus homes at all.
                    int maxHomesLimit = HomeSystem.getMaxHomes(player);
                    player.sendSystemMessage(Component.literal("§cYou've reached your home limit (" + maxHomesLimit + "). Delete an existing home before creating a new one."));
                    int bonusHomes = HomeLuckPermsIntegration.getBonusHomes(player);
                    if (bonusHomes == 0) {
                        player.sendSystemMessage(Component.literal("§eGet bonus homes through donations to increase your limit."));
                    }
                    return 0;
                default:
                    // Any result constant not handled above falls back to this generic failure.
                    player.sendSystemMessage(Component.literal("§cFailed to set home due to an error."));
                    return 0;
            }
            
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player."));
            return 0;
        }
    }
    
    /**
     * Checks existence locally first so it can send a "default"-specific message. A false return
     * from HomeSystem.deleteHome after that point is reported as a generic failure.
     */
    private static int deleteHome(CommandContext<CommandSourceStack> ctx, String homeName) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            
            // Check if home exists
            Map<String, Home> homes = HomeSystem.getPlayerHomes(player);
            if (!homes.containsKey(homeName)) {
                if (homeName.equals("default")) {
                    player.sendSystemMessage(Component.literal("§cYou don't have a default home to delete."));
                } else {
                    player.sendSystemMessage(Component.literal("§cYou don't have a home named \"" + homeName + "\"."));
                }
                return 0;
            }
            
            boolean success = HomeSystem.deleteHome(player, homeName);
            if (success) {
                if (homeName.equals("default")) {
                    player.sendSystemMessage(Component.literal("§aDeleted your default home."));
                } else {
                    player.sendSystemMessage(Component.literal("§aDeleted home \"" + homeName + "\"."));
                }
                
                // Check if player can now access other homes
                Map<String, Home> allHomes = HomeSystem.getPlayerHomes(player);
                Map<String, Home> accessibleHomes = HomeSystem.getAccessibleHomes(player);
                if (allHomes.size() > accessibleHomes.size()) {
                    player.sendSystemMessage(Component.literal("§eYou still have locked homes. Use §6/homes§e to see which ones are now accessible."));
                }
                
                return 1;
            } else {
                player.sendSystemMessage(Component.literal("§cFailed to delete home."));
                return 0;
            }
            
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player."));
            return 0;
        }
    }
    
    /**
     * Removes every home the player has after checking that at least one exists.
     */
    private static int clearHomes(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            
            // The count is read before clearing, because afterwards it would be zero; one home
            // prints "All 1 home has been cleared.".
            int homeCount = HomeSystem.getHomeCount(player);
            if (homeCount == 0) {
                player.sendSystemMessage(Component.literal("§cYou don't have any homes to clear."));
                return 0;
            }
            
            HomeSystem.clearPlayerHomes(player);
            player.sendSystemMessage(Component.literal("§aAll " + homeCount + " home" + (homeCount != 1 ? "s have" : " has") + " been cleared."));
            return 1;
            
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player."));
            return 0;
        }
    }
    
    /**
     * Shows location, dimension, status, creation time and bed details for one home, using the
     * same disabled-then-locked precedence as the list view.
     */
    private static int showHomeInfo(CommandContext<CommandSourceStack> ctx, String homeName) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            // Unlike /home, a missing home here gets the same message whether or not the name is
            // "default".
            Home home = HomeSystem.getHome(player, homeName);
            
            if (home == null) {
                player.sendSystemMessage(Component.literal("§cYou don't have a home named \"" + homeName + "\"."));
                return 0;
            }
            
            boolean isAccessible = HomeSystem.isHomeAccessible(player, homeName);
            String accessStatus;
            if (home.isDisabled()) {
                accessStatus = "§cDisabled (bed destroyed)";
            } else if (isAccessible) {
                accessStatus = "§aAccessible";
            } else {
                accessStatus = "§8Locked (exceeds limit)";
            }
            
            player.sendSystemMessage(Component.literal("§e--- §6Home Info: " + homeName + " §e---"));
            // The location text comes from Home.getLocationString, so its format can differ from
            // the one-decimal coordinates in /homes.
            player.sendSystemMessage(Component.literal("§eLocation: §a" + home.getLocationString()));
            player.sendSystemMessage(Component.literal("§eDimension: §a" + home.getDimensionDisplayName()));
            player.sendSystemMessage(Component.literal("§eStatus: " + accessStatus));
            // The stored time is treated as epoch milliseconds; Date.toString renders it in the
            // server's default time zone.
            player.sendSystemMessage(Component.literal("§eCreated: §a" + new Date(home.getCreatedTime())));
            
            // Bed coordinates are block integers, printed without decimals, unlike the home
            // position.
            if (home.isBedBased()) {
                player.sendSystemMessage(Component.literal("§eBed Location: §a" + 
                    home.getBedPosition().getX() + ", " + 
                    home.getBedPosition().getY() + ", " + 
                    home.getBedPosition().getZ()));
            } else {
                player.sendSystemMessage(Component.literal("§eBed-based: §cNo"));
            }
            
            // The follow-up hint mirrors the status line: a disabled home explains how to
            // re-enable it, and a locked one states the current limit.
            if (home.isDisabled()) {
                player.sendSystemMessage(Component.literal("§cThis home is disabled because its bed was destroyed."));
                player.sendSystemMessage(Component.literal("§ePlace a bed at the original location to re-enable it."));
            } else if (!isAccessible) {
                int maxHomes = HomeSystem.getMaxHomes(player);
                player.sendSystemMessage(Component.literal("§8This home is locked because your limit only allows " + maxHomes + " home" + (maxHomes != 1 ? "s" : "") + "."));
            }
            
            // Returns 1 for any existing home, even a disabled or locked one, because the info was
            // still shown.
            return 1;
            
        } catch (Exception e) {
            // Any exception while building the info, not only a non-player source, ends up as this
            // player-only failure.
            ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player."));
            return 0;
        }
    }
}
