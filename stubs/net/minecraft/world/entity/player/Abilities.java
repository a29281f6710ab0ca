// Stand-in for Minecraft's Abilities: the player's flight and building flags.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;

    @Override
    public String toString() {
        return "mayfly=" + mayfly + ", flying=" + flying + ", invulnerable=" + invulnerable + ", instabuild=" + instabuild + ", mayBuild=" + mayBuild;
    }
}
