// Stand-in for Minecraft's LevelResource: only the members this mod calls.
package net.minecraft.world.level.storage;

/** A path relative to the world folder; MinecraftServer.getWorldPath resolves it. */
public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String getId() { return id; }
}
