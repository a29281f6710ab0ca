package world.landfall.landfallessentials.regions.packets;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import world.landfall.landfallessentials.client.render.RegionRenderHelper;

/**
 * Client-side handler for region visualization.
 * Receives packets from server and renders all regions while visualization is enabled.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(value = Dist.CLIENT, modid = "landfallessentials")
public class RegionVisualizationClientHandler {

    private static final float OUTLINE_THICKNESS = 0.05f;
    private static final float BASE_ALPHA = 0.65f;  // Base transparency

    /**
     * Each packet replaces this state. Packet handling is enqueued onto the client main thread,
     * which is also where rendering reads it.
     */
    private static boolean visualizationEnabled = false;
    private static final List<RegionVisualizationPacket.RegionData> regions = new ArrayList<>();
    private static long lastUpdateTime = 0;

    // Color palette for regions
    private static final int[] COLORS = {
            0x0080FF, // Azure
            0x00FF00, // Green
            0xFFFF00, // Yellow
            0xFF8000, // Orange
            0xFF00FF, // Magenta
            0xFF80FF, // Pink
            0x00FFFF, // Cyan
            0x8000FF, // Purple
            0xFF0000, // Red
            0x008000, // Dark green
            0x0000FF, // Blue
            0xFFFFFF  // White
    };

    /**
     * Called when a region visualization packet is received.
     */
    public static void handleVisualizationPacket(RegionVisualizationPacket packet) {
        visualizationEnabled = packet.enabled();
        // Cleared on every packet, so a disabled packet drops the previous regions and an enabled
        // one replaces them instead of adding to them.
        regions.clear();

        if (visualizationEnabled) {
            regions.addAll(packet.regions());
        }

        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Render all regions in the level.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (!visualizationEnabled || regions.isEmpty()) {
            return;
        }

        // Only render after translucent blocks
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            // The event fires for several stages per frame. Drawing in one stage only keeps each
            // box from being drawn more than once per frame.
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }

        // Get current dimension
        String currentDimension = mc.level.dimension().location().toString();

        // Get camera position - we need to offset our rendering by this
        Vec3 cameraPos = event.getCamera().getPosition();

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();

        // Get partial tick for smooth movement
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Calculate breathing alpha (oscillates between 0.65 and about 0.98)
        float time = (mc.player.tickCount + partialTick) / 10.0f;
        // Mth.sin returns values in [-1, 1], so alpha runs from 0.65 up to 0.65 + 2/6 ≈ 0.983.
        // time advances 0.1 per tick, so one cycle is 2π × 10 ≈ 63 ticks, about 3 seconds at 20
        // ticks per second.
        float breathingAlpha = BASE_ALPHA + (Mth.sin(time) + 1.0f) / 6.0f;

        // Boxes are built in world coordinates. Translating by the negated camera position makes
        // them camera-relative, and popPose restores the stack for later renderers.
        poseStack.pushPose();

        // Move to world rendering space (subtract camera position)
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        // Render all region cuboids in current dimension
        for (RegionVisualizationPacket.RegionData region : regions) {
            // Only render regions in the current dimension
            if (!region.dimension().equals(currentDimension)) {
                continue;
            }

            // Each cuboid gets its own color from the palette
            int colorIndex = 0;

            for (RegionVisualizationPacket.CuboidData cuboid : region.cuboids()) {
                // The colour index restarts at 0 for each region, so each region's first cuboid
                // gets the first palette colour. The 13th cuboid wraps back to it.
                int baseColor = COLORS[colorIndex % COLORS.length];
                // min and max are inclusive block positions, and the box is grown by 1 on the max
                // side. For example, min = max = (0,0,0) outlines one full block.
                renderWireframeBox(poseStack, bufferSource, cuboid.min(), cuboid.max(),
                        baseColor, breathingAlpha);
                colorIndex++;
            }
        }

        poseStack.popPose();
        // Flushes the buffered lines now, so they are drawn during this stage.
        bufferSource.endBatch();
    }

    /**
     * Render a wireframe box using RegionRenderHelper.
     */
    private static void renderWireframeBox(PoseStack poseStack, MultiBufferSource buffer,
                                          BlockPos min, BlockPos max, int color, float alpha) {
        // Extract RGB components (0.0 to 1.0)
        float r = ((color >> 16) & 0xFF) / 255.0f;
        // Only the low 24 bits are read, so any alpha byte in the colour is ignored and alpha
        // comes from the parameter.
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;

        // World coordinates - BlockPos represents corner of block
        AABB aabb = new AABB(
                min.getX(),
                min.getY(),
                min.getZ(),
                max.getX() + 1.0,
                max.getY() + 1.0,
                max.getZ() + 1.0
        );

        // Use RegionRenderHelper with rgb floats
        RegionRenderHelper.drawThickWireBox(poseStack, buffer, aabb, OUTLINE_THICKNESS, r, g, b, alpha);
    }
}
