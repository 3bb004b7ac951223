/*
 * Registers the Tempest gamerules, loads numeric tuning from a JSON file in the config directory,
 * and answers gameplay queries that combine the difficulty rule with that file. register() has to
 * run first: it assigns the rule fields that every query and command reads, hooks the
 * difficulty-change announcement and the reload at server start, and registers the command tree.
 * The /tempest settings command wraps each gamerule and each file field in an Entry, so listing,
 * showing and setting all share one path. Setting a file field writes the current settings back to
 * disk, while gamerule values are left to the world save. File-based queries read
 * ServerSettings.current() on every call instead of caching values.
 */
package com.pelvanor.tempest.config;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.WorldScars;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;

import org.jspecify.annotations.Nullable;

/**
 * Every player-facing knob, in one place.
 *
 * <ul>
 *   <li><b>Rules</b> — the gamerules in the Tempest category, including the
 *       {@code tempest:difficulty} that sets the preset.</li>
 *   <li>{@link ServerSettings} — the numeric tuning beneath them, in
 *       {@code config/pelvanor_tempest-server.json} (loaded when the server starts and on
 *       {@code /tempest settings reload}).</li>
 * </ul>
 */
public final class Settings {
    /**
     * Registered when the class initializes, so the category exists before register() builds any
     * rule into it.
     */
    public static final GameRuleCategory CATEGORY = GameRuleCategory.register(PelvanorTempest.id("tempest"));

    /**
     * Each rule field stays null until register() assigns it; difficulty(), the other queries and
     * entries() all dereference these, so register() must run before any server uses them.
     */
    public static GameRule<TempestDifficulty> DIFFICULTY;
    public static GameRule<DeathPenalty> DEATH_PENALTY;
    public static GameRule<FallenFollowers> FALLEN_FOLLOWERS;
    public static GameRule<Boolean> PVP_WARS;

    private Settings() {}

    public static void register() {
        // Defaults to NORMAL; the case-insensitive codec lets a stored or typed "cozy" parse as
        // COZY.
        DIFFICULTY = GameRuleBuilder.forEnum(TempestDifficulty.NORMAL)
                .codec(lowerCase(TempestDifficulty.class))
                .category(CATEGORY)
                .buildAndRegister(PelvanorTempest.id("difficulty"));
        // The DIFFICULTY default is not a penalty by itself: deathPenalty() passes it through
        // resolve() together with the current preset.
        DEATH_PENALTY = GameRuleBuilder.forEnum(DeathPenalty.DIFFICULTY)
                .codec(lowerCase(DeathPenalty.class))
                .category(CATEGORY)
                .buildAndRegister(PelvanorTempest.id("death_penalty"));
        FALLEN_FOLLOWERS = GameRuleBuilder.forEnum(FallenFollowers.DIFFICULTY)
                .codec(lowerCase(FallenFollowers.class))
                .category(CATEGORY)
                .buildAndRegister(PelvanorTempest.id("fallen_followers"));
        PVP_WARS = GameRuleBuilder.forBoolean(true)
                .category(CATEGORY)
                .buildAndRegister(PelvanorTempest.id("pvp_wars"));

        // Only the difficulty rule gets a change callback, so changing any other Tempest rule is
        // not announced to players.
        GameRuleEvents.changeCallback(DIFFICULTY).register((value, server) -> announce(server, value));

        // Loads the file before each server start; the problem text that reload() returns is not
        // reported here, only by the reload command.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> reload());

        DeathRules.register();
        CarryOver.register();

        CommandRegistrationCallback.EVENT.register((dispatcher, context, buildContext) -> registerCommand(dispatcher));
    }

