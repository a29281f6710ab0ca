// Stand-in for Minecraft's EntityType: factory, category, size and id of an entity kind.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<ArmorStand> ARMOR_STAND = Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).build("armor_stand");
    public static final EntityType<Shulker> SHULKER = Builder.<Shulker>of(Shulker::new, MobCategory.MONSTER).sized(1.0F, 1.0F).build("shulker");
    public static final EntityType<ItemEntity> ITEM = Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).build("item");
    public static final EntityType<Monster> ZOMBIE = Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build("zombie");
    public static final EntityType<Monster> SKELETON = Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(0.6F, 1.99F).build("skeleton");
    public static final EntityType<Animal> COW = Builder.<Animal>of(Animal::new, MobCategory.CREATURE).sized(0.9F, 1.4F).build("cow");
    public static final EntityType<Animal> PIG = Builder.<Animal>of(Animal::new, MobCategory.CREATURE).sized(0.9F, 0.9F).build("pig");
    public static final EntityType<Player> PLAYER = Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).build("player");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;
    private final String id;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, String id) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public T create(Level level) { return factory == null ? null : factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public String getId() { return id; }

    public Component getDescription() {
        String full = id.contains(":") ? id : "minecraft:" + id;
        return Component.translatable("entity." + full.replace(':', '.'));
    }

    /** Finds a built type by id ("zombie", "minecraft:zombie" or a mod's "modid:name"). */
    public static Optional<EntityType<?>> byString(String id) {
        EntityType<?> type = BY_ID.get(id);
        if (type == null && id.contains(":")) type = BY_ID.get(id.substring(id.indexOf(':') + 1));
        return Optional.ofNullable(type);
    }

    @Override public String toString() { return id; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>(null, category); }

        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }

        public EntityType<T> build(String id) {
            EntityType<T> type = new EntityType<>(factory, category, width, height, id);
            BY_ID.putIfAbsent(id, type);
            return type;
        }
    }
}
