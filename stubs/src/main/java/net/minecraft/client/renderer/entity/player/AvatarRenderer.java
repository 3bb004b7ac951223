/** Stand-in for Minecraft's AvatarRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Renders player-like entities with the player model. */
public class AvatarRenderer<T extends LivingEntity> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    public static final Identifier DEFAULT_SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(createPlayerMesh(), slim), 0.5F);
    }

    /** The player's biped, in the usual 64x64 skin layout. */
    public static ModelPart createPlayerMesh() {
        // Unlike Minecraft's player mesh, this one has no jacket, sleeve or pants parts, and the
        // arms stay four wide even when slim.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        CubeDeformation none = CubeDeformation.NONE;
        PartDefinition head = root.addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8, none), PartPose.offset(0, 0, 0));
        head.addOrReplaceChild("hat",
                CubeListBuilder.create().texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, new CubeDeformation(0.5F)), PartPose.ZERO);
        root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4, none), PartPose.ZERO);
        root.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(40, 16).addBox(-3, -2, -2, 4, 12, 4, none), PartPose.offset(-5, 2, 0));
        root.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(32, 48).addBox(-1, -2, -2, 4, 12, 4, none), PartPose.offset(5, 2, 0));
        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(0, 16).addBox(-2, 0, -2, 4, 12, 4, none), PartPose.offset(-1.9F, 12, 0));
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(16, 48).addBox(-2, 0, -2, 4, 12, 4, none), PartPose.offset(1.9F, 12, 0));
        return LayerDefinition.create(mesh, 64, 64).bakeRoot();
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(T entity, AvatarRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.id = entity.getId();
        state.mainArm = entity.getMainArm();
        state.swingAnimation = entity.getSwingAnimation(partialTick);
        state.isCrouching = entity.isCrouching();
        state.isUsingItem = entity.isUsingItem();
        state.isPassenger = entity.isPassenger();
        // The main hand always goes to the right hand, even when mainArm is LEFT; Minecraft picks
        // each hand's item by arm.
        state.rightHandItemStack = entity.getMainHandItem();
        state.leftHandItemStack = entity.getOffhandItem();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        // Every entity gets the default skin here; Minecraft uses the skin held in the state.
        return DEFAULT_SKIN;
    }

    public void renderRightHand(PoseStack pose, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
        renderHand(pose, collector, light, skin, model.rightArm, sleeve);
    }

    public void renderLeftHand(PoseStack pose, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
        renderHand(pose, collector, light, skin, model.leftArm, sleeve);
    }

    private void renderHand(PoseStack pose, SubmitNodeCollector collector, int light, Identifier skin, ModelPart arm,
                            boolean sleeve) {
        arm.resetPose();
        arm.visible = true;
        arm.zRot = 0.1F;
        // The whole model is submitted with a fresh state and sleeve is ignored, where Minecraft
        // submits just the arm part.
        collector.submitModel(model, new AvatarRenderState(), pose, RenderTypes.entityTranslucent(skin), light,
                OverlayTexture.NO_OVERLAY, -1, null, 0);
    }
}
