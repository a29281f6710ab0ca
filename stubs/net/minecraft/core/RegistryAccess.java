// Stand-in for Minecraft's RegistryAccess: the registry view a level hands out (Level.registryAccess()).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
