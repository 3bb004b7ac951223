package com.pelvanor.tempest.client.species;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvanor.tempest.client.KatanaPose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * A {@link Model} built from {@link SpeciesGeometry}'s data: one baked root
 * plus every part the definition carries. The shared animation runs against
 * whatever parts exist; absent optional parts are simply skipped. A
 * {@link PartPose} passed via {@link Pose} overrides a part's rest pose
 * before animating.
 */
public final class SpeciesModel extends Model<SpeciesModel.Pose> {

    /** Render passes. */
    public static final int CUTOUT = 0, GLOW = 1, CLEAR = 2;

    /** Limb indices. */
    public static final int RIGHT_ARM = 0, LEFT_ARM = 1, RIGHT_LEG = 2, LEFT_LEG = 3;

    /**
     * Per-frame wiring: the optional part poses, the walk/age values, wing
     * fold/spread, cape values, and the look angles. Single-limb poses pick
     * the limb with {@link #only}.
     */
    public record Pose(int pass,
                       @Nullable PartPose head, @Nullable PartPose body, @Nullable PartPose[] limbs,
                       float age, float walkPos, float walkSpeed, float spread, float flap,
                       float capeFlap, float capeLean, float capeLean2,
                       float headYaw, float headPitch, boolean crouching,
                       boolean airborne, int only, boolean katana,
                       @Nullable HumanoidRenderState state) {

        Pose withPass(int newPass) {
            return new Pose(newPass, head, body, limbs, age, walkPos, walkSpeed,
                    spread, flap, capeFlap, capeLean, capeLean2, headYaw, headPitch,
                    crouching, airborne, only, katana, state);
        }

        /** A pose showing only one limb, posed as given, nothing else moving. */
        public static Pose limb(int which, PartPose limbPose, float age) {
            PartPose[] limbs = new PartPose[4];
            // The other limb slots stay null, so setupAnim loads a pose into this limb only.
            limbs[which] = limbPose;
            // A negative only marks a full-body pose, so this pose skips the rig and the wing skin
            // and shows just the chosen limb.
            return new Pose(CUTOUT, null, null, limbs, age, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    false, false, which, false, null);
        }
    }

    private static final String[] LIMB_NAMES = {"right_arm", "left_arm", "right_leg", "left_leg"};

    private final String name;
    private final Identifier texture;
    private final Map<ModelPart, Integer> passOf;
    private final boolean[] passes = new boolean[3];
    private final @Nullable ModelPart head, body, cape, wolfHead, wolfTorso;
    private final @Nullable ModelPart[] wings, wingTips, lowWings, ears, antennae, legs, shins, skirt;
    private final @Nullable ModelPart[] limbs = new ModelPart[4];
    private final boolean fullBody;
    private final List<ModelPart[]> tails = new ArrayList<>();
    private final List<ModelPart> topLevel = new ArrayList<>();
    private final List<ModelPart> ownBlades = new ArrayList<>();
    private final float @Nullable [] sayaShift;
    private final KatanaPose.@Nullable SayaFit sayaFit;
    private final @Nullable StatureRig rig;
    private final @Nullable SpeciesWingSkin wingSkin;
    private final float[] wingFold;
    private final float rightLegRest, leftLegRest;
    private final float skirtFrom;

    /** Default wing fold and spread angles, used when the definition supplies none. */
    static final float[] DEFAULT_WINGS =
            {0.25f, -1.15f, 0.3f, 0, -0.35f, 1.5f, 0, -0.9f, -0.1f, 0, -0.05f, -0.1f, 0, 0, 0, 0, -0.05f, 0, 0.55f, 0.35f, 0.35f};

