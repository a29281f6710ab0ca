/*
 * Declares a NeoForge deferred register for block entity types in the landfallessentials
 * namespace, with three entries that each tie a block entity constructor to one block from
 * RegisteredItems. The entries are only created once BLOCK_ENTITIES is registered on the mod event
 * bus.
 */
package world.landfall.landfallessentials.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredRegister;

import world.landfall.landfallessentials.block.entity.BlueShonkBlockEntity;
import world.landfall.landfallessentials.block.entity.PinkShonkBlockEntity;
import world.landfall.landfallessentials.block.entity.SpookiestRockBlockEntity;
import world.landfall.landfallessentials.content.RegisteredItems;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "landfallessentials");

    /**
     * The builder lambda runs only when the registry fires, so RegisteredItems.BLUE_SHONK.get() is
     * not called until then, and calling get() on the returned Supplier before that point fails;
     * build(null) passes no data-fixer type.
     */
    public static final Supplier<BlockEntityType<BlueShonkBlockEntity>> BLUE_SHONK_BLOCK_ENTITY = BLOCK_ENTITIES.register("shonk_blue_block_entity",
            () -> BlockEntityType.Builder.of(BlueShonkBlockEntity::new, RegisteredItems.BLUE_SHONK.get()).build(null));

    public static final Supplier<BlockEntityType<PinkShonkBlockEntity>> PINK_SHONK_BLOCK_ENTITY = BLOCK_ENTITIES.register("shonk_pink_block_entity",
            () -> BlockEntityType.Builder.of(PinkShonkBlockEntity::new, RegisteredItems.PINK_SHONK.get()).build(null));

    public static final Supplier<BlockEntityType<SpookiestRockBlockEntity>> SPOOKIEST_ROCK_BLOCK_ENTITY = BLOCK_ENTITIES.register("spookiest_rock_block_entity",
            () -> BlockEntityType.Builder.of(SpookiestRockBlockEntity::new, RegisteredItems.SPOOKIEST_ROCK.get()).build(null));
}
