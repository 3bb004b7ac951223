package com.pelvanor.tempest.client.title;

import com.mojang.authlib.minecraft.BanDetails;
import com.mojang.realmsclient.RealmsMainScreen;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.title.scene.TitleScene;

import java.net.URI;
import java.util.Optional;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.friends.FriendsOverlayScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.OnlineOptionsScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * The title screen, rebuilt around the Tempest background scene, logo and buttons.
 *
 * <p>It extends {@code TitleScreen} and draws everything itself in {@code extractRenderState}.
 */
public class TempestTitleScreen extends TitleScreen {

    private static final Identifier LOGO = PelvanorTempest.id("textures/gui/title/logo.png");
    private static final Identifier LOGO_GLOW = PelvanorTempest.id("textures/gui/title/logo_glow.png");
    /** The logo textures' pixel size. */
    private static final int LOGO_TEX_W = 1024;
    private static final int LOGO_TEX_H = 256;

    /** Colour of the update notice. */
    private static final int NOTICE = 0xFFFFB86B;

    private static final Component DISCORD = Component.translatable("title.pelvanor_tempest.discord");
    private static final Component WEBSITE = Component.translatable("title.pelvanor_tempest.website");
    private static final Component COPYRIGHT = Component.translatable("title.credits");

    /** Whether the opening fade-in is still running. */
    private boolean fading;
    private long fadeStart;
    @Nullable
    private Component splash;

    /** The friends row's button, kept so its badge can be updated without rebuilding the screen. */
    @Nullable
    private TempestButton friends;

    /**
     * The update notice once it has been added; {@code null} until then, so {@link #tick()}
     * adds it only once.
     */
    @Nullable
    private AbstractWidget updateLink;

    /**
     * @param fading whether the screen fades in.
     */
    public TempestTitleScreen(boolean fading) {
        super(fading);
        this.fading = fading;
    }

    @Override
    protected void init() {
        /* Start listening for the music pulse; polled by TitlePulse.now. */
        TitlePulse.listen(this.minecraft);
        VersionCheck.startOnce();
        /* Kept across resizes, so a window drag does not roll the slogan. */
        if (splash == null) {
            splash = TitleSplashes.pick();
        }
        int cx = this.width / 2;
        /* The logo sits above the buttons, scaled to fit the window. */
        this.logoW = Math.min(300, this.width - 40);
        // This keeps the texture's 4:1 aspect: width 300 gives height 75.
        this.logoH = logoW * LOGO_TEX_H / LOGO_TEX_W;
        int buttonsY = this.height / 4 + 48;
        this.logoX = cx - logoW / 2;
        // The logo ends 10 px above the buttons but never starts above y 2. Height 240 gives
        // buttonsY 108 and logoY 23.
        this.logoY = Math.max(2, buttonsY - this.logoH - 10);

        int y = buttonsY;
        add(new TempestButton(cx - 100, y, 200, 20, Component.translatable("menu.singleplayer"),
                              b -> this.minecraft.gui.setScreen(new SelectWorldScreen(this))));

        Component mpDisabled = multiplayerDisabledReason();
        Tooltip disabledTip = mpDisabled == null ? null : tip(mpDisabled);
        y += 24;
        TempestButton multi = add(new TempestButton(cx - 100, y, 200, 20, Component.translatable("menu.multiplayer"),
                b -> this.minecraft.gui.setScreen(this.minecraft.options.skipMultiplayerWarning
                        ? new JoinMultiplayerScreen(this) : new SafetyScreen(this))));
        // A null tooltip clears it when multiplayer is allowed.
        multi.setTooltip(disabledTip);
        multi.active = mpDisabled == null;

        /* Realms, sharing multiplayer's disabled state, with the Friends icon to its right. */
        y += 24;
        TempestButton online = add(new TempestButton(cx - 100, y, 200, 20, Component.translatable("menu.online"),
                b -> this.minecraft.gui.setScreen(new RealmsMainScreen(this))));
        online.setTooltip(disabledTip);
        online.active = mpDisabled == null;
        boolean friendsEnabled = !this.minecraft.isOfflineDeveloperMode();
        // The 20-px icon buttons sit 4 px outside the 200-px button column, at cx - 124 and cx +
        // 104.
        this.friends = add(new TempestButton(cx + 104, y, 20, 20, Component.translatable("gui.friends.open"),
                TempestButton.Icon.FRIENDS,
                b -> OnlineOptionsScreen.confirmFriendsListEnabled(this.minecraft,
                        () -> this.minecraft.gui.setScreen(new FriendsOverlayScreen(this)), this)));
        /* Friends is unavailable in offline developer mode. */
        this.friends.active = friendsEnabled;
        if (friendsEnabled) {
            this.friends.setTooltip(tip(Component.translatable("gui.friends.open.tooltip")));
        }
        // Set now so the badge is right on the first frame, before any tick.
        refreshFriendRequests();

        /* Last row: Language, Options, Quit and Accessibility. */
        y += 24;
        Component languageTooltip = Component.translatable("options.language");
        add(new TempestButton(cx - 124, y, 20, 20, languageTooltip, TempestButton.Icon.LANGUAGE,
                b -> this.minecraft.gui.setScreen(new LanguageSelectScreen(this, this.minecraft.options,
                        this.minecraft.getLanguageManager()))))
                .setTooltip(tip(languageTooltip));

        // half is 98, so the two half buttons span cx - 100 to cx - 2 and cx + 2 to cx + 100 with
        // a 4-px gap.
        int half = (200 - 4) / 2;
        add(new TempestButton(cx - 100, y, half, 20, Component.translatable("menu.options"),
                b -> this.minecraft.gui.setScreen(new OptionsScreen(this, this.minecraft.options))));
        add(new TempestButton(cx + 100 - half, y, half, 20, Component.translatable("menu.quit"),
                b -> this.minecraft.stop()));
        Component accessibilityTooltip = Component.translatable("options.accessibility");
        add(new TempestButton(cx + 104, y, 20, 20, accessibilityTooltip, TempestButton.Icon.ACCESSIBILITY,
                b -> this.minecraft.gui.setScreen(new AccessibilityOptionsScreen(this, this.minecraft.options))))
                .setTooltip(tip(accessibilityTooltip));

        /* Discord and website links, only when configured; side by side when both are. */
        TitleLinks links = TitleLinks.get();
        boolean discord = links.hasDiscord();
        boolean website = links.hasWebsite();
        if (discord || website) {
            y += 24;
            if (discord && website) {
                link(cx - 100, y, half, DISCORD, links.discord());
                link(cx + 100 - half, y, half, WEBSITE, links.website());
            } else {
                link(cx - 100, y, 200, discord ? DISCORD : WEBSITE, discord ? links.discord() : links.website());
            }
        }

        /* Credits link in the bottom-right corner. */
        int width = this.font.width(COPYRIGHT);
        // Sits 2 px from the right edge on the bottom 10 px.
        addRenderableWidget(new PlainTextButton(this.width - width - 2, this.height - 10, width, 10, COPYRIGHT,
                b -> this.minecraft.gui.setScreen(new CreditsAndAttributionScreen(this)), this.font));

        /* init() rebuilds the widget list, so the update notice has to be added again. */
        updateLink = null;
    }