    private SpeciesModel(String name, ModelPart root, Map<String, Integer> passByName,
                         List<String> topNames, Identifier texture, Builder b) {
        super(root, RenderTypes::entityCutoutCull);
        this.name = name;
        this.texture = texture;
        for (String top : topNames) {
            topLevel.add(root.getChild(top));
        }
        Function<String, @Nullable ModelPart> find = root.createPartLookup();
        for (String partName : passByName.keySet()) {
            // Names without a matching part are skipped, so ownBlades never holds null.
            if (partName.startsWith("own_blade") && find.apply(partName) != null) {
                ownBlades.add(find.apply(partName));
            }
        }
        boolean wolfBody = find.apply("wolf") != null;
        // No rig for wolf bodies or for models without a right leg.
        rig = b.stature != null && !wolfBody && find.apply("right_leg") != null
                ? new StatureRig(name, find, b.stature, b.fit) : null;
        wingFold = b.wings;
        // Blade shift from the saya_shift part's rest offset; a rig adds its
        // own offset derived from the fitted torso.
        ModelPart saya = find.apply("saya_shift");
        float[] shift = saya == null ? null : new float[]{
                saya.getInitialPose().x(), saya.getInitialPose().y(), saya.getInitialPose().z()};
        if (rig != null) {
            float[] f = rig.fit;
            // Uses box 1's centre x, width and centre z. With the default fit, 0 + 8/2 - 4 = 0 and
            // z = 0, so only the torso height moves the blade, by torso - 12.
            float[] auto = {f[6] + f[9] / 2 - 4f, rig.torso - 12f, f[8]};
            if (shift == null) shift = auto;
            else for (int i = 0; i < 3; i++) shift[i] += auto[i];
        }
        sayaShift = shift;
        // Optional blade tilt from the saya_tilt part's rest rotation.
        ModelPart tiltPart = find.apply("saya_tilt");
        float[] tilt = tiltPart == null ? null : new float[]{
                tiltPart.getInitialPose().xRot(), tiltPart.getInitialPose().yRot(),
                tiltPart.getInitialPose().zRot()};
        // Blade scale follows the torso height, clamped so it is never enlarged.
        float sayaScale = rig == null ? 1f : Math.clamp(rig.torso / 12f, 0.75f, 1f);
        sayaFit = shift == null && rig == null && tilt == null ? null
                : new KatanaPose.SayaFit(shift, rig != null, sayaScale, tilt);

        passOf = new HashMap<>();
        passByName.forEach((partName, pass) -> {
            ModelPart part = find.apply(partName);
            // Empty parts are left out, so passes[] marks only passes that have geometry; pass
            // values outside 0 to 2 throw here.
            if (part != null && !part.isEmpty()) {
                passOf.put(part, pass);
                passes[pass] = true;
            }
        });
        // Wolf bodies carry no biped roles.
        boolean wolf = find.apply("wolf") != null;
        head = wolf ? null : find.apply("head");
        body = wolf ? null : find.apply("body");
        wolfHead = wolf ? find.apply("head") : null;
        wolfTorso = wolf ? find.apply("torso") : null;
        cape = find.apply("cape");
        boolean anyLimb = false;
        for (int i = 0; i < 4; i++) {
            limbs[i] = wolf ? null : find.apply(LIMB_NAMES[i]);
            anyLimb |= limbs[i] != null;
        }
        fullBody = anyLimb;
        wings = pair(find, "wing_l", "wing_r");
        // Thin wing membranes split off by the builder are drawn as a separate skin.
        wingSkin = SpeciesWingSkin.of(root, b.skins, n -> passByName.getOrDefault(n, CUTOUT));
        // wing tips / low wings / ears / antennae animate when present
        wingTips = pair(find, "wing_l_tip", "wing_r_tip");
        lowWings = pair(find, "wing_l_low", "wing_r_low");
        ears = pair(find, "ear_l", "ear_r");
        antennae = pair(find, "antenna_l", "antenna_r");
        // The skirt sways with the legs; only panels hanging at or below the
        // cut height count (3/4 of the rig's torso, otherwise y=9).
        skirt = new ModelPart[4];
        // With a rig of torso 12 the cut is 0.75 * 12 = 9, the same as the default.
        skirtFrom = rig != null ? 0.75f * rig.torso : 9f;
        String[] panels = {"skirt_f", "skirt_b", "skirt_l", "skirt_r"};
        for (int i = 0; i < 4; i++) {
            ModelPart panel = find.apply(panels[i]);
            skirt[i] = panel != null && panel.getInitialPose().y() >= skirtFrom ? panel : null;
        }
        ModelPart rl = find.apply("right_leg"), ll = find.apply("left_leg");
        // Wolf bodies keep zero rests, since they have no biped legs and the skirt reads none.
        rightLegRest = rl != null && !wolf ? rl.getInitialPose().xRot() : 0;
        leftLegRest = ll != null && !wolf ? ll.getInitialPose().xRot() : 0;

        // quadruped: front left/right, hind left/right legs and their shins
        legs = new ModelPart[]{find.apply("leg_front_l"), find.apply("leg_front_r"), find.apply("leg_hind_l"), find.apply("leg_hind_r")};
        shins = new ModelPart[]{find.apply("shin_front_l"), find.apply("shin_front_r"), find.apply("shin_hind_l"), find.apply("shin_hind_r")};
        // tails: tail_<chain>_<segment> chains, each read until a segment is missing
        for (int c = 0; find.apply("tail_" + c + "_0") != null; c++) {
            List<ModelPart> chain = new ArrayList<>();
            for (int i = 0; find.apply("tail_" + c + "_" + i) != null; i++) {
                chain.add(find.apply("tail_" + c + "_" + i));
            }
            tails.add(chain.toArray(ModelPart[]::new));
        }
    }

