// Stand-in for Minecraft's DataComponentType: only the members this mod and the host call.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;

/** The key of one kind of item data; persistent ones are written when a stack is saved. Identity equality. */
public final class DataComponentType<T> {
    private final boolean persistent;

    DataComponentType(boolean persistent) { this.persistent = persistent; }

    public static <T> Builder<T> builder() { return new Builder<>(); }

    public boolean isTransient() { return !persistent; }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this)); }

    public static class Builder<T> {
        private boolean persistent;

        public Builder<T> persistent(Codec<T> codec) { persistent = true; return this; }

        public Builder<T> networkSynchronized(StreamCodec<?, T> codec) { return this; }

        public DataComponentType<T> build() { return new DataComponentType<>(persistent); }
    }
}
