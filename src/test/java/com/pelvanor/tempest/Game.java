package com.pelvanor.tempest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.main.Main;

/** The stand-in game, booted once per test JVM through {@link Main} as the start does, and what the player is sent. */
public final class Game {
    private static final List<String> SENT = new CopyOnWriteArrayList<>();
    private static Main game;

    private Game() {}

    /** The running game; the first call boots it in a fresh game folder. */
    public static synchronized Main get() {
        if (game == null) {
            try {
                System.setProperty("fabric.gameDir", Files.createTempDirectory("tempest-game").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            game = Main.boot(SENT::add);
        }
        return game;
    }

    /** Types one line as the player, runs {@code ticks} ticks, and returns what the player was sent meanwhile. */
    public static synchronized List<String> type(String line, int ticks) {
        Main g = get();
        SENT.clear();
        g.input(line);
        for (int i = 0; i < ticks; i++) g.tick();
        return new ArrayList<>(SENT);
    }

    /** Runs {@code ticks} ticks and returns what the player was sent meanwhile. */
    public static synchronized List<String> tick(int ticks) {
        return type("", ticks);
    }
}