    /**
     * A codec that reads enum constants by name, ignoring case, and writes them with
     * {@link Enum#toString()}.
     */
    public static <E extends Enum<E>> Codec<E> lowerCase(Class<E> type) {
        // Decoding scans every constant with equalsIgnoreCase, so "hardcore" and "HardCore" both
        // yield HARDCORE; encoding uses toString, which TempestDifficulty does not override, so it
        // writes "HARDCORE".
        return Codec.STRING.comapFlatMap(name -> {
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name)) return DataResult.success(constant);
            }
            // An input that matches no constant, such as "hard", fails with "not a
            // TempestDifficulty: hard"; the supplier builds that text only when the message is
            // read.
            return DataResult.error(() -> "not a " + type.getSimpleName() + ": " + name);
        }, Enum::toString);
    }

    /**
     * Resolved against the loader's config directory on every call, so load, save and the messages
     * all name the same path.
     */
    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("pelvanor_tempest-server.json");
    }

    /**
     * (Re)load the numeric settings from disk. Returns a problem to report to whoever asked, or
     * {@code null} on success.
     */
    public static @Nullable String reload() {
        // The loaded settings are passed to use() whether or not a problem came back, and the
        // problem text is then returned to the caller.
        ServerSettings.Loaded loaded = ServerSettings.load(file());
        ServerSettings.use(loaded.settings(), file());
        return loaded.problem();
    }

    /* ---------------------------------------------------------------- queries */

    public static TempestDifficulty difficulty(MinecraftServer server) {
        // The raw preset, with no resolving; the other rule queries resolve their values against
        // it.
        return server.getGameRules().get(DIFFICULTY);
    }

    public static DeathPenalty deathPenalty(MinecraftServer server) {
        // Resolves the death-penalty rule against the preset, so its DIFFICULTY default follows
        // whichever preset is active.
        return server.getGameRules().get(DEATH_PENALTY).resolve(difficulty(server));
    }

    public static boolean followersDie(MinecraftServer server) {
        // True only when the resolved value is DIE; any other resolved value means followers do
        // not die.
        return server.getGameRules().get(FALLEN_FOLLOWERS).resolve(difficulty(server))
                == FallenFollowers.DIE;
    }

    public static boolean raidsAndWars(MinecraftServer server) {
        // Any positive frequency enables raids and wars; zero, which COZY always gives, or a
        // negative file value disables them.
        return raidWarFrequency(server) > 0;
    }

    /** Zero on COZY; otherwise the raid-and-war frequency from the settings file. */
    public static double raidWarFrequency(MinecraftServer server) {
        return raidWarFrequency(difficulty(server), ServerSettings.current());
    }

    public static double raidWarFrequency(TempestDifficulty difficulty, ServerSettings settings) {
        // COZY yields 0 whatever the file says; on NORMAL or HARDCORE with a file value of 1.5 the
        // result is 1.5.
        return difficulty == TempestDifficulty.COZY ? 0 : settings.get(ServerSettings.Key.RAID_WAR_FREQUENCY);
    }

    public static boolean pvpWars(MinecraftServer server) {
        // COZY overrides the rule: with pvp_wars set to true, a COZY server still returns false.
        return difficulty(server) != TempestDifficulty.COZY && server.getGameRules().get(PVP_WARS);
    }

    public static double canonEventPace() {
        return ServerSettings.current().get(ServerSettings.Key.CANON_EVENT_PACE);
    }

    /** The configured offline cap, converted from hours to ticks. */
    public static long offlineCapTicks() {
        // One hour is 72,000 ticks at 20 ticks per second; the long literal makes the
        // multiplication long, so 24 hours gives 1,728,000 ticks and large hour counts cannot
        // overflow an int.
        return ServerSettings.current().getInt(ServerSettings.Key.OFFLINE_CAP_HOURS) * 72_000L;
    }

    public static boolean carryOver() {
        // Any nonzero integer in the file enables carry-over; only 0 disables it.
        return ServerSettings.current().getInt(ServerSettings.Key.CARRY_OVER) != 0;
    }

    public static int epLossPercent() {
        return ServerSettings.current().getInt(ServerSettings.Key.EP_LOSS_PERCENT);
    }

    /** Scales an EP gain by the current difficulty's EP gain dial. */
    public static int scaleEpGain(ServerPlayer player, int amount) {
        // The server is taken from the player's level, and the dial depends on both the preset and
        // the file.
        double scale = ServerSettings.current().scale(difficulty(player.level().getServer()),
                ServerSettings.Scale.EP_GAIN);
        return scaleAmount(amount, scale);
    }

    /**
     * Scales a positive amount; non-positive amounts and a scale of 1 pass through unchanged.
     */
    public static int scaleAmount(int amount, double scale) {
        // A non-positive amount comes back unchanged even when scale is 0, so a negative
        // adjustment stays negative.
        if (scale == 1 || amount <= 0) return amount;
        // From here amount and scale are both positive, and the product is a double, so it cannot
        // overflow. For example, 3 at 0.1 rounds to 0 and is raised to 1, and 1,000,000,000 at 3
        // rounds to 3,000,000,000 and is capped at 2,147,483,647.
        if (scale <= 0) return 0;
        // A positive reward never rounds down to nothing, and never overflows an int.
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(amount * scale)));
    }

    /** Scales damage taken by the current difficulty's damage dial. */
    public static float scaleDamageTaken(Player player, MinecraftServer server, float amount) {
        double scale = ServerSettings.current().scale(difficulty(server), ServerSettings.Scale.DAMAGE_TAKEN);
        // Unlike scaleAmount there is no floor or rounding, so 4.0 at 1.5 becomes 6.0 and a very
        // small scale can bring damage down to 0.
        return scale == 1 ? amount : (float) (amount * scale);
    }

    /* ------------------------------------------------------------ difficulty */

    /** Tells every online player the new difficulty and what it means. */
    private static void announce(MinecraftServer server, TempestDifficulty value) {
        // The difficulty name is nested inside the translated line and keeps its own colour from
        // name().
        Component line = Component.translatable("settings.pelvanor_tempest.difficulty.changed",
                name(value)).withStyle(ChatFormatting.GOLD);
        // The description key is the preset's key plus ".about", e.g.
        // "settings.pelvanor_tempest.difficulty.COZY.about".
        Component about = Component.translatable(value.key() + ".about").withStyle(ChatFormatting.GRAY);
        // Goes only to players online when the rule changes; players who join later are not told.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(line);
            player.sendSystemMessage(about);
        }
    }

    public static MutableComponent name(TempestDifficulty difficulty) {
        // The switch expression has no default, so adding a constant to TempestDifficulty stops
        // compilation here until it gets a colour.
        ChatFormatting colour = switch (difficulty) {
            case COZY -> ChatFormatting.GREEN;
            case NORMAL -> ChatFormatting.YELLOW;
            case HARDCORE -> ChatFormatting.RED;
        };
        return Component.translatable(difficulty.key()).withStyle(colour);
    }

    /* ----------------------------------------------------------------- /tempest settings */

    /**
     * One addressable setting: something a gamerule or a file field already knows, with a way
     * to read its current value, a way to set a new one, and the values worth suggesting.
     */
    private interface Entry {
        /**
         * The name is both the literal command node and, with dots turned into underscores, the
         * suffix of the description key.
         */
        String name();
        String value(MinecraftServer server);
        /**
         * Used for tab completion and also listed in the bad-value error message.
         */
        List<String> suggestions();
        /** The accepted form, or {@code null} if the input was not one. */
        @Nullable String set(MinecraftServer server, String input);
        /** A gamerule is saved by whatever saves the world; ours is the file, which has to be written. */
        boolean gamerule();
    }

    /**
     * Uses toString, which for TempestDifficulty is the constant name, the same form the lowerCase
     * codec writes.
     */
    private static <E extends Enum<E>> List<String> names(E[] values) {
        return Arrays.stream(values).map(Enum::toString).toList();
    }

    /**
     * name and suggestions come straight from the record components, so only value, set and
     * gamerule need bodies.
     */
    private record RuleEntry<T>(String name, GameRule<T> rule, List<String> suggestions) implements Entry {
        @Override
        public String value(MinecraftServer server) { return server.getGameRules().getAsString(rule); }

        @Override
        public @Nullable String set(MinecraftServer server, String input) {
            // Try the input as typed, then upper-cased; report the rule's own form of the stored value.
            Optional<T> parsed = rule.deserialize(input).result();
            // The upper-cased retry uses Locale.ROOT so that locale-specific casing rules cannot
            // change letters; it only matters for rules whose codec rejected the input as typed.
            if (parsed.isEmpty()) parsed = rule.deserialize(input.toUpperCase(Locale.ROOT)).result();
            if (parsed.isEmpty()) return null;

            // Passing the server lets the rule's change callbacks fire, including announce() for
            // difficulty; the reply then reads back the stored string.
            server.getGameRules().set(rule, parsed.get(), server);
            return value(server);
        }

        @Override
        public boolean gamerule() { return true; }
    }

    private record FileEntry(String name) implements Entry {
        @Override
        public String value(MinecraftServer server) {
            // byName gives null for a name it does not know, which is shown as "?".
            Double v = ServerSettings.current().byName(name);
            return v == null ? "?" : ServerSettings.format(v);
        }

        /**
         * The only suggestion is the current value; value(null) works because value never uses its
         * server argument.
         */
        @Override
        public List<String> suggestions() { return List.of(value(null)); }

        @Override
        public @Nullable String set(MinecraftServer server, String input) {
            double v;
            try {
                // Anything Double.parseDouble rejects, such as "fast", returns null, and set()
                // then reports it as a bad value.
                v = Double.parseDouble(input);
            } catch (NumberFormatException e) {
                return null;
            }
            // The reply shows the value setByName reports, not the raw input; a null from it is
            // treated as a rejected value.
            Double kept = ServerSettings.current().setByName(name, v);
            return kept == null ? null : ServerSettings.format(kept);
        }

        @Override
        public boolean gamerule() { return false; }
    }

    /** All settings: the gamerules first, then the fields of the settings file. */
    private static List<Entry> entries() {
        // Order matters: list() prints the file heading at the first non-gamerule entry, and the
        // difficulty shortcut takes getFirst(), so difficulty must stay first.
        List<Entry> out = new ArrayList<>();
        out.add(new RuleEntry<>("difficulty", DIFFICULTY, names(TempestDifficulty.values())));
        out.add(new RuleEntry<>("death_penalty", DEATH_PENALTY, names(DeathPenalty.values())));
        out.add(new RuleEntry<>("fallen_followers", FALLEN_FOLLOWERS, names(FallenFollowers.values())));
        out.add(new RuleEntry<>("pvp_wars", PVP_WARS, List.of("true", "false")));
        // Rules registered by WorldScars are listed here as well, so they show up in the Tempest
        // settings command.
        out.add(new RuleEntry<>("world_destruction", WorldScars.MODE, names(WorldScars.Mode.values())));
        // "5" is only a tab-completion hint; any value the rule accepts can be set.
        out.add(new RuleEntry<>("world_scars_heal_minutes", WorldScars.HEAL_DELAY, List.of("5")));
        // One FileEntry per name that ServerSettings.names() returns, each read and written by
        // name.
        for (String setting : ServerSettings.names()) out.add(new FileEntry(setting));
        return out;
    }

    private static PermissionCheck operator() {
        // Built anew on every call; every changing node uses it.
        return new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * Registers {@code /tempest settings} (list, show, set, reload) and the
     * {@code /tempest difficulty} shortcut. Reading is open to everyone; changing needs an operator.
     */
    private static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The bare node lists every setting for anyone; only reload is limited to operators.
        LiteralArgumentBuilder<CommandSourceStack> vanilla = Commands.literal("settings")
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.literal("reload")
                        .requires(Commands.hasPermission(operator()))
                        .executes(ctx -> Settings.reload(ctx.getSource())));

        // entries() runs once here, and each lambda captures its own entry. Showing a value is
        // open to all, while the value argument node requires an operator.
        for (Entry entry : entries()) {
            vanilla.then(Commands.literal(entry.name())
                    .executes(ctx -> show(ctx.getSource(), entry))
                    .then(Commands.argument("value", StringArgumentType.word())
                            .requires(Commands.hasPermission(operator()))
                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(entry.suggestions(), builder))
                            .executes(ctx -> set(ctx.getSource(), entry, StringArgumentType.getString(ctx, "value")))));
        }

        // The shortcut calls entries() again on each run and takes its first element, the
        // difficulty RuleEntry, then reuses the same show and set paths.
        dispatcher.register(Commands.literal("tempest")
                        .then(vanilla)
                // `/tempest difficulty` - a shortcut for the difficulty rule.
                .then(Commands.literal("difficulty")
                        .executes(ctx -> show(ctx.getSource(), entries().getFirst()))
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .requires(Commands.hasPermission(operator()))
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(names(TempestDifficulty.values()), builder))
                                .executes(ctx -> set(ctx.getSource(), entries().getFirst(), StringArgumentType.getString(ctx, "mode")))))
        );
    }

    /**
     * Returns 1 as the command's success count after sending every line, gamerules first.
     */
    private static int list(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        source.sendSuccess(() -> Component.translatable("settings.pelvanor_tempest.list.title",
                name(difficulty(server))).withStyle(ChatFormatting.GOLD), false);

        // Flips once, at the first file entry, so the file heading appears exactly once and only
        // if such an entry exists.
        boolean rules = true;
        source.sendSuccess(() -> Component.translatable("settings.pelvanor_tempest.list.rules")
                .withStyle(ChatFormatting.GRAY), false);
        for (Entry entry : entries()) {
            if (rules && !entry.gamerule()) {
                rules = false;
                source.sendSuccess(() -> Component.translatable("settings.pelvanor_tempest.list.file",
                        file().getFileName().toString()).withStyle(ChatFormatting.GRAY), false);
            }
            // The line is built inside the supplier, so it reads the value when the message is
            // sent.
            source.sendSuccess(() -> line(server, entry), false);
        }

        source.sendSuccess(() -> Component.translatable("settings.pelvanor_tempest.list.hint")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    private static Component line(MinecraftServer server, Entry entry) {
        // The name shows the description on hover and suggests the set command on click.
        Component about = Component.translatable("settings.pelvanor_tempest.about."
                + entry.name().replace('.', '_'));
        // The click puts "/tempest settings <name> " in the chat box, with a trailing space, so
        // the player only has to type the value.
        MutableComponent name = Component.literal(entry.name()).withStyle(style -> style
                .withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent.SuggestCommand("/tempest settings " + entry.name() + " "))
                .withHoverEvent(new HoverEvent.ShowText(about)));
        return Component.literal("  ").append(name)
                .append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(entry.value(server)).withStyle(ChatFormatting.WHITE));
    }

    /**
     * Sends the value line and then the full description, whose key is built the same way as in
     * line().
     */
    private static int show(CommandSourceStack source, Entry entry) {
        MinecraftServer server = source.getServer();
        source.sendSuccess(() -> line(server, entry), false);
        source.sendSuccess(() -> Component.translatable("settings.pelvanor_tempest.about."
                + entry.name().replace('.', '_')).withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    private static int set(CommandSourceStack source, Entry entry, String input) {
        MinecraftServer server = source.getServer();
        // A null result means the entry rejected the input; nothing has been saved yet.
        String kept = entry.set(server, input);
        if (kept == null) {
            // The failure names the input, the setting and the suggested values, then returns 0 so
            // the command counts as failed.
            source.sendFailure(Component.translatable("settings.pelvanor_tempest.bad_value",
                    input, entry.name(), String.join(", ", entry.suggestions())));
            return 0;
        }

        // A gamerule is saved with the world; a file setting has to be written back to disk.
        if (!entry.gamerule()) {
            try {
                // Writes all current file settings, not just the changed field.
                ServerSettings.current().save(file());
            } catch (IOException e) {
                // String.valueOf turns a null exception message into the text "null" for the
                // translation argument.
                source.sendFailure(Component.translatable("settings.pelvanor_tempest.save_failed",
                        file().toString(), String.valueOf(e.getMessage())));
                return 0;
            }
        }

        // The true flag also tells other operators about the change.
        source.sendSuccess(() -> Component.translatable("settings.pelvanor_tempest.set",
                entry.name(), kept), true);
        return 1;
    }

    /**
     * Runs the no-argument reload() and turns its problem text into a failure that names the full
     * file path.
     */
    private static int reload(CommandSourceStack source) {
        String problem = reload();
        if (problem != null) {
            source.sendFailure(Component.translatable("settings.pelvanor_tempest.reload_failed",
                    file().toString(), problem));
            return 0;
        }

        source.sendSuccess(() -> Component.translatable("settings.pelvanor_tempest.reloaded",
                file().getFileName().toString()), true);
        return 1;
    }
}
