/*
 * Client-only outline of the wand selection. The packet handler stores the latest enabled packet
 * in a static field or clears it, and the render listener reads that field every frame at the
 * after-translucent-blocks stage. It outlines the blocks between the two corners in the packet's
 * colour, or the single block when only one corner is set.
 */
package world.landfall.landfallessentials.regions.packets;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import world.landfall.landfallessentials.client.render.RegionRenderHelper;

/**
 * Client-side handler for the wand selection.
 * Keeps the selection the server sent and draws its box while it is enabled.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(value = Dist.CLIENT, modid = "landfallessentials")
public class WandSelectionClientHandler {

    /**
     * Line thickness handed to drawThickWireBox for every edge of the outline.
     */
    private static final float OUTLINE_THICKNESS = 0.05f;

    /**
     * Each packet replaces this state; a disabled packet clears it.
     */
    private static WandSelectionPacket selection = null;

    public static void handleWandSelectionPacket(WandSelectionPacket packet) {
        selection = packet.enabled() ? packet : null;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The field is read once into a local, so the whole frame uses one packet even if the
        // field is replaced meanwhile.
        WandSelectionPacket current = selection;
        if (current == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        // With one corner set, that block alone is outlined.
        BlockPos a = current.corner1() != null ? current.corner1() : current.corner2();
        BlockPos b = current.corner2() != null ? current.corner2() : current.corner1();
        // Neither corner is set, so there is nothing to outline.
        if (a == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Vec3 cameraPos = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();

        poseStack.pushPose();
        // Shifts the pose by the camera position so that world coordinates can be used for the
        // box.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        // Each block position marks the lower corner of its block, so one is added to the maxima;
        // corners (20, 64, 20) and (24, 66, 24) give a box from 20, 64, 20 to 25, 67, 25,
        // enclosing 5 by 3 by 5 blocks.
        AABB box = new AABB(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1.0, Math.max(a.getY(), b.getY()) + 1.0, Math.max(a.getZ(), b.getZ()) + 1.0);
        int color = current.colorRgb();
        // Splits the packed RGB into channels from 0 to 1: 0xFF8000 gives 1.0, about 0.502 and
        // 0.0, drawn at alpha 0.8.
        RegionRenderHelper.drawThickWireBox(poseStack, bufferSource, box, OUTLINE_THICKNESS,
                ((color >> 16) & 0xFF) / 255.0f, ((color >> 8) & 0xFF) / 255.0f, (color & 0xFF) / 255.0f, 0.8f);
        poseStack.popPose();
        // Flushes the buffered lines now; the pose has already been restored.
        bufferSource.endBatch();
    }
}
