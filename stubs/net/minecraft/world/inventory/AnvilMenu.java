// Stand-in for Minecraft's AnvilMenu: two inputs and a result slot.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class AnvilMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;

    public AnvilMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(containerId);
        this.access = access;
        containers.add(new SimpleContainer(3));
        containers.add(playerInventory);
    }

    @Override
    public boolean stillValid(Player player) {
        // Distance only; Minecraft also requires an anvil still there.
        return stillValid(access, player);
    }
}