    private static @Nullable ModelPart[] pair(Function<String, @Nullable ModelPart> find, String left, String right) {
        return new ModelPart[]{find.apply(left), find.apply(right)};
    }

    /** Builds the model from the data registry; null when the species has no definition. */
    @Nullable
    static SpeciesModel bake(String name, Identifier texture) {
        Builder builder = new Builder();
        // The species may have no definition, and then nothing is baked.
        if (!SpeciesGeometry.define(name, builder)) {
            return null;
        }
        return new SpeciesModel(name, builder.bake(), builder.passes, builder.topLevel(), texture, builder);
    }

    /** Whether the model has any biped limb. */
    public boolean fullBody() {
        return fullBody;
    }

    /** The head, biped or wolf alike. */
    public @Nullable ModelPart headPart() {
        return head != null ? head : wolfHead;
    }

    public int passOf(ModelPart part) {
        // Parts without a binned pass count as solid.
        return passOf.getOrDefault(part, CUTOUT);
    }

    /** The biped limb at the given index. */
    public @Nullable ModelPart limb(int which) {
        return limbs[which];
    }

    /** The proportion rig's geometry, null when unfitted. */
    public @Nullable StatureRig rig() {
        return rig;
    }

    /** The blade shift; null without a saya_shift part or rig. */
    public float @Nullable [] sayaShift() {
        return sayaShift;
    }

    /** The combined saya fit (blade shift, scale, tilt); null when none applies. */
    public KatanaPose.@Nullable SayaFit sayaFit() {
        return sayaFit;
    }

    public String name() {
        return name;
    }

    /** The species texture, for submits outside the model. */
    public Identifier texture() {
        return texture;
    }

    /** The render type this model submits for a pass. */
    public RenderType renderType(int pass) {
        return switch (pass) {
            case GLOW -> RenderTypes.eyes(texture);
            case CLEAR -> RenderTypes.entityTranslucent(texture);
            default -> RenderTypes.entityCutoutCull(texture);
        };
    }

    /** Translucent draw of the pass-0 parts and skin with the given color. */
    public void submitTinted(SubmitNodeCollector collector, PoseStack poseStack, Pose pose,
                             int light, int overlay, int color) {
        collector.submitModel(this, pose.withPass(CUTOUT), poseStack,
                RenderTypes.entityTranslucent(texture), light, overlay, color, null, 0);
        submitSkin(collector, poseStack, pose.withPass(CUTOUT),
                RenderTypes.entityTranslucent(texture), light, overlay, color);
    }

    /** The pass-0 parts and skin with the body's own render type and the given color. */
    public void submitShaded(SubmitNodeCollector collector, PoseStack poseStack, Pose pose,
                             int light, int overlay, int color) {
        collector.submitModel(this, pose.withPass(CUTOUT), poseStack,
                renderType(CUTOUT), light, overlay, color, null, 0);
        submitSkin(collector, poseStack, pose.withPass(CUTOUT), renderType(CUTOUT), light, overlay, color);
    }

