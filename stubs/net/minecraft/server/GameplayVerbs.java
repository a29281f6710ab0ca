// Host console verbs for the gameplay a client would cause (see HOST.md); each fires the NeoForge events the game would.
package net.minecraft.server;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import top.theillusivec4.curios.api.CuriosApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

public final class GameplayVerbs {
    static {
        // The vanilla registries fill when their holders load.
        Object[] loaded = {Items.AIR, Blocks.AIR, EntityType.PLAYER};
    }

    private GameplayVerbs() {}

    /** Runs a verb (without '@'); false when the verb is not one of these. */
    public static boolean run(MinecraftServer server, String verb, String[] args) {
        try {
            switch (verb) {
                case "tp" -> tp(server, args);
                case "sneak" -> withPlayer(server, args, 2, p -> {
                    p.setShiftKeyDown(args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("true"));
                    say(p.getScoreboardName() + " sneaking: " + p.isShiftKeyDown());
                });
                case "give" -> give(server, args);
                case "hold" -> withPlayer(server, args, 2, p -> {
                    int slot = Integer.parseInt(args[1]);
                    if (!Inventory.isHotbarSlot(slot)) { say("Slot must be 0-8"); return; }
                    p.getInventory().selected = slot;
                    say(p.getScoreboardName() + " holds slot " + slot + ": " + p.getMainHandItem());
                });
                case "inv" -> withPlayer(server, args, 1, GameplayVerbs::printInventory);
                case "setblock" -> setblock(server, args);
                case "place" -> place(server, args);
                case "break" -> breakBlock(server, args);
                case "use" -> use(server, args);
                case "hit" -> hit(server, args);
                case "useitem" -> withPlayer(server, args, 1, GameplayVerbs::useItem);
                case "chat" -> chat(server, args);
                case "die" -> withPlayer(server, args, 1, p -> die(server, p));
                case "drop" -> withPlayer(server, args, 1, GameplayVerbs::drop);
                case "spawn" -> spawn(server, args);
                case "explode" -> explode(server, args);
                case "curio" -> curio(server, args);
                case "state" -> withPlayer(server, args, 1, GameplayVerbs::state);
                default -> { return false; }
            }
        } catch (NumberFormatException e) {
            say("Bad number: " + e.getMessage());
        }
        return true;
    }

    // Helpers

    private static void say(String text) { System.out.println("[console] " + text); }

    private static boolean posted(net.neoforged.bus.api.Event event) {
        NeoForge.EVENT_BUS.post(event);
        return event instanceof ICancellableEvent c && c.isCanceled();
    }

    private static void withPlayer(MinecraftServer server, String[] args, int needed, java.util.function.Consumer<ServerPlayer> action) {
        if (args.length < needed) { say("Not enough arguments"); return; }
        ServerPlayer player = server.getPlayerList().getPlayerByName(args[0]);
        if (player == null) { say("No player named " + args[0]); return; }
        action.accept(player);
    }

    /** The level named by args[index] ("the_nether", "minecraft:the_end"), or the fallback when absent. */
    private static ServerLevel level(MinecraftServer server, String[] args, int index, ServerLevel fallback) {
        if (args.length <= index) return fallback;
        ResourceLocation id = ResourceLocation.tryParse(args[index]);
        for (ServerLevel level : server.getAllLevels()) if (level.dimension().location().equals(id)) return level;
        say("No dimension " + args[index]);
        return null;
    }

    private static BlockPos pos(String[] args, int from) {
        return new BlockPos(Integer.parseInt(args[from]), Integer.parseInt(args[from + 1]), Integer.parseInt(args[from + 2]));
    }

    private static Optional<Item> item(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        Optional<Item> item = key == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(key);
        if (item.isEmpty()) say("Unknown item " + id);
        return item;
    }

