/** Stand-in for Minecraft's Minecraft: only what this mod uses; not the real library. */
package net.minecraft.client;

import com.mojang.authlib.minecraft.BanDetails;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import com.mojang.blaze3d.vertex.PoseStack;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.SkyRenderer;
import org.joml.Quaternionf;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.Music;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The client: holds the player, level, options, GUI (with its screen stack) and the
 * do-nothing renderers. The start (Main) fills {@link #player}, {@link #level} and
 * {@link #resourceManager} and calls {@link #tick()} each client tick.
 */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options;
    public final Gui gui;
    public final Font font = new Font();
    public MultiPlayerGameMode gameMode;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer;
    public final LevelExtractor levelExtractor;
    public HitResult hitResult;
    public File gameDirectory = new File(".");

    private final MouseHandler mouseHandler = new MouseHandler();
    private final LightmapRenderStateExtractor lightmap = new LightmapRenderStateExtractor();
    private final SkyRenderer skyRenderer = new SkyRenderer();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final MusicManager musicManager = new MusicManager();
    private final ModelManager modelManager = new ModelManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final LanguageManager languageManager = new LanguageManager();
    private final BlockColors blockColors = new BlockColors();
    private final PlayerSocialManager playerSocialManager = new PlayerSocialManager();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ResourceManager resourceManager = new ResourceManager(net.minecraft.server.packs.PackType.CLIENT_RESOURCES);
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private boolean paused;
    private boolean running = true;
    private boolean demo;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(this, gameDirectory);
        this.gui = new Gui(this);
        this.levelRenderer = new LevelRenderer(entityRenderDispatcher);
        this.levelExtractor = new LevelExtractor(levelRenderer);
    }

    public static Minecraft getInstance() {
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    /**
     * One client tick: runs queued tasks, lets the local player follow the server's player and
     * read the movement keys, handles the game's own keys, ticks the open screen, toasts and
     * sounds, and points the camera. The Fabric tick events are the caller's (the start's) to fire.
     */
    public void tick() {
        runTasks();
        if (player != null) {
            player.follow();
            if (level != null) level.receiveChunksAround(player);
            if (level != null && !paused) level.animateTick(player.getBlockX(), player.getBlockY(), player.getBlockZ());
            player.aiStep();
            player.sendInput();
        }
        pick();
        handleKeybinds();
        gui.tick();
        soundManager.tick(paused);
        deltaTracker.advance();
        gameRenderer.mainCamera().alignWithEntity(1.0F);
    }

    /**
     * One frame of GUI: the HUD elements (unless hidden or no world is open), then the open
     * screen and the toasts, into a fresh extractor, which is returned for inspection.
     */
    public GuiGraphicsExtractor extractGui(int mouseX, int mouseY) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(new GuiRenderState(), window.getGuiScaledWidth(),
                window.getGuiScaledHeight());
        if (level != null && !gui.hud.isHidden()) HudElementRegistry.extractAll(g, deltaTracker);
        Screen screen = gui.screen();
        if (screen != null) screen.extractRenderState(g, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        gui.toastManager().extractRenderState(g);
        return g;
    }

    /**
     * One level frame: turns the player by the mouse, points the camera, has every visible entity's renderer extract
     * and submit it, works out the lighting and the sky, then runs the Fabric level render hooks; the submits are
     * returned (nothing is drawn).
     */
    public SubmitNodeCollection extractLevel(float partialTick) {
        SubmitNodeCollection submits = new SubmitNodeCollection();
        if (level == null) return submits;
        // The mouse turns the player once a frame, before the camera follows it.
        mouseHandler.turnPlayer(partialTick);
        Camera camera = gameRenderer.mainCamera();
        camera.alignWithEntity(partialTick);
        LevelRenderState state = new LevelRenderState();
        CameraRenderState cam = state.cameraRenderState;
        cam.pos = camera.position();
        cam.orientation = new Quaternionf(camera.rotation());
        cam.isFirstPerson = !camera.isDetached();
        cam.initialized = true;
        PoseStack pose = new PoseStack();
        Frustum frustum = new Frustum();
        for (Entity e : level.entitiesForRendering()) {
            if (e == getCameraEntity() && cam.isFirstPerson) continue;
            if (!entityRenderDispatcher.shouldRender(e, frustum, cam.pos.x, cam.pos.y, cam.pos.z, partialTick)) continue;
            EntityRenderState s = entityRenderDispatcher.extractEntity(e, partialTick);
            entityRenderDispatcher.submit(s, cam, s.x - cam.pos.x, s.y - cam.pos.y, s.z - cam.pos.z, pose, submits);
        }
        // The frame's lighting and sky are worked out (and drawn from nothing).
        lightmap.extract(new LightmapRenderState(), partialTick);
        skyRenderer.extractRenderState(level, partialTick, camera, new SkyRenderState());
        LevelRenderContext context = new LevelRenderContext(state, submits, pose);
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(context);
        LevelRenderEvents.END_MAIN.invoker().endMain(context);
        gameRenderer.applyPostEffects(partialTick);
        return submits;
    }

    /** Opens a screen (null closes it); the screen stack lives in {@link #gui}. */
    public void setScreen(Screen screen) {
        gui.setScreen(screen);
    }

    /** Runs the tasks handed to {@link #execute}. */
    public void runTasks() {
        Runnable r;
        synchronized (tasks) { r = tasks.poll(); }
        while (r != null) {
            r.run();
            synchronized (tasks) { r = tasks.poll(); }
        }
    }

    public void execute(Runnable task) {
        synchronized (tasks) { tasks.add(task); }
    }

    /** What the crosshair is on: the nearest entity within 3 blocks, else the block within 4.5. */
    private void pick() {
        if (player == null || level == null) {
            hitResult = null;
            return;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        HitResult block = level.clip(new ClipContext(eye, eye.add(look.scale(4.5)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        double reach = Math.min(9.0, block.getLocation().distanceToSqr(eye));
        Vec3 end = eye.add(look.scale(3.0));
        AABB box = player.getBoundingBox().expandTowards(look.x * 3.0, look.y * 3.0, look.z * 3.0).inflate(1.0);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> !e.isSpectator() && e.isPickable(), reach);
        hitResult = entity != null ? entity : block;
    }

    /** The game's own keys: the perspective toggle, the hotbar slots, the attack, use and drop keys; other keys' clicks are the mod's. */
    protected void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        for (int i = 0; i < 9; i++) {
            while (options.keyHotbarSlots[i].consumeClick()) if (player != null) player.getInventory().setSelectedSlot(i);
        }
        boolean clicked = false;
        while (options.keyAttack.consumeClick()) {
            startAttack();
            clicked = true;
        }
        while (options.keyUse.consumeClick()) startUseItem();
        // The drop key drops one of the selected stack, or the whole stack while sneaking; the server does it.
        while (options.keyDrop.consumeClick()) {
            net.minecraft.server.level.ServerPlayer sp = serverPlayer();
            boolean all = options.keyShift.isDown();
            if (sp != null) sp.server.execute(() -> sp.drop(all));
        }
        if (!clicked) continueAttack(gui.screen() == null && options.keyAttack.isDown());
    }

    private boolean destroying;

    /** The attack key held on a block keeps breaking it (on the server's next tick); let go, the breaking stops. */
    protected void continueAttack(boolean down) {
        net.minecraft.server.level.ServerPlayer sp = serverPlayer();
        if (sp == null) return;
        if (down && hitResult instanceof net.minecraft.world.phys.BlockHitResult bh
                && hitResult.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            destroying = true;
            sp.server.execute(() -> sp.continueDestroyBlock(bh.getBlockPos(), bh.getDirection()));
        } else if (destroying) {
            destroying = false;
            sp.server.execute(sp::abortDestroyBlock);
        }
    }

    /** The server's player the local one stands for, when the server is in this process (the integrated one). */
    private net.minecraft.server.level.@org.jspecify.annotations.Nullable ServerPlayer serverPlayer() {
        return player != null && player.serverPlayer() instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null;
    }

    /**
     * The attack key's action, as the game sends it to the server (handled there on its next tick): the entity under
     * the crosshair is attacked, or the block under it starts breaking; the arm swings. Returns whether a block broke
     * at once (known only on the server, so false here).
     */
    protected boolean startAttack() {
        net.minecraft.server.level.ServerPlayer sp = serverPlayer();
        if (sp == null || hitResult == null) return false;
        if (hitResult instanceof net.minecraft.world.phys.EntityHitResult eh) {
            int id = eh.getEntity().getId();
            sp.server.execute(() -> {
                Entity target = sp.level().getEntity(id);
                if (target != null) sp.attack(target);
            });
        } else if (hitResult instanceof net.minecraft.world.phys.BlockHitResult bh
                && hitResult.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            sp.server.execute(() -> sp.startDestroyBlock(bh.getBlockPos(), bh.getDirection()));
        } else {
            sp.server.execute(sp::resetAttackStrengthTicker);
        }
        player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        sp.server.execute(() -> sp.swing(net.minecraft.world.InteractionHand.MAIN_HAND));
        return false;
    }

    /**
     * The use key's action, as the game sends it to the server: for each hand, the entity under the crosshair is used,
     * else the block under it, else the held item; the first use that takes stops it (and swings that arm).
     */
    protected void startUseItem() {
        net.minecraft.server.level.ServerPlayer sp = serverPlayer();
        if (sp == null) return;
        net.minecraft.world.phys.HitResult hit = hitResult;
        sp.server.execute(() -> {
            for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
                net.minecraft.world.InteractionResult r = net.minecraft.world.InteractionResult.PASS;
                if (hit instanceof net.minecraft.world.phys.EntityHitResult eh) {
                    Entity target = sp.level().getEntity(eh.getEntity().getId());
                    if (target != null) r = sp.interactOn(target, hand);
                } else if (hit instanceof net.minecraft.world.phys.BlockHitResult bh
                        && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    r = sp.useItemOn(hand, bh);
                }
                if (!r.consumesAction() && !(r instanceof net.minecraft.world.InteractionResult.Fail)) r = sp.useItem(hand);
                if (r.consumesAction()) sp.swing(hand);
                if (r.consumesAction() || r instanceof net.minecraft.world.InteractionResult.Fail) return;
            }
        });
    }

    /** Whether the entity is drawn with an outline: while it glows. */
    public boolean shouldEntityAppearGlowing(Entity entity) {
        return entity.isCurrentlyGlowing();
    }

    /** No background music is chosen by this stand-in. */
    public Music getSituationalMusic() {
        return null;
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }
    public boolean isRunning() { return running; }
    public void stop() { running = false; }
    public boolean isDemo() { return demo; }
    public boolean allowsMultiplayer() { return true; }
    public boolean isNameBanned() { return false; }
    public BanDetails multiplayerBan() { return null; }
    public boolean isOfflineDeveloperMode() { return false; }
    public float getMusicVolume() { return options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.MUSIC); }

    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public ModelManager getModelManager() { return modelManager; }
    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public BlockColors getBlockColors() { return blockColors; }
    public PlayerSocialManager getPlayerSocialManager() { return playerSocialManager; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public Window getWindow() { return window; }
    public MouseHandler mouseHandler() { return mouseHandler; }

    /** The client's resources: the classpath's assets/ unless the start sets another. */
    public ResourceManager getResourceManager() { return resourceManager; }
    public void setResourceManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

    /** The connection to the server; null while no world is joined. */
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
}
