/*
 * Builds the Brigadier subtree `edit <name> ...`, which sets or clears a region's entry and exit
 * messages, its looping sound and its entry and exit gamemodes, and also shows which block
 * permission tags are enabled. The builder is returned for the caller to attach under its own
 * parent literal. Leaves pass small enums to shared executors to select which field they touch.
 * Each branch that stops at its literal, with no trailing argument, runs the matching clear
 * executor. Every setting executor follows the same path: resolve the region through
 * RegionCommandHelper.getRegionOrFail, change one field, call RegionManager.saveRegions, then
 * broadcast a success message. The permission info executor only reads tag state and never saves.
 */
package world.landfall.landfallessentials.regions.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.GameType;

import world.landfall.landfallessentials.regions.Region;
import world.landfall.landfallessentials.regions.RegionBlockManager;
import world.landfall.landfallessentials.regions.RegionManager;
import world.landfall.landfallessentials.regions.util.CommandMessageBuilder;
import world.landfall.landfallessentials.regions.util.RegionCommandHelper;

/**
 * Command implementations for region editing (messages, sounds, gamemodes, permissions).
 * Handles /region edit subcommands.
 */
public class RegionEditCommands {

    private static final int ADMIN_PERMISSION = 2;

    /**
     * Selects whether a message executor works on the entry or the exit pair of messages.
     */
    private enum MessageType {ENTRY, EXIT}

    /**
     * Each constant carries the exact literal used in the command tree, so the typed keyword and
     * the enum constant the executor receives cannot drift apart.
     */
    private enum MessageSubType {
        CHAT("chat"), ACTIONBAR("actionbar");

        private final String name;

        MessageSubType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Selects which gamemode field, entry or exit, the gamemode executors set or clear.
     */
    private enum GamemodeType {ENTRY, EXIT}