    /** "id[prop=value,...]" to a block state, or null (reported). */
    private static BlockState blockState(String spec) {
        int bracket = spec.indexOf('[');
        String id = bracket < 0 ? spec : spec.substring(0, bracket);
        ResourceLocation key = ResourceLocation.tryParse(id);
        Optional<Block> block = key == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(key);
        if (block.isEmpty()) { say("Unknown block " + id); return null; }
        BlockState state = block.get().defaultBlockState();
        if (bracket >= 0) {
            for (String pair : spec.substring(bracket + 1, spec.lastIndexOf(']')).split(",")) {
                if (pair.isBlank()) continue;
                String[] kv = pair.split("=", 2);
                Property<?> property = block.get().getStateDefinition().getProperty(kv[0].trim());
                if (property == null || kv.length < 2) { say("Unknown property " + pair + " of " + id); return null; }
                BlockState next = withValue(state, property, kv[1].trim());
                if (next == null) { say("Bad value " + pair + " of " + id); return null; }
                state = next;
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        return property.getValue(text).map(v -> state.setValue(property, v)).orElse(null);
    }

    private static String at(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }

    // Movement and inventory

    private static void tp(MinecraftServer server, String[] args) {
        withPlayer(server, args, 4, p -> {
            ServerLevel target = level(server, args, 4, p.serverLevel());
            if (target == null) return;
            if (target != p.level()) p.changeLevel(target);
            p.setPos(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
            say(String.format("%s is at %.2f, %.2f, %.2f in %s", p.getScoreboardName(), p.getX(), p.getY(), p.getZ(), target.dimension().location()));
        });
    }

    private static void give(MinecraftServer server, String[] args) {
        withPlayer(server, args, 2, p -> item(args[1]).ifPresent(item -> {
            int count = args.length > 2 ? Integer.parseInt(args[2]) : 1;
            ItemStack stack = new ItemStack(item, count);
            String given = stack.toString();
            if (!p.getInventory().add(stack)) p.drop(stack, false);
            say("Gave " + given + " to " + p.getScoreboardName());
        }));
    }

    private static void printInventory(ServerPlayer p) {
        String prefix = "[" + p.getScoreboardName() + " inv]";
        Inventory inv = p.getInventory();
        System.out.println(prefix + " selected slot " + inv.selected);
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (!inv.getItem(i).isEmpty()) System.out.println(prefix + " " + i + ": " + inv.getItem(i));
        }
        CuriosApi.getCuriosInventory(p).ifPresent(curios -> curios.getCurios().forEach((slot, handler) -> {
            for (int i = 0; i < handler.getStacks().getSlots(); i++) {
                ItemStack stack = handler.getStacks().getStackInSlot(i);
                if (!stack.isEmpty()) System.out.println(prefix + " curio " + slot + "/" + i + ": " + stack);
            }
        }));
    }

    private static void curio(MinecraftServer server, String[] args) {
        withPlayer(server, args, 3, p -> item(args[2]).ifPresent(item -> {
            CuriosApi.hostPutCurio(p, args[1], new ItemStack(item));
            say("Put " + args[2] + " into curio slot " + args[1] + " of " + p.getScoreboardName());
        }));
    }

    private static void drop(ServerPlayer p) {
        ItemStack stack = p.getMainHandItem();
        if (stack.isEmpty()) { say(p.getScoreboardName() + " holds nothing"); return; }
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        String what = stack.toString();
        p.drop(stack, true);
        say(p.getScoreboardName() + " dropped " + what);
    }

    // Blocks

    private static void setblock(MinecraftServer server, String[] args) {
        if (args.length < 4) { say("Not enough arguments"); return; }
        ServerLevel level = level(server, args, 4, server.overworld());
        BlockState state = blockState(args[3]);
        if (level == null || state == null) return;
        BlockPos pos = pos(args, 0);
        level.setBlock(pos, state, 3);
        // Beds get setPlacedBy, as they would when placed from an item, so the block can finish
        // its placement; the game's setblock command skips this step.
        if (state.getBlock() instanceof BedBlock) state.getBlock().setPlacedBy(level, pos, state, null, ItemStack.EMPTY);
        say("Set " + args[3] + " at " + at(pos) + " in " + level.dimension().location());
    }

    private static void place(MinecraftServer server, String[] args) {
        withPlayer(server, args, 5, p -> {
            BlockState state = blockState(args[4]);
            if (state == null) return;
            ServerLevel level = p.serverLevel();
            BlockPos pos = pos(args, 1);
            BlockState old = level.getBlockState(pos);
            level.setBlock(pos, state, 3);
            if (posted(new BlockEvent.EntityPlaceEvent(level, pos, state, level.getBlockState(pos.below()), p))) {
                level.setBlock(pos, old, 3);
                say(p.getScoreboardName() + " could not place " + args[4] + " at " + at(pos) + " (cancelled)");
                return;
            }
            state.getBlock().setPlacedBy(level, pos, state, p, new ItemStack(state.getBlock()));
            say(p.getScoreboardName() + " placed " + args[4] + " at " + at(pos));
        });
    }

    private static void breakBlock(MinecraftServer server, String[] args) {
        withPlayer(server, args, 4, p -> {
            ServerLevel level = p.serverLevel();
            BlockPos pos = pos(args, 1);
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) { say("Nothing to break at " + at(pos)); return; }
            if (posted(new BlockEvent.BreakEvent(level, pos, state, p))) {
                say(p.getScoreboardName() + " could not break " + state + " at " + at(pos) + " (cancelled)");
                return;
            }
            level.destroyBlock(pos, !p.isCreative());
            say(p.getScoreboardName() + " broke " + state + " at " + at(pos));
        });
    }

    private static void use(MinecraftServer server, String[] args) {
        withPlayer(server, args, 4, p -> {
            BlockPos pos = pos(args, 1);
            Direction face = args.length > 4 ? Direction.byName(args[4]) : Direction.UP;
            if (face == null) { say("Unknown face " + args[4]); return; }
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos, face);
            if (posted(event)) {
                say(p.getScoreboardName() + " use on " + at(pos) + " cancelled");
                return;
            }
            ItemStack stack = p.getMainHandItem();
            if (event.getUseItem() == TriState.FALSE || stack.isEmpty()) {
                say(p.getScoreboardName() + " used " + at(pos));
                return;
            }
            var result = stack.useOn(new UseOnContext(p.level(), p, InteractionHand.MAIN_HAND, stack, pos, face));
            say(p.getScoreboardName() + " used " + stack + " on " + at(pos) + ": " + result);
        });
    }

