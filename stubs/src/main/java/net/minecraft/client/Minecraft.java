/** Stand-in for Minecraft's Minecraft: only what this mod uses; not the real library. */
package net.minecraft.client;

import com.mojang.authlib.minecraft.BanDetails;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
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
import net.minecraft.world.phys.HitResult;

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
    public HitResult hitResult;
    public File gameDirectory = new File(".");

    private final MouseHandler mouseHandler = new MouseHandler();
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
    private ResourceManager resourceManager;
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
    }

    public static Minecraft getInstance() {
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    /** One client tick: runs queued tasks, the key handling, the open screen and the toasts. */
    public void tick() {
        runTasks();
        handleKeybinds();
        gui.tick();
        deltaTracker.advance();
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

    /** Clicks on key mappings are kept for the mod to consume; nothing else is bound here. */
    protected void handleKeybinds() {
    }

    /** The attack key's action; the stand-in has no attack of its own, so it reports none. */
    protected boolean startAttack() {
        return false;
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        return false;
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

    public ResourceManager getResourceManager() { return resourceManager; }
    public void setResourceManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

    /** The connection to the server; null while no world is joined. */
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
}
