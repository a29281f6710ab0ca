// Stand-in for Minecraft's LootParams: only the members this mod and the host call.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;

/** Block drops context; the mod only receives a Builder in Block.getDrops. */
public class LootParams {
    public static class Builder {
        final ServerLevel level;

        public Builder(ServerLevel level) { this.level = level; }
    }
}