    private static void hit(MinecraftServer server, String[] args) {
        withPlayer(server, args, 4, p -> {
            BlockPos pos = pos(args, 1);
            // Only posts LeftClickBlock, always with the up face; unlike the game, no block starts
            // breaking, whatever handlers do.
            boolean cancelled = posted(new PlayerInteractEvent.LeftClickBlock(p, pos, Direction.UP));
            say(p.getScoreboardName() + " hit " + at(pos) + (cancelled ? " (cancelled)" : ""));
        });
    }

    /** Right click in the air: RightClickItem, then Item.use; a food in use is eaten at once. */
    private static void useItem(ServerPlayer p) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (posted(new PlayerInteractEvent.RightClickItem(p, hand))) {
            say(p.getScoreboardName() + " item use cancelled");
            return;
        }
        ItemStack stack = p.getItemInHand(hand);
        String what = stack.toString();
        InteractionResultHolder<ItemStack> result = stack.use(p.level(), p, hand);
        ItemStack held = result.getObject();
        if (held != stack || held.isEmpty()) p.setItemInHand(hand, held);
        if (result.getResult().consumesAction() && held.getUseDuration(p) > 0) {
            p.setItemInHand(hand, held.finishUsingItem(p.level(), p));
        }
        say(p.getScoreboardName() + " used " + what + ": " + result.getResult());
    }

    // Chat, death, entities

    private static void chat(MinecraftServer server, String[] args) {
        withPlayer(server, args, 2, p -> {
            String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            ServerChatEvent event = new ServerChatEvent(p, text, Component.literal(text));
            if (posted(event)) {
                say("Chat from " + p.getScoreboardName() + " cancelled");
                return;
            }
            // Broadcast as a system message with a "<name> " prefix, where the game sends the text
            // as player chat.
            server.getPlayerList().broadcastSystemMessage(Component.literal("<" + p.getScoreboardName() + "> ").append(event.getMessage()), false);
        });
    }

    private static void die(MinecraftServer server, ServerPlayer p) {
        p.setHealth(0.0F);
        p.die(p.damageSources().genericKill());
        if (p.isDeadOrDying()) {
            say(p.getScoreboardName() + " died");
            // Respawns at once, while in the game the dead player waits until the client asks to
            // respawn.
            server.respawn(p);
        } else {
            say(p.getScoreboardName() + "'s death was cancelled");
        }
    }

    private static void spawn(MinecraftServer server, String[] args) {
        if (args.length < 4) { say("Not enough arguments"); return; }
        Optional<EntityType<?>> type = EntityType.byString(args[0]);
        ServerLevel level = level(server, args, 4, server.overworld());
        if (level == null) return;
        Entity entity = type.map(t -> t.create(level)).orElse(null);
        if (entity == null) { say("Cannot spawn " + args[0]); return; }
        entity.moveTo(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]), 0.0F, 0.0F);
        boolean added = level.addFreshEntity(entity);
        say((added ? "Spawned " : "Spawn cancelled: ") + entity);
    }

    /** ExplosionEvent.Detonate with every block within the radius and every entity within twice it; what is left is destroyed. */
    private static void explode(MinecraftServer server, String[] args) {
        if (args.length < 4) { say("Not enough arguments"); return; }
        ServerLevel level = level(server, args, 4, server.overworld());
        if (level == null) return;
        double x = Double.parseDouble(args[0]), y = Double.parseDouble(args[1]), z = Double.parseDouble(args[2]);
        float radius = Float.parseFloat(args[3]);
        Explosion explosion = new Explosion(level, x, y, z, radius);
        List<BlockPos> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            // Takes every non-air block inside the sphere, while the game traces rays that blast
            // resistance can stop, so tougher blocks may survive there.
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            BlockPos pos = BlockPos.containing(x + dx, y + dy, z + dz);
            if (!level.getBlockState(pos).isAir()) blocks.add(pos);
        }
        double reach = radius * 2.0;
        List<Entity> entities = new ArrayList<>(level.getEntities(null, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach),
                e -> e.distanceToSqr(x, y, z) <= reach * reach));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, blocks, entities));
        // Blocks vanish without drops, while the game's explosions can drop some of the blocks
        // they destroy.
        for (BlockPos pos : blocks) level.removeBlock(pos, false);
        for (Entity e : entities) {
            // Exposure falls with distance alone, from 1 at the centre to 0 at twice the radius;
            // the game also scales it by how much of the entity the blast can see. With radius 2
            // and an entity 1 away, reach is 4, exposure 0.75, and damage (0.5625 + 0.75) / 2 * 7
            // * 4 + 1 = 19.375.
            double exposure = 1.0 - Math.sqrt(e.distanceToSqr(x, y, z)) / reach;
            e.hurt(e.damageSources().explosion(null, null), (float) ((exposure * exposure + exposure) / 2.0 * 7.0 * reach + 1.0));
        }
        say("Explosion at " + x + " " + y + " " + z + " radius " + radius + ": " + blocks.size() + " blocks, " + entities.size() + " entities");
    }

    // State

    private static void state(ServerPlayer p) {
        String prefix = "[" + p.getScoreboardName() + " state]";
        System.out.printf("%s position %.2f, %.2f, %.2f in %s (yaw %.1f, pitch %.1f)%n", prefix, p.getX(), p.getY(), p.getZ(),
                p.level().dimension().location(), p.getYRot(), p.getXRot());
        System.out.printf("%s health %.1f/%.1f, food %d, saturation %.1f%n", prefix, p.getHealth(), p.getMaxHealth(),
                p.getFoodData().getFoodLevel(), p.getFoodData().getSaturationLevel());
        System.out.println(prefix + " game mode " + p.gameMode.getGameModeForPlayer().getName() + ", flying " + p.getAbilities().flying
                + ", may fly " + p.getAbilities().mayfly + ", op level " + p.getPermissionLevel() + ", sneaking " + p.isShiftKeyDown());
        StringJoiner effects = new StringJoiner("; ");
        for (MobEffectInstance effect : p.getActiveEffects()) effects.add(effect.toString());
        System.out.println(prefix + " effects: " + (effects.length() == 0 ? "none" : effects));
        for (AttributeInstance attribute : p.getAttributes()) {
            StringJoiner mods = new StringJoiner(", ");
            for (AttributeModifier m : attribute.getModifiers()) mods.add(m.id() + " " + m.amount() + " " + m.operation());
            System.out.println(prefix + " attribute " + attribute.getAttribute() + " = " + attribute.getValue()
                    + (mods.length() == 0 ? "" : " (modifiers: " + mods + ")"));
        }
        System.out.println(prefix + " tags: " + p.getTags());
    }
}
