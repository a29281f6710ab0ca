/*
 * Server-side moderator commands that print a target player's client mods and resource packs to
 * the command source, using what ModerationManager has cached. Each command reads the cached
 * PlayerModData for the player. When nothing usable is cached, it asks the client for data through
 * ModerationManager and tells the caller to try again, because the reply only arrives later as a
 * packet. The mod listing compares each client mod with the mods loaded on this server and prints
 * them in three groups: same version, different version and not on the server. Each printed line
 * can be clicked to copy its id.
 */
package world.landfall.landfallessentials.moderation;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber
public class ModerationCommands {
    /**
     * Turns the stored epoch-millisecond timestamp into text: abbreviated month, day, year, then
     * 12-hour time with seconds and an AM/PM marker.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy h:mm:ss a");
    /**
     * Resource packs with these ids are dropped from both pack listings, so they are neither shown
     * nor counted in the totals.
     */
    private static final Set<String> HIDDEN_RESOURCE_PACKS = Set.of("mod_resources", "vanilla", "programmer_art", "high_contrast");
    
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
    }
    
    /**
     * Resolves the "player" entity argument, which throws CommandSyntaxException if it does not
     * resolve to a player. Returns 1 on every path it reaches, including the one that only sends a
     * request.
     */
    public static int listPlayerMods(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer targetPlayer = EntityArgument.getPlayer(context, "player");
        CommandSourceStack source = context.getSource();
        
        ModerationManager.PlayerModData data = ModerationManager.getPlayerModData(targetPlayer.getUUID());
        
        // An empty mod list counts as no data. That is the state left when a resource-pack-only
        // update was stored for a player who had no earlier mod data. The request may be rate
        // limited and not sent, but the same "try again" message is still shown.
        if (data == null || data.getMods().isEmpty()) {
            // Request mod data from the player
            ModerationManager.requestModDataFromPlayer(targetPlayer);
            source.sendSuccess(() -> Component.literal("§eRequesting mod data from " + targetPlayer.getName().getString() + "... Please try again in a moment."), false);
            return 1;
        }
        
        List<ModListPacket.ModInfo> mods = data.getMods();
        // Both update paths in ModerationManager restamp this field, so it can be the time of a
        // resource pack update rather than a mod update.
        String timestamp = DATE_FORMAT.format(new Date(data.getTimestamp()));
        
        source.sendSuccess(() -> Component.literal("§6--- Mods for " + targetPlayer.getName().getString() + " ---"), false);
        source.sendSuccess(() -> Component.literal("§7Data collected: " + timestamp), false);
        source.sendSuccess(() -> Component.literal("§7Total mods: " + mods.size()), false);
        source.sendSuccess(() -> Component.literal(" "), false);
        
        // Get server's loaded mods for comparison
        Map<String, String> serverMods = new HashMap<>();
        // Builds a map of modId to version string for every mod loaded on the server. Versions are
        // compared as plain strings, so only exact text equality counts as a match.
        ModList.get().forEachModContainer((modId, container) -> {
            if (container != null && container.getModInfo() != null) {
                serverMods.put(modId, container.getModInfo().getVersion().toString());
            }
        });
        
        // Separate mods by status
        List<ModListPacket.ModInfo> greenMods = new ArrayList<>();
        List<ModListPacket.ModInfo> yellowMods = new ArrayList<>();
        List<ModListPacket.ModInfo> redMods = new ArrayList<>();
        
        // Example: the server has examplemod 1.0. A client with examplemod 1.0 goes to green, a
        // client with examplemod 1.1 goes to yellow, and a client mod whose id the server lacks
        // goes to red.
        for (ModListPacket.ModInfo mod : mods) {
            String serverVersion = serverMods.get(mod.modId());
            
            if (serverVersion == null) {
                // Mod not on server - RED
                redMods.add(mod);
            } else if (serverVersion.equals(mod.version())) {
                // Same version - GREEN
                greenMods.add(mod);
            } else {
                // Different version - YELLOW
                yellowMods.add(mod);
            }
        }
        
        // Display mods in categories
        displayModList(source, greenMods, "§a");
        
        // Matching mods are printed first with no heading. The mismatched and missing groups each
        // get a blank line and a heading, but only when they are non-empty.
        if (!yellowMods.isEmpty()) {
            source.sendSuccess(() -> Component.literal(" "), false);
            source.sendSuccess(() -> Component.literal("§eVersion Mismatched:"), false);
            displayModList(source, yellowMods, "§e");
        }
        
        if (!redMods.isEmpty()) {
            source.sendSuccess(() -> Component.literal(" "), false);
            source.sendSuccess(() -> Component.literal("§cNot on Server:"), false);
            displayModList(source, redMods, "§c");
        }
        
        return 1;
    }
    
    /**
     * Sends one chat line per mod, in list order, using the given colour code for the display
     * name. An empty list sends nothing.
     */
    public static void displayModList(CommandSourceStack source, List<ModListPacket.ModInfo> mods, String color) {
        for (ModListPacket.ModInfo mod : mods) {
            // Shows the coloured name, the grey id in parentheses and the dark-grey version.
            // Clicking copies only the mod id, and hovering shows the id, version and description.
            Component modComponent = Component.literal(color + mod.displayName() + " §7(" + mod.modId() + ") §8v" + mod.version())
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, mod.modId()))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                                    Component.literal("§7Mod ID: §f" + mod.modId() + "\n" +
                                            "§7Version: §f" + mod.version() + "\n" +
                                            "§7Description: §f" + mod.description() + "\n\n" +
                                            "§eClick to copy mod ID"))));
            
            // The styled component is appended to the plain prefix, so the dash itself has no
            // click or hover action.
            source.sendSuccess(() -> Component.literal("§7- ").append(modComponent), false);
        }
    }
    
    /**
     * Same argument handling and return value as listPlayerMods, but it always sends a
     * resource-pack-only request before reading the cache.
     */
    public static int listPlayerResourcePacks(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer targetPlayer = EntityArgument.getPlayer(context, "player");
        CommandSourceStack source = context.getSource();
        
        // Request fresh resource pack data
        ModerationManager.requestResourcePackDataFromPlayer(targetPlayer);
        
        // The request above is sent before the cache is read, so this prints the pack list that
        // was stored earlier; the reply replaces it for the next run. The request shares the
        // five-second cooldown with mod requests, so it may not actually be sent.
        ModerationManager.PlayerModData data = ModerationManager.getPlayerModData(targetPlayer.getUUID());
        
        // An empty pack list is treated like no data. The check happens before filtering, so a
        // list holding only hidden packs still prints a header with a total of 0.
        if (data == null || data.getResourcePacks().isEmpty()) {
            source.sendSuccess(() -> Component.literal("§eRequesting resource pack data from " + targetPlayer.getName().getString() + "... Please try again in a moment."), false);
            return 1;
        }
        
        // Filtering on the pack id keeps the cached list unchanged. toList() returns an
        // unmodifiable list.
        List<ModListPacket.ResourcePackInfo> resourcePacks = data.getResourcePacks().stream()
                .filter(pack -> !HIDDEN_RESOURCE_PACKS.contains(pack.id()))
                .toList();
        String timestamp = DATE_FORMAT.format(new Date(data.getTimestamp()));
        
        source.sendSuccess(() -> Component.literal("§6--- Resource Packs for " + targetPlayer.getName().getString() + " ---"), false);
        // "(Refreshing...)" refers to the request sent at the start of this method, not to the
        // data shown here.
        source.sendSuccess(() -> Component.literal("§7Data collected: " + timestamp + " §e(Refreshing...)"), false);
        source.sendSuccess(() -> Component.literal("§7Total resource packs: " + resourcePacks.size()), false);
        source.sendSuccess(() -> Component.literal(" "), false);
        
        // Display resource packs
        for (ModListPacket.ResourcePackInfo pack : resourcePacks) {
            Component packComponent = Component.literal("§b" + pack.title() + " §7(" + pack.source() + ")")
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, pack.id()))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                                    Component.literal("§7Pack ID: §f" + pack.id() + "\n" +
                                            "§7Source: §f" + pack.source() + "\n" +
                                            "§7Description: §f" + pack.description() + "\n\n" +
                                            "§eClick to copy pack ID"))));
            
            source.sendSuccess(() -> Component.literal("§7- ").append(packComponent), false);
        }
        
        return 1;
    }
    
    /**
     * Prints only counts: mods as cached, and resource packs after the hidden-id filter.
     */
    public static int listPlayerClient(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer targetPlayer = EntityArgument.getPlayer(context, "player");
        CommandSourceStack source = context.getSource();
        
        ModerationManager.PlayerModData data = ModerationManager.getPlayerModData(targetPlayer.getUUID());
        
        // Unlike listPlayerMods, any cached entry is accepted here, even one whose lists are
        // empty.
        if (data == null) {
            // This path returns right after asking for mods and packs together. The pack refresh
            // below only runs when an entry already exists.
            ModerationManager.requestModDataFromPlayer(targetPlayer);
            source.sendSuccess(() -> Component.literal("§eRequesting client data from " + targetPlayer.getName().getString() + "... Please try again in a moment."), false);
            return 1;
        }
        
        // Request fresh resource pack data
        ModerationManager.requestResourcePackDataFromPlayer(targetPlayer);
        
        // The mod count is not filtered, while the pack count below excludes
        // HIDDEN_RESOURCE_PACKS.
        List<ModListPacket.ModInfo> mods = data.getMods();
        List<ModListPacket.ResourcePackInfo> resourcePacks = data.getResourcePacks().stream()
                .filter(pack -> !HIDDEN_RESOURCE_PACKS.contains(pack.id()))
                .toList();
        String timestamp = DATE_FORMAT.format(new Date(data.getTimestamp()));
        
        source.sendSuccess(() -> Component.literal("§6--- Client Overview for " + targetPlayer.getName().getString() + " ---"), false);
        source.sendSuccess(() -> Component.literal("§7Data collected: " + timestamp + " §e(Resource packs refreshing...)"), false);
        source.sendSuccess(() -> Component.literal(" "), false);
        
        // Summary statistics
        source.sendSuccess(() -> Component.literal("§eSummary:"), false);
        source.sendSuccess(() -> Component.literal("§7- Total Mods: §a" + mods.size()), false);
        source.sendSuccess(() -> Component.literal("§7- Total Resource Packs: §b" + resourcePacks.size()), false);
        source.sendSuccess(() -> Component.literal(" "), false);
        
        source.sendSuccess(() -> Component.literal("§7This is a comprehensive view of the player's client."), false);
        
        return 1;
    }
}