    /** Tooltip style used by this screen. */
    static final Identifier TOOLTIP_STYLE = PelvanorTempest.id("title");

    /** A tooltip in the title style. */
    static Tooltip tip(Component text) {
        return Tooltip.create(text, Optional.empty(), TOOLTIP_STYLE);
    }

    private <T extends AbstractWidget> T add(T widget) {
        return addRenderableWidget(widget);
    }

    private void link(int x, int y, int width, Component label, String url) {
        add(new TempestButton(x, y, width, 20, label,
                b -> ConfirmLinkScreen.confirmLinkNow(this, URI.create(url))));
    }

    /**
     * Parity with the stock title screen's multiplayer button, including the ban wording:
     * players should be able to see *why* a button is dead.
     */
    @Nullable
    private Component multiplayerDisabledReason() {
        if (this.minecraft.allowsMultiplayer()) {
            return null;
        }
        if (this.minecraft.isNameBanned()) {
            return Component.translatable("title.multiplayer.disabled.banned.name");
        }
        BanDetails ban = this.minecraft.multiplayerBan();
        if (ban != null) {
            return ban.expires() != null ? Component.translatable("title.multiplayer.disabled.banned.temporary")
                    : Component.translatable("title.multiplayer.disabled.banned.permanent");
        }
        return Component.translatable("title.multiplayer.disabled");
    }

    @Override
    public void tick() {
        /* Keep the Friends badge current. */
        refreshFriendRequests();

        /* Add the update notice once, as soon as a newer release is known. */
        if (updateLink == null && VersionCheck.newer() != null) {
            addUpdateNotice(VersionCheck.newer());
        }
    }

    /** Sets the Friends badge to the incoming-request count. */
    private void refreshFriendRequests() {
        if (this.friends == null) {
            return;
        }
        PlayerSocialManager social = this.minecraft.getPlayerSocialManager();
        // With the friend list disabled the count is forced to 0, which hides the badge.
        this.friends.badge = social.isFriendListEnabled() ? social.getIncomingRequests().size() : 0;
    }

