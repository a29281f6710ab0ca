// Stand-in for Minecraft's AbstractContainerMenu: an open menu with its id and the containers it shows.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    public final int containerId;
    protected final List<Container> containers = new ArrayList<>();

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    public abstract boolean stillValid(Player player);

    /** Valid while the player is within 8 blocks of the menu's block, or always without one. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player) {
        return access.evaluate((level, pos) -> player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0).orElse(true);
    }

    public void removed(Player player) {}

    /** Host description printed when the menu opens. */
    public String describe() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        for (Container c : containers) sb.append(' ').append(c.getClass().getSimpleName()).append('(').append(c.getContainerSize()).append(" slots)");
        return sb.toString();
    }
}