    private void submitSkin(SubmitNodeCollector collector, PoseStack poseStack, Pose pose,
                            RenderType type, int light, int overlay, int color) {
        SpeciesWingSkin skin = wingSkin;
        // Single-limb poses and passes in which the skin has no geometry draw no skin.
        if (skin == null || pose.only() >= 0 || !skin.has(pose.pass())) return;
        collector.submitCustomGeometry(poseStack, type, (at, vc) -> {
            // The parts are shared by every submit of this model, so they are posed again right
            // before the deferred draw instead of relying on their state at submit time.
            setupAnim(pose);
            skin.draw(at, vc, pose.pass(), light, overlay, color);
        });
    }

    /** The wing skin, if any. */
    public @Nullable SpeciesWingSkin wingSkin() {
        return wingSkin;
    }

    /**
     * Skips every part not binned to the solid pass. {@link #setupAnim}
     * re-sets these flags along with the pose.
     */
    public void showSolidOnly() {
        passOf.forEach((part, pass) -> part.skipDraw = pass != CUTOUT);
    }

    /** Submits every used pass, untinted. */
    public void submit(SubmitNodeCollector collector, PoseStack poseStack, Pose pose,
                       int light, int overlay, int outlineColor) {
        submit(collector, poseStack, pose, light, overlay, outlineColor, -1);
    }

    /** Submits every used pass; only pass 0 takes the light, tint and outline, the others draw at full brightness. */
    public void submit(SubmitNodeCollector collector, PoseStack poseStack, Pose pose,
                       int light, int overlay, int outlineColor, int tint) {
        for (int pass = 0; pass < passes.length; pass++) {
            if (passes[pass]) {
                collector.submitModel(this, pose.withPass(pass), poseStack,
                        renderType(pass), pass == CUTOUT ? light : 15728880,
                        overlay, pass == CUTOUT ? tint : -1, null,
                        pass == CUTOUT ? outlineColor : 0);
                submitSkin(collector, poseStack, pose.withPass(pass), renderType(pass), pass == CUTOUT ? light : 15728880, overlay, pass == CUTOUT ? tint : -1);
            }
        }
    }