    /**
     * Registers the /region edit command with all subcommands.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Under messages, the chat and actionbar branches use different argument names ("message"
        // and "actionbar_message"), and executeSetMessage reads whichever name matches its
        // subtype. Both are greedy strings, so the text takes the rest of the input and must come
        // last. Under sound, sound_id and loop_delay_ticks are required, and each optional
        // trailing argument adds an executor that fills in the remaining defaults. For example,
        // `sound minecraft:music.game 200` sets category "ambient", volume 1.0 and pitch 1.0.
        // Volume and pitch are limited to 0.0 to 2.0 at parse time.
        return Commands.literal("edit")
                .then(Commands.argument("name", StringArgumentType.string())
                        .suggests(RegionEditCommands::suggestRegionNames)
                        // Messages logic
                        .then(Commands.literal("messages")
                                .then(Commands.literal("entry")
                                        .then(Commands.literal(MessageSubType.CHAT.getName())
                                                .executes(ctx -> executeClearMessage(ctx, MessageType.ENTRY, MessageSubType.CHAT))
                                                .then(Commands.argument("message", StringArgumentType.greedyString())
                                                        .executes(ctx -> executeSetMessage(ctx, MessageType.ENTRY, MessageSubType.CHAT))))
                                        .then(Commands.literal(MessageSubType.ACTIONBAR.getName())
                                                .executes(ctx -> executeClearMessage(ctx, MessageType.ENTRY, MessageSubType.ACTIONBAR))
                                                .then(Commands.argument("actionbar_message", StringArgumentType.greedyString())
                                                        .executes(ctx -> executeSetMessage(ctx, MessageType.ENTRY, MessageSubType.ACTIONBAR)))))
                                .then(Commands.literal("exit")
                                        .then(Commands.literal(MessageSubType.CHAT.getName())
                                                .executes(ctx -> executeClearMessage(ctx, MessageType.EXIT, MessageSubType.CHAT))
                                                .then(Commands.argument("message", StringArgumentType.greedyString())
                                                        .executes(ctx -> executeSetMessage(ctx, MessageType.EXIT, MessageSubType.CHAT))))
                                        .then(Commands.literal(MessageSubType.ACTIONBAR.getName())
                                                .executes(ctx -> executeClearMessage(ctx, MessageType.EXIT, MessageSubType.ACTIONBAR))
                                                .then(Commands.argument("actionbar_message", StringArgumentType.greedyString())
                                                        .executes(ctx -> executeSetMessage(ctx, MessageType.EXIT, MessageSubType.ACTIONBAR))))))
                        // Sound logic
                        .then(Commands.literal("sound")
                                .executes(RegionEditCommands::executeClearSound) // Clear sound
                                .then(Commands.argument("sound_id", ResourceLocationArgument.id())
                                        .then(Commands.argument("loop_delay_ticks", IntegerArgumentType.integer(0))
                                                .executes(ctx -> executeSetSound(ctx, "ambient", 1.0F, 1.0F)) // Default category, volume, pitch
                                                .then(Commands.argument("category", StringArgumentType.string())
                                                        .suggests(RegionEditCommands::suggestSoundCategories)
                                                        .executes(ctx -> executeSetSound(ctx, StringArgumentType.getString(ctx, "category"), 1.0F, 1.0F)) // Default volume, pitch
                                                        .then(Commands.argument("volume", FloatArgumentType.floatArg(0.0F, 2.0F))
                                                                .executes(ctx -> executeSetSound(ctx, StringArgumentType.getString(ctx, "category"), FloatArgumentType.getFloat(ctx, "volume"), 1.0F)) // Default pitch
                                                                .then(Commands.argument("pitch", FloatArgumentType.floatArg(0.0F, 2.0F))
                                                                        .executes(ctx -> executeSetSound(
                                                                                ctx,
                                                                                StringArgumentType.getString(ctx, "category"),
                                                                                FloatArgumentType.getFloat(ctx, "volume"),
                                                                                FloatArgumentType.getFloat(ctx, "pitch")))))))))
                        // Gamemode logic
                        .then(Commands.literal("gamemode")
                                .then(Commands.literal("entry")
                                        .executes(ctx -> executeClearGamemode(ctx, GamemodeType.ENTRY)) // Clear entry
                                        .then(Commands.argument("gamemode", StringArgumentType.string())
                                                .suggests(RegionEditCommands::suggestGamemodes)
                                                .executes(ctx -> executeSetGamemode(ctx, GamemodeType.ENTRY))))
                                .then(Commands.literal("exit")
                                        .executes(ctx -> executeClearGamemode(ctx, GamemodeType.EXIT)) // Clear exit
                                        .then(Commands.argument("gamemode", StringArgumentType.string())
                                                .suggests(RegionEditCommands::suggestGamemodes)
                                                .executes(ctx -> executeSetGamemode(ctx, GamemodeType.EXIT)))))
                        // Permission info
                        .then(Commands.literal("permission")
                                .then(Commands.literal("info")
                                        .executes(RegionEditCommands::executePermissionInfo))));
    }

    // ========== Autocompletion ==========

    private static CompletableFuture<Suggestions> suggestRegionNames(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        // Suggests all existing region names, narrowed to what the player has typed.
        return SharedSuggestionProvider.suggest(RegionManager.getRegionNames(), builder);
    }

    /**
     * Suggests every SoundSource constant name in lower case, for example MASTER becomes "master".
     * These are hints only, because the category argument accepts any string.
     */
    private static CompletableFuture<Suggestions> suggestSoundCategories(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(
                Arrays.stream(SoundSource.values()).map(s -> s.name().toLowerCase()), builder);
    }

    /**
     * Suggests the lower-case names that GameType.getName returns, such as "survival" and
     * "creative".
     */
    private static CompletableFuture<Suggestions> suggestGamemodes(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(
                Arrays.stream(GameType.values()).map(GameType::getName), builder);
    }

    // ========== Command Implementations ==========

    /**
     * /region edit <name> messages <entry|exit> <chat|actionbar> <message> OR <actionbar_message>
     */
    private static int executeSetMessage(CommandContext<CommandSourceStack> ctx, MessageType type, MessageSubType subType) throws CommandSyntaxException {
        // The nested switches pick one setter from the type and subtype pair. Because the default
        // branches return early, the compiler can see that successMessage is always assigned
        // before it is used after the switch.
        String name = StringArgumentType.getString(ctx, "name");
        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        String successMessage;
        switch (type) {
            case ENTRY:
                switch (subType) {
                    case CHAT:
                        // The entry chat branch reads the "message" argument, which is the name
                        // registered under the chat literal; reading the other name here would
                        // fail because that argument does not exist on this path.
                        region.setEntryMessage(StringArgumentType.getString(ctx, "message"));
                        successMessage = "Set entry chat message for region '" + name + "'.";
                        break;
                    case ACTIONBAR:
                        region.setEntryActionbarMessage(StringArgumentType.getString(ctx, "actionbar_message"));
                        successMessage = "Set entry actionbar message for region '" + name + "'.";
                        break;
                    default:
                        RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ Unknown entry message subtype."));
                        return 0;
                }
                break;
            case EXIT:
                switch (subType) {
                    case CHAT:
                        region.setExitMessage(StringArgumentType.getString(ctx, "message"));
                        successMessage = "Set exit chat message for region '" + name + "'.";
                        break;
                    case ACTIONBAR:
                        region.setExitActionbarMessage(StringArgumentType.getString(ctx, "actionbar_message"));
                        successMessage = "Set exit actionbar message for region '" + name + "'.";
                        break;
                    default:
                        RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ Unknown exit message subtype."));
                        return 0;
                }
                break;
            default:
                RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ Unknown message type."));
                return 0;
        }
        // Saving runs once, after the switch, so the early-return failure branches never write
        // anything.
        RegionManager.saveRegions();
        // The final flag passed to sendSuccess is true, the same value used by every other command
        // that changes a region.
        RegionCommandHelper.sendSuccess(ctx, CommandMessageBuilder.successMsg("✓ " + successMessage), true);
        return 1;
    }

