/*
 * Declares the mod's entity types in a deferred register under the landfallessentials namespace.
 * Its only entry, thrown_snowbreaker, is a MISC-category entity with a 0.5 by 0.5 box, created
 * through ThrownSnowbreakerEntity's constructor.
 */
package world.landfall.landfallessentials.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredRegister;

import world.landfall.landfallessentials.entity.ThrownSnowbreakerEntity;

/**
 * Entity types exist only after ENTITY_TYPES is registered on the mod event bus.
 */
public class ModEntityTypes {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "landfallessentials");

    /**
     * The returned supplier must not be read before the register has run; the builder's id matches
     * the registry name.
     */
    public static final Supplier<EntityType<ThrownSnowbreakerEntity>> THROWN_SNOWBREAKER = ENTITY_TYPES.register("thrown_snowbreaker",
            () -> EntityType.Builder.<ThrownSnowbreakerEntity>of(ThrownSnowbreakerEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .build("thrown_snowbreaker"));
}