    @Override
    public void setupAnim(Pose p) {
        // The animation below adds to the current rotations with +=, so each frame has to start
        // from the rest pose here, not from the previous frame's result.
        super.setupAnim(p);
        // A part draws only in the pass it was binned to. Parts left out of passOf, such as empty
        // ones, keep whatever skipDraw they last had.
        passOf.forEach((part, pass) -> part.skipDraw = pass != p.pass());
        // the wing skin is drawn by its own submit, not with the parts
        if (wingSkin != null) wingSkin.hide();
        for (ModelPart top : topLevel) {
            // With a limb selected, every other top-level part hides; a limb that is not a
            // top-level part matches nothing here and leaves the whole model hidden.
            top.visible = p.only() < 0 || top == limbs[p.only()];
        }
        // the model's own blades hide while a katana is drawn
        for (ModelPart blade : ownBlades) {
            blade.visible = !p.katana();
        }
        if (head != null && p.head() != null) head.loadPose(p.head());
        if (body != null && p.body() != null) body.loadPose(p.body());
        if (p.limbs() != null) {
            for (int i = 0; i < limbs.length; i++) {
                if (limbs[i] != null && p.limbs()[i] != null) limbs[i].loadPose(p.limbs()[i]);
            }
        }

        float age = p.age();
        // tails sway, livelier with speed, and chain bases swing with the
        // gait; wolf tails wag less the faster they run
        for (int c = 0; c < tails.size(); c++) {
            ModelPart[] chain = tails.get(c);
            // At walk speed 1 a wolf tail sways at 0.6 of its idle amount, while other tails sway
            // at 2.8.
            float lively = wolfHead != null ? 1.8f - 1.2f * p.walkSpeed() : 1 + 1.8f * p.walkSpeed();
            for (int i = 0; i < chain.length; i++) {
                chain[i].yRot += Mth.sin(age * 0.09f + i * 0.6f + c * 1.3f) * (0.05f + 0.045f * i) * lively;
                chain[i].xRot += Mth.sin(age * 0.07f + c * 0.9f + i * 0.4f) * 0.025f;
            }
            if (chain.length > 0) {
                // 1.3324 is twice the 0.6662 leg phase, so the base swings twice per gait cycle,
                // once per step.
                chain[0].xRot += p.walkSpeed() * 0.25f * Mth.sin(p.walkPos() * 1.3324f);
            }
            // wolf tail bases rise with speed
            if (chain.length > 0 && wolfHead != null) {
                chain[0].xRot += 0.45f * p.walkSpeed();
            }
        }
        // wings lerp from folded to spread, with an idle sway and a flap
        for (int s = 0; s < 2; s++) {
            float side = s == 0 ? 1 : -1;
            float spread = p.spread();
            float flap = Mth.sin(p.flap());
            float[] wf = wingFold;
            if (wings[s] != null) {
                float idle = Mth.sin(age * 0.08f + s) * 0.03f;
                wings[s].yRot += side * Mth.lerp(spread, wf[1], wf[10] + idle);
                wings[s].zRot += side * Mth.lerp(spread, wf[2] + idle, wf[11] + flap * wf[18]);
                wings[s].xRot += Mth.lerp(spread, wf[0], wf[9]);
            }
            if (wingTips[s] != null) {
                wingTips[s].xRot += Mth.lerp(spread, wf[3], wf[12]);
                wingTips[s].yRot += side * Mth.lerp(spread, wf[4], wf[13]);
                wingTips[s].zRot += side * Mth.lerp(spread, wf[5], wf[14] + Mth.sin(p.flap() - 0.7f) * wf[19]);
            }
            if (lowWings[s] != null) {
                lowWings[s].xRot += Mth.lerp(spread, wf[6], wf[15]);
                lowWings[s].yRot += side * Mth.lerp(spread, wf[7], wf[16]);
                lowWings[s].zRot += side * Mth.lerp(spread, wf[8], wf[17] + Mth.sin(p.flap() + 0.9f) * wf[20]);
            }
            // ears flick periodically; antennae twitch continuously
            if (ears[s] != null) {
                // The flick runs during the first 6% of a 90-tick cycle, about 5.4 ticks, as half
                // a sine peaking at 0.22; the sides are 23 ticks apart so they do not flick
                // together.
                float t = (age + s * 23) % 90 / 90;
                ears[s].zRot += side * (t < 0.06f ? Mth.sin(t / 0.06f * Mth.PI) * 0.22f : 0);
            }
            if (antennae[s] != null) {
                antennae[s].xRot += Mth.sin(age * 0.12f + s) * 0.08f;
                antennae[s].zRot += side * Mth.sin(age * 0.09f + s * 2) * 0.06f;
            }
        }
        // cape: lean and flap, in degrees
        if (cape != null) {
            // 0.017453292 converts degrees to radians. The cape rests 6 degrees out; for example a
            // lean of 10 and a flap of 2 give 6 + 5 + 2 = 13 degrees.
            cape.xRot += 0.017453292f * (6 + p.capeLean() / 2 + p.capeFlap());
            cape.zRot += 0.017453292f * p.capeLean2() / 2;
        }
        animateSkirt();

        // the rig drives its limbs from the render state (full-body poses only)
        if (rig != null && p.state() != null && p.only() < 0) {
            StatureSolver.applyLocal(rig, p.state(), wingFold, p.spread());
        }

        if (wolfHead != null) {
            animateWolf(p);
        }

    }

