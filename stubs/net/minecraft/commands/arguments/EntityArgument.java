// Stand-in for Minecraft's EntityArgument: a player name or a selector (@a @p @s @e), resolved against the command source.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private static SimpleCommandExceptionType error(String text) { return new SimpleCommandExceptionType(new LiteralMessage(text)); }

    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = error("Only one entity is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = error("Only one player is allowed, but the provided selector allows more than one");
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = error("Only players may be affected by this command, but the provided selector includes entities");
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = error("No entity was found");
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = error("No player was found");
    private static final SimpleCommandExceptionType ERROR_INVALID_NAME = error("Invalid name or UUID");
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR =
            new DynamicCommandExceptionType(s -> new LiteralMessage("Unknown selector type '" + s + "'"));

    /** A player name (kind 0) or a selector kind 'a', 'p', 's' or 'e'. */
    public record Selector(String name, char kind) {
        boolean many() { return kind == 'a' || kind == 'e'; }

        /**
         * No op-level check for @ selectors here; Minecraft requires level 2 before a selector may
         * be used.
         */
        List<Entity> find(CommandSourceStack source) {
            List<Entity> found = new ArrayList<>();
            switch (kind) {
                case 0 -> {
                    ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
                    if (player != null) found.add(player);
                }
                case 's' -> { if (source.getEntity() != null) found.add(source.getEntity()); }
                case 'a' -> found.addAll(source.getServer().getPlayerList().getPlayers());
                case 'p' -> source.getLevel().players().stream()
                        .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition()))).ifPresent(found::add);
                default -> {
                    for (ServerLevel level : source.getServer().getAllLevels()) found.addAll(level.getAllEntities());
                }
            }
            return found;
        }
    }

    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument entities() { return new EntityArgument(false, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        // Returns the first match even when several are found; Minecraft throws
        // ERROR_NOT_SINGLE_ENTITY in that case.
        return found.get(0);
    }

    public static List<Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return found;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        // Skips non-players and takes the first player found; Minecraft throws when the selector
        // matches more than one.
        for (Entity entity : context.getArgument(name, Selector.class).find(context.getSource())) {
            if (entity instanceof ServerPlayer player) return player;
        }
        throw NO_PLAYERS_FOUND.create();
    }

    /** Online player names, and the selectors this argument accepts. */
    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>(single ? List.of("@p", "@s") : List.of("@a", "@e", "@p", "@s"));
        if (context.getSource() instanceof CommandSourceStack source) {
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) names.add(player.getScoreboardName());
        }
        return SharedSuggestionProvider.suggest(names, builder);
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Selector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            // Only @a, @p, @s and @e with no bracketed options; Minecraft also accepts @r and [..]
            // filters.
            if ("apse".indexOf(kind) < 0 || (reader.canRead() && reader.peek() != ' ')) {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, reader.getString().substring(start).split(" ")[0]);
            }
            selector = new Selector(null, kind);
        } else {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String name = reader.getString().substring(start, reader.getCursor());
            // Names of 1 to 16 characters only; Minecraft also accepts a UUID here.
            if (name.isEmpty() || name.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME.createWithContext(reader);
            }
            selector = new Selector(name, (char) 0);
        }
        if (single && selector.many()) {
            reader.setCursor(start);
            throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
        }
        if (playersOnly && selector.kind() == 'e') {
            reader.setCursor(start);
            throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
        }
        return selector;
    }
}
