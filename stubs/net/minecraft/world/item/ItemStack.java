// Stand-in for Minecraft's ItemStack: only the members this mod and the host call.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * A count of one item plus its data components (the item's defaults, changed by set/remove). Saved as
 * {id, count, components: {changed id: value, "!"+removed id: {}}}.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new HashMap<>() : new HashMap<>(this.item.components);
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }

    public int getCount() { return isEmpty() ? 0 : count; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, n);
        c.components.clear();
        c.components.putAll(components);
        return c;
    }

    /** Takes up to n items off this stack into a new one. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    // Data components
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        @SuppressWarnings("unchecked") T old = (T) components.remove(type);
        return old;
    }

    // Names
    public Component getHoverName() { return getItem().getName(this); }

    /**
     * Plain brackets; Minecraft also colours the name by rarity and adds a hover event showing the
     * item.
     */
    public Component getDisplayName() { return Component.literal("[").append(getHoverName()).append(Component.literal("]")); }

    // Damage
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public int getDamageValue() { return getOrDefault(DataComponents.DAMAGE, 0); }
    /**
     * Clamped only at 0; Minecraft also caps it at the maximum damage.
     */
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, damage)); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    /** Adds damage; at the maximum one item breaks and onBreak gets its item. */
    public void hurtAndBreak(int amount, ServerLevel level, ServerPlayer player, Consumer<Item> onBreak) {
        // Unlike Minecraft, Unbreaking is not applied and creative players still take damage.
        if (!isDamageableItem() || amount <= 0) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            setDamageValue(0);
            onBreak.accept(broken);
        }
    }

    // Use, driven by the host
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }
    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) item.inventoryTick(this, level, entity, slot, selected);
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Only the name and the item's own lines; Minecraft adds enchantment, attribute and other
        // lines.
        List<Component> lines = new java.util.ArrayList<>(List.of(getHoverName()));
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    // Saving
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag changes = changedComponents();
        if (!changes.isEmpty()) tag.put("components", changes);
        return tag;
    }

    /** The persistent components that differ from the item's defaults. */
    private CompoundTag changedComponents() {
        CompoundTag changes = new CompoundTag();
        for (DataComponentType<?> type : BuiltInRegistries.DATA_COMPONENT_TYPE) {
            Object mine = components.get(type), base = item.components.get(type);
            if (type.isTransient() || Objects.equals(mine, base)) continue;
            String id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString();
            if (mine == null) changes.put("!" + id, new CompoundTag());
            else encode(changes, id, mine);
        }
        return changes;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty() || item.get() == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item.get(), c.contains("count") ? c.getInt("count") : 1);
        CompoundTag changes = c.getCompound("components");
        for (String key : changes.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (type == null) continue;
            if (removed) stack.components.remove(type);
            else stack.components.put(type, decode(type, changes, key));
        }
        return Optional.of(stack);
    }

    /** An empty tag or one that does not parse gives EMPTY. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    private static void encode(CompoundTag out, String key, Object value) {
        // Only these value kinds are written and any other component is silently left out, whereas
        // Minecraft encodes each persistent component with its own codec.
        if (value instanceof Boolean b) out.putBoolean(key, b);
        else if (value instanceof Integer i) out.putInt(key, i);
        else if (value instanceof String s) out.putString(key, s);
        else if (value instanceof CustomData d) out.put(key, d.copyTag());
        else if (value instanceof WrittenBookContent book) {
            CompoundTag t = new CompoundTag();
            t.putString("title", book.title().raw());
            t.putString("author", book.author());
            t.putInt("generation", book.generation());
            t.putBoolean("resolved", book.resolved());
            ListTag pages = new ListTag();
            for (Filterable<Component> page : book.pages()) {
                CompoundTag p = new CompoundTag();
                // Only the raw plain text is kept, so page styling and filtered text are lost.
                p.putString("text", page.raw().getString());
                pages.add(p);
            }
            t.put("pages", pages);
            out.put(key, t);
        }
    }

    private static Object decode(DataComponentType<?> type, CompoundTag in, String key) {
        if (type == DataComponents.CUSTOM_DATA) return CustomData.of(in.getCompound(key));
        if (type == DataComponents.WRITTEN_BOOK_CONTENT) {
            CompoundTag t = in.getCompound(key);
            List<Filterable<Component>> pages = new java.util.ArrayList<>();
            ListTag list = t.getList("pages", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) pages.add(Filterable.passThrough(Component.literal(list.getCompound(i).getString("text"))));
            return new WrittenBookContent(Filterable.passThrough(t.getString("title")), t.getString("author"), t.getInt("generation"),
                    pages, t.getBoolean("resolved"));
        }
        // The type is guessed from the tag kind, so a byte always becomes a boolean; Minecraft
        // decodes by the component's codec.
        return switch (in.getTagType(key)) {
            case Tag.TAG_BYTE -> in.getBoolean(key);
            case Tag.TAG_INT -> in.getInt(key);
            default -> in.getString(key);
        };
    }

    @Override
    public String toString() {
        CompoundTag changes = isEmpty() ? new CompoundTag() : changedComponents();
        // Minecraft prints only the count and item; this also appends the changed components.
        return getCount() + " " + getItem() + (changes.isEmpty() ? "" : " " + changes.toString().replace("\n", "\\n"));
    }
}