    /**
     * Swings the skirt panels by the legs' offsets from their rest pose,
     * following the body's lean: the front panel lifts with the leg swung
     * furthest forward, the back with the one swung furthest back, and each
     * side with its own leg.
     */
    private void animateSkirt() {
        ModelPart right = limbs[RIGHT_LEG], left = limbs[LEFT_LEG];
        if (right == null || left == null) {
            return;
        }
        // Cancelling the body's pitch keeps the panels hanging straight down as the body leans.
        float hang = body != null ? -body.xRot : 0;
        // Offsets are taken from the rest rotation, so legs modelled at an angle do not flare the
        // skirt while standing still.
        float rx = right.xRot - rightLegRest, lx = left.xRot - leftLegRest;
        // A negative xRot swings a leg forward, so forward takes the larger negation and back the
        // larger positive offset; both are zero or more.
        float forward = Math.max(0, Math.max(-rx, -lx)), back = Math.max(0, Math.max(rx, lx));
        if (skirt[0] != null) skirt[0].xRot += hang - soft(forward);
        if (skirt[1] != null) skirt[1].xRot += hang + 0.7f * soft(back);
        if (skirt[2] != null) skirt[2].xRot += hang + soft(lx * 0.5f);
        if (skirt[3] != null) skirt[3].xRot += hang + soft(rx * 0.5f);
    }

    /** Envelope for the skirt offsets: identity near 0, saturating at +-SKIRT_FLARE. */
    private static final float SKIRT_FLARE = 0.35f;

    private static float soft(float x) {
        // For example x = 0.35 gives 0.35 * tanh(1), about 0.27, and large swings stay under 0.35
        // radians.
        return SKIRT_FLARE * (float) Math.tanh(x / SKIRT_FLARE);
    }

    /** Quadruped walk: each foreleg swings with the diagonal hind leg
     * (FL/BR, FR/BL) and the shins flex on the lifted half; airborne the legs
     * gather, crouching lowers the body and bends the legs. */
    private void animateWolf(Pose p) {
        // The yaw is clamped to 45 degrees either way and the pitch to 40 up and 30 down before
        // converting to radians.
        wolfHead.yRot += Mth.clamp(p.headYaw(), -45, 45) * 0.017453292f;
        wolfHead.xRot += Mth.clamp(p.headPitch(), -40, 30) * 0.017453292f;
        // airborne, the legs gather (front forward, hind back) instead of walking
        float air = p.spread();
        float ph = p.walkPos() * 0.6662f;
        float swing = Mth.cos(ph) * 0.5f * p.walkSpeed() * (1 - 0.8f * air);
        float s = Mth.sin(ph) * p.walkSpeed() * (1 - air);

        // Leg order is front left, front right, hind left, hind right, so front left moves with
        // hind right and front right with hind left.
        float[] sway = {swing, -swing, -swing, swing};
        // Lift keeps only the positive half of the sine for each diagonal pair, so a shin flexes
        // only while its leg is raised.
        float[] lift = {Math.max(0, s), Math.max(0, -s), Math.max(0, -s), Math.max(0, s)};
        for (int i = 0; i < 4; i++) {
            if (legs[i] == null) {
                continue;
            }
            boolean front = i < 2;
            // hind legs swing back less than forward
            float sw = !front && sway[i] > 0 ? sway[i] * 0.4f : sway[i];
            legs[i].xRot += sw + air * (front ? -0.55f : 0.6f);
            if (shins[i] != null) {
                shins[i].xRot += -sw * (1 - lift[i]) + (front ? 1 : -0.7f) * lift[i]
                        + air * (front ? 0.7f : -0.2f);
            }
        }
        if (wolfTorso != null) {
            // Twice the leg frequency, so the torso bobs once per step.
            wolfTorso.y += Mth.sin(p.walkPos() * 1.3324f) * 0.4f * p.walkSpeed();
        }

        if (p.crouching()) {
            if (wolfTorso != null) {
                wolfTorso.y += 1.5f;
            }
            wolfHead.y += 2;
            for (int i = 0; i < 4; i++) {
                float bend = i < 2 ? -0.35f : 0.2f;
                if (legs[i] != null) {
                    legs[i].xRot += bend;
                }
                if (shins[i] != null) {
                    // The shins bend against their legs so the feet keep roughly their angle while
                    // the body lowers.
                    shins[i].xRot -= bend;
                }
            }
        }
    }

    /** Collects part definitions by slash-separated path and bakes them into one root. */
    public static final class Builder {
        private int texWidth = 64;
        private int texHeight = 64;
        private final List<String> order = new ArrayList<>();
        private final Map<String, PartPose> poses = new HashMap<>();
        private final Map<String, CubeListBuilder> cubes = new HashMap<>();
        final Map<String, Integer> passes = new HashMap<>();
        float @Nullable [] stature;
        final float[] fit = {0, -4, 0, 8, 8, 8, 0, 6, 0, 8, 12, 4, -1, 4, 0, 4, 12, 4, 0, 6, 0, 4, 12, 4};
        float[] wings = SpeciesModel.DEFAULT_WINGS;
        final List<String> skins = new ArrayList<>();