    /**
     * /region edit <name> messages <entry|exit> <chat|actionbar>
     */
    private static int executeClearMessage(CommandContext<CommandSourceStack> ctx, MessageType type, MessageSubType subType) throws CommandSyntaxException {
        // Mirrors executeSetMessage with clear calls in place of setters, so the same type and
        // subtype pair always selects the same message field in both executors.
        String name = StringArgumentType.getString(ctx, "name");
        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        String successMessage;
        switch (type) {
            case ENTRY:
                switch (subType) {
                    case CHAT:
                        region.clearEntryMessage();
                        successMessage = "Cleared entry chat message for region '" + name + "'.";
                        break;
                    case ACTIONBAR:
                        region.clearEntryActionbarMessage();
                        successMessage = "Cleared entry actionbar message for region '" + name + "'.";
                        break;
                    default:
                        RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ Unknown entry message subtype."));
                        return 0;
                }
                break;
            case EXIT:
                switch (subType) {
                    case CHAT:
                        region.clearExitMessage();
                        successMessage = "Cleared exit chat message for region '" + name + "'.";
                        break;
                    case ACTIONBAR:
                        region.clearExitActionbarMessage();
                        successMessage = "Cleared exit actionbar message for region '" + name + "'.";
                        break;
                    default:
                        RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ Unknown exit message subtype."));
                        return 0;
                }
                break;
            default:
                RegionCommandHelper.sendFailure(ctx, CommandMessageBuilder.errorMsg("✗ Unknown message type."));
                return 0;
        }
        RegionManager.saveRegions();
        RegionCommandHelper.sendSuccess(ctx, CommandMessageBuilder.successMsg("✓ " + successMessage), true);
        return 1;
    }

    /**
     * /region edit <name> sound <sound_id> <loop_delay_ticks> [category] [volume] [pitch]
     */
    private static int executeSetSound(CommandContext<CommandSourceStack> ctx, String category, float volume, float pitch) {
        String name = StringArgumentType.getString(ctx, "name");
        // The sound id has already been parsed into a ResourceLocation; its string form, such as
        // "minecraft:ambient.cave", is what the region stores.
        ResourceLocation soundId = ResourceLocationArgument.getId(ctx, "sound_id");
        int loopDelay = IntegerArgumentType.getInteger(ctx, "loop_delay_ticks");

        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        // The category is stored exactly as given, as either the "ambient" default or the typed
        // string, along with volume, pitch and the loop delay in ticks.
        region.setSound(soundId.toString(), category, volume, pitch, loopDelay);
        RegionManager.saveRegions();

        // The confirmation echoes every stored value, defaults included, so the player can see
        // which defaults were applied.
        RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                        .success("✓ Set sound for region '")
                        .highlight(name)
                        .success("': ")
                        .info(soundId.toString())
                        .success(" (loop: ")
                        .highlight(String.valueOf(loopDelay))
                        .success(" ticks, category: ")
                        .highlight(category)
                        .success(", volume: ")
                        .highlight(String.valueOf(volume))
                        .success(", pitch: ")
                        .highlight(String.valueOf(pitch))
                        .success(")")
                        .build(),
                true);

        return 1;
    }

    /**
     * /region edit <name> sound
     */
    private static int executeClearSound(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        // Runs when the sound literal is given with no arguments; the region's sound settings are
        // cleared and then saved.
        region.clearSound();
        RegionManager.saveRegions();

        RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                        .success("✓ Cleared sound for region '")
                        .highlight(name)
                        .success("'.")
                        .build(),
                true);

