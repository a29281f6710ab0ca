// Stand-in for Minecraft's tp command: "tp <targets> <destination>" and "tp <targets> <x> <y> <z>", firing NeoForge's EntityTeleportEvent.TeleportCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import java.util.Collection;

public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Unlike Minecraft's tp, there is no form that moves the command's sender, and no rotation
        // or facing arguments.
        dispatcher.register(Commands.literal("tp")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("location", Vec3Argument.vec3())
                                .executes(ctx -> teleport(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"),
                                        ctx.getSource().getLevel(), Vec3Argument.getVec3(ctx, "location"), null)))
                        .then(Commands.argument("destination", EntityArgument.entity())
                                .executes(ctx -> {
                                    Entity destination = EntityArgument.getEntity(ctx, "destination");
                                    return teleport(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"),
                                            (ServerLevel) destination.level(), destination.position(), destination);
                                }))));
    }

    /** Moves each target whose TeleportCommand event is not cancelled; returns how many moved. */
    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, ServerLevel level, Vec3 pos,
                                Entity destination) throws CommandSyntaxException {
        int moved = 0;
        String last = null;
        for (Entity target : targets) {
            EntityTeleportEvent.TeleportCommand event = new EntityTeleportEvent.TeleportCommand(target, pos.x, pos.y, pos.z);
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) continue;
            if (target instanceof ServerPlayer player) {
                player.teleportTo(level, event.getTargetX(), event.getTargetY(), event.getTargetZ(), player.getYRot(), player.getXRot());
            } else {
                // A non-player moved into another level stays the same object here, whereas in
                // Minecraft such a move replaces the entity with a new copy in the target level.
                if (target.level() != level) {
                    target.setLevel(level);
                    level.addFreshEntity(target);
                }
                target.teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
            }
            moved++;
            last = target.getName().getString();
        }
        if (moved == 0) return 0;
        String who = moved == 1 ? last : moved + " entities";
        String where = destination != null ? destination.getName().getString()
                : String.format("%.2f, %.2f, %.2f", pos.x, pos.y, pos.z);
        source.sendSuccess(() -> Component.literal("Teleported " + who + " to " + where), true);
        return moved;
    }
}