        /** Paths of the parts directly under the root, in creation order. */
        List<String> topLevel() {
            List<String> out = new ArrayList<>();
            for (String path : order) {
                if (!path.contains("/")) {
                    out.add(path);
                }
            }
            return out;
        }

        void texture(int width, int height) {
            texWidth = width;
            texHeight = height;
        }

        void stature(float stride, float gripX, float gripY, float gripZ, float soleY, float toeZ, float heelZ) {
            stature = new float[]{stride, gripX, gripY, gripZ, soleY, toeZ, heelZ};
        }

        /** Sets the centre and size of one of the four fitted boxes. */
        void fit(int which, float cx, float cy, float cz, float w, float h, float d) {
            // The fit array holds four boxes of six floats (cx, cy, cz, w, h, d), so which must be
            // 0 to 3; box 1 starts at index 6.
            System.arraycopy(new float[]{cx, cy, cz, w, h, d}, 0, fit, which * 6, 6);
        }

        /** Replaces the wing angles; arrays of the wrong length are ignored. */
        void wings(float[] values) {
            // Every index up to 20 is read in setupAnim, so a shorter array would throw there.
            if (values.length == SpeciesModel.DEFAULT_WINGS.length) {
                wings = values;
            }
        }

        void part(String path, float x, float y, float z, float xRot, float yRot, float zRot, int pass) {
            order.add(path);
            poses.put(path, PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot));
            cubes.put(path, CubeListBuilder.create());
            // Passes are keyed by the last path segment only, so two parts with the same leaf name
            // under different parents share one entry and the later call wins. The constructor
            // resolves these names through the root's part lookup, which also goes by leaf name.
            passes.put(path.substring(path.lastIndexOf('/') + 1), pass);
        }

        /**
         * Adds a cube to a part. Thin cubes on a wing that has a tip go to a
         * separate <wing>_skin child instead, drawn as the wing skin.
         */
        void cube(String path, int u, int v, float x, float y, float z, int w, int h, int d, float inflate) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            // A cube counts as membrane when its depth plus both inflations is at most 1.25; for
            // example d=1 with inflate 0.1 gives 1.2 and moves to the skin. The tip child must
            // already be declared, since only registered poses are checked.
            if (d + 2.0f * inflate <= 1.25f && (name.equals("wing_l") || name.equals("wing_r"))
                    && poses.containsKey(path + "/" + name + "_tip")) {
                String skin = path + "/" + name + "_skin";
                if (!cubes.containsKey(skin)) {
                    order.add(skin);
                    poses.put(skin, PartPose.ZERO);
                    cubes.put(skin, CubeListBuilder.create());
                    // The skin takes the wing's pass as it stands when the first thin cube
                    // arrives; a later change to the wing's pass does not reach it.
                    passes.put(name + "_skin", passes.getOrDefault(name, CUTOUT));
                    skins.add(path);
                }
                path = skin;
            }
            cubes.get(path).texOffs(u, v).addBox(x, y, z, w, h, d, new CubeDeformation(inflate));
        }

        /**
         * Parts are created in declaration order under their slash-separated parent path.
         */
        ModelPart bake() {
            MeshDefinition mesh = new MeshDefinition();
            Map<String, PartDefinition> defs = new HashMap<>();
            // Parents must be declared before their children: a child whose parent path is not in
            // defs yet gets a null parent and fails here.
            for (String path : order) {
                int slash = path.lastIndexOf('/');
                PartDefinition parent = slash < 0 ? mesh.getRoot() : defs.get(path.substring(0, slash));
                defs.put(path, parent.addOrReplaceChild(path.substring(slash + 1), cubes.get(path), poses.get(path)));
            }
            return LayerDefinition.create(mesh, texWidth, texHeight).bakeRoot();
        }
    }
}
