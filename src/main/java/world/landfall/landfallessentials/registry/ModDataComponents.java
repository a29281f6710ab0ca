/*
 * Registers a single boolean data component type named validated in the landfallessentials
 * namespace, through a register that must be attached to the mod event bus.
 */
package world.landfall.landfallessentials.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModDataComponents {
    public static final DeferredRegister.DataComponents DATA_COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "landfallessentials");

    /**
     * persistent(Codec.BOOL) saves the flag with the item stack, and
     * networkSynchronized(ByteBufCodecs.BOOL) also sends it to clients.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> VALIDATED =
            DATA_COMPONENTS.registerComponentType("validated",
                    builder -> builder.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));

}
