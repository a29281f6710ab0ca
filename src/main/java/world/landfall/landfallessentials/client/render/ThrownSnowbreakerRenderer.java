/*
 * Entity renderer for the thrown hammer. The model part is baked once from the snowbreaker layer
 * when the renderer is created. Each frame it is drawn with the shared texture, rotated by the
 * entity's rotation, and then the base renderer adds its own output, such as the name tag.
 */
package world.landfall.landfallessentials.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import world.landfall.landfallessentials.client.model.ModModelRegistry;
import world.landfall.landfallessentials.entity.ThrownSnowbreakerEntity;

/**
 * Draws the thrown hammer with the snowbreaker model, spun by the entity's yaw and pitch.
 */
public class ThrownSnowbreakerRenderer extends EntityRenderer<ThrownSnowbreakerEntity> {

    /**
     * The same texture SnowbreakerItemRenderer draws the held hammer with.
     */
    private static final ResourceLocation SNOWBREAKER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "landfallessentials",
            "textures/item/snowbreaker_3d.png"
    );

    /**
     * Baked in the constructor, so the SNOWBREAKER layer must already be registered by
     * ModModelRegistry.
     */
    private final ModelPart hammerModel;

    public ThrownSnowbreakerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.hammerModel = context.bakeLayer(ModModelRegistry.SNOWBREAKER);
    }

    @Override
    public void render(ThrownSnowbreakerEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Yaw about the vertical axis is applied before pitch about X, so the pitch tilts the
        // hammer within its already turned heading. Both angles are the entity's current rotation
        // in degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.getYRot()));
        poseStack.mulPose(Axis.XP.rotationDegrees(entity.getXRot()));
        this.hammerModel.render(poseStack, buffer.getBuffer(RenderType.entityCutout(SNOWBREAKER_TEXTURE)),
                packedLight, OverlayTexture.NO_OVERLAY);
        // Popping here keeps the rotation out of super.render, which then draws from the unrotated
        // entity origin.
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownSnowbreakerEntity entity) {
        return SNOWBREAKER_TEXTURE;
    }
}