    /**
     * A link to a newer release in the top-left corner.
     */
    private void addUpdateNotice(VersionCheck.Release release) {
        Component text = Component.translatable("title.pelvanor_tempest.update", release.version())
                .withColor(0xFFB86B);
        int width = this.font.width(text);
        Screen self = this;
        this.updateLink = addRenderableWidget(new PlainTextButton(4, 4, width, 10, text,
                b -> { if (TitleLinks.isLink(release.url())) ConfirmLinkScreen.confirmLinkNow(self, URI.create(release.url())); },
                this.font));
        this.updateLink.setTooltip(tip(Component.translatable("title.pelvanor_tempest.update.tooltip")));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        float widgetAlpha = 1.0F;
        if (this.fading) {
            // The clock starts on the first drawn frame, so time spent before it does not shorten
            // the fade.
            if (this.fadeStart == 0L) {
                this.fadeStart = Util.getMillis();
            }
            float progress = (Util.getMillis() - this.fadeStart) / 2000.0F;
            if (progress > 1.0F) {
                // Once the two seconds pass, fading stays off and widgetAlpha stays 1 on later
                // frames.
                this.fading = false;
            } else {
                /* Widgets fade in over the second half of the two seconds. */
                widgetAlpha = Mth.clampedMap(Mth.clamp(progress, 0.0F, 1.0F), 0.5F, 1.0F, 0.0F, 1.0F);
            }
            fadeWidgets(widgetAlpha);
        }

        /* Background scene behind the menu. */
        TitleScene.extract(graphics, this.width, this.height,
                           () -> extractPanorama(graphics, partialTick));

        /* Darken the top third and the lower half so the logo and buttons read over the
         * background. */
        graphics.fillGradient(0, 0, this.width, this.height / 3, 0x70090E1C, 0x00090E1C);
        graphics.fillGradient(0, this.height / 2, this.width, this.height, 0x00090E1C, 0xA0090E1C);

        TitlePulse.Beat beat = TitlePulse.now(this.minecraft);
        // The logo fades in over the first second, ahead of the widgets. fadeStart is already set
        // above when fading.
        logo(graphics, beat, this.fading ? Math.min(1.0F, (Util.getMillis() - this.fadeStart) / 1000.0F) : 1.0F);

        /* Every widget on the screen, including ones other mods added. */
        for (AbstractWidget widget : Screens.getWidgets(this)) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        // Drawn after the widgets so the splash stays on top of them.
        if (this.splash != null && !this.minecraft.options.hideSplashTexts().get()) {
            splash(graphics, beat, widgetAlpha);
        }
        versionLine(graphics, widgetAlpha);
    }

    /**
     * Left empty so the inherited background is not drawn over the scene.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        /* The background is drawn in extractRenderState. */
    }

    /**
     * The mod version and the game version in the bottom-left corner.
     */
    private void versionLine(GuiGraphicsExtractor graphics, float widgetAlpha) {
        int a = (int) (255 * widgetAlpha);
        // The text is skipped while nearly transparent early in the fade.
        if (a < 8) {
            return;
        }
        Component tempest = Component.translatable("title.pelvanor_tempest.version", VersionCheck.currentVersion());
        graphics.text(this.font, tempest, 2, this.height - 20, ARGB.color(a, 0xF3CB55), true);

        String game = "Minecraft " + SharedConstants.getCurrentVersion().name();
        graphics.text(this.font, game, 2, this.height - 10, ARGB.color(a, 0x93A9C6), true);
    }

    private int logoX;
    private int logoY;
    private int logoW;
    private int logoH;

    /**
     * The logo over its glow; the glow brightens with the music and both swell slightly on the
     * beat.
     */
    private void logo(GuiGraphicsExtractor graphics, TitlePulse.Beat beat, float fade) {
        // The glow rests at 0.3 and rises with loudness and beat. Loudness 0.5 with a full beat
        // gives 0.95.
        float glow = Mth.clamp(0.3F + 0.4F * beat.loudness() + 0.45F * beat.beat(), 0.0F, 1.0F);
        /* Swells slightly on the beat. */
        float grow = 1.0F + 0.03F * beat.beat();
        // The glow is 8% wider and 20% taller than the logo and centred on it. Width 300 gives
        // 324, and about 334 on a full beat.
        int gw = Math.round(logoW * 1.08F * grow);
        int gh = Math.round(logoH * 1.20F * grow);
        graphics.blit(RenderPipelines.GUI_TEXTURED, LOGO_GLOW, logoX + logoW / 2 - gw / 2, logoY + logoH / 2 - gh / 2,
                      0, 0, gw, gh, LOGO_TEX_W, LOGO_TEX_H, LOGO_TEX_W, LOGO_TEX_H,
                      ARGB.color((int) (255 * glow * fade), 0xFFFFFF));
        graphics.blit(RenderPipelines.GUI_TEXTURED, LOGO, logoX, logoY, 0, 0, logoW, logoH,
                      LOGO_TEX_W, LOGO_TEX_H, LOGO_TEX_W, LOGO_TEX_H, ARGB.white(fade));
    }

    /**
     * The splash text, tilted off the logo's lower-right corner.
     */
    private void splash(GuiGraphicsExtractor graphics, TitlePulse.Beat beat, float fade) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        /* Anchored to the logo's lower-right corner at every window size. */
        pose.translate(logoX + logoW * 0.86F, logoY + logoH * 0.78F);
        pose.rotate((float) Math.toRadians(-17.0));
        /* Bobs once a second, pulses on the beat, and is scaled down for longer texts. */
        float scale = (1.65F - Mth.abs(Mth.sin(Util.getMillis() % 1000L / 1000.0F * (float) Math.PI * 2.0F)) * 0.08F
                + 0.10F * beat.beat()) * 100.0F / (this.font.width(this.splash) + 32);
        pose.scale(scale, scale);
        graphics.centeredText(this.font, this.splash, 0, -8, ARGB.color((int) (255 * fade), 0xFFE599));
        // Popping here keeps the rotation and scale out of the version line drawn next.
        pose.popMatrix();
    }

}
