// Stand-in for Minecraft's PackSource: where a resource pack comes from (the mod reads its name).
package net.minecraft.server.packs.repository;

public enum PackSource {
    DEFAULT, BUILT_IN, FEATURE, WORLD, SERVER
}