        return 1;
    }

    /**
     * /region edit <name> gamemode <entry|exit> <gamemode>
     */
    private static int executeSetGamemode(CommandContext<CommandSourceStack> ctx, GamemodeType type) {
        String name = StringArgumentType.getString(ctx, "name");
        // The gamemode is taken as free text and checked below, rather than being restricted to
        // the suggested values at parse time.
        String gamemode = StringArgumentType.getString(ctx, "gamemode");

        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        // Validate gamemode
        if (GameType.byName(gamemode.toLowerCase(), null) == null) {
            // Reached when GameType.byName, given null as its fallback, matches no mode. Because
            // the input was lower-cased first, "Creative" is accepted, while "god" lands here.
            RegionCommandHelper.sendFailure(ctx,
                    new CommandMessageBuilder()
                            .error("✗ Invalid gamemode: ")
                            .highlight(gamemode)
                            .error(". Valid options: ")
                            .value("survival, creative, adventure, spectator")
                            .build());
            return 0;
        }

        // Set gamemode based on type
        switch (type) {
            case ENTRY:
                // The lower-cased name is what gets stored, so typing "SURVIVAL" saves "survival".
                region.setGamemodeOnEntry(gamemode.toLowerCase());
                break;
            case EXIT:
                region.setGamemodeOnExit(gamemode.toLowerCase());
                break;
        }

        RegionManager.saveRegions();
        // The enum name lower-cased gives "entry" or "exit" for the message text.
        String typeStr = type.name().toLowerCase();
        RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                        .success("✓ Set " + typeStr + " gamemode for region '")
                        .highlight(name)
                        .success("' to ")
                        .highlight(gamemode.toLowerCase())
                        .success(".")
                        .build(),
                true);
        return 1;
    }

    /**
     * /region edit <name> gamemode <entry|exit>
     */
    private static int executeClearGamemode(CommandContext<CommandSourceStack> ctx, GamemodeType type) {
        String name = StringArgumentType.getString(ctx, "name");
        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        // Clear gamemode based on type
        switch (type) {
            case ENTRY:
                // Clearing stores null in the selected gamemode field; the exit branch below does
                // the same for the exit field.
                region.setGamemodeOnEntry(null);
                break;
            case EXIT:
                region.setGamemodeOnExit(null);
                break;
        }

        // Saves and reports in the same way as executeSetGamemode, so clearing a gamemode is saved
        // and broadcast just like setting one.
        RegionManager.saveRegions();
        String typeStr = type.name().toLowerCase();
        RegionCommandHelper.sendSuccess(ctx,
                new CommandMessageBuilder()
                        .success("✓ Cleared " + typeStr + " gamemode for region '")
                        .highlight(name)
                        .success("'.")
                        .build(),
                true);
        return 1;
    }

    /**
     * /region edit <name> permission info
     */
    private static int executePermissionInfo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // This executor only reads data: nothing on the region is changed and saveRegions is never
        // called.
        String name = StringArgumentType.getString(ctx, "name");
        Region region = RegionCommandHelper.getRegionOrFail(ctx, "name");
        if (region == null) return 0;

        StringBuilder info = new StringBuilder();
        info.append("§b=== Block Permissions for Region: §e").append(name).append("§b ===\n");
        info.append("§bAvailable permission tags:\n");

        // Goes through the tags RegionBlockManager requires. For each one, it asks RegionManager
        // by region name whether the tag is present and shows it in green when enabled or red when
        // disabled, together with the tag's description.
        for (String tag : RegionBlockManager.getRequiredTags()) {
            boolean hasTag = RegionManager.regionHasTag(name, tag);
            String status = hasTag ? "§a✓ ENABLED" : "§c✗ DISABLED";
            info.append("  §e").append(tag).append("§b: ").append(status).append("§b - §7").append(RegionBlockManager.getTagDescription(tag)).append("\n");
        }

        // The closing lines print usage hints with this region's name already filled in.
        info.append("\n§bTo enable: §7/region edit ").append(name).append(" tag add <tag>");
        info.append("\n§bTo disable: §7/region edit ").append(name).append(" tag remove <tag>");

        RegionCommandHelper.sendSuccess(ctx, Component.literal(info.toString()));
        // Always returns 1 once the region exists, whether or not any tag is enabled.
        return 1;
    }
}
