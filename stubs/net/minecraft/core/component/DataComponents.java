// Stand-in for Minecraft's DataComponents: only the constants this mod and the host call.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", true);
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", true);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", true);
    public static final DataComponentType<Integer> DAMAGE = register("damage", true);
    /**
     * Transient here, so stacks would not save it; Minecraft's food component is persistent.
     */
    public static final DataComponentType<FoodProperties> FOOD = register("food", false);
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content", true);

    private static <T> DataComponentType<T> register(String name, boolean persistent) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                new DataComponentType<>(persistent));
    }
}
