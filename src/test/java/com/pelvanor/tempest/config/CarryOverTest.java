/*
 * Tests /tempest carryover and the import that gives a carried character on join. Export writes an
 * archive with world, world_id and players keyed by UUID, each holding a name and data. Import
 * points the server at such an archive, and the character is given when the server calls
 * playerReady. The tests drive the real commands through Game.type and read archives back with
 * Gson. CarryOver.State holds this world's id and the players already handled. cleanUp points
 * import back at the default, resets the species, clears handled, deletes the export file and
 * turns carry_over back on, so each test starts the same way.
 */
package com.pelvanor.tempest.config;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /tempest carryover and the import of a carried character on join. */
class CarryOverTest {
    private static MinecraftServer server() {
        return Game.get().server();
    }

    @AfterEach
    void cleanUp() throws Exception {
        Game.type("/tempest carryover import default", 1);
        Game.type("/species reset Player", 1);
        // Clearing handled lets a later test's join import reach this player again.
        CarryOver.State.of(server()).handled.clear();
        Files.deleteIfExists(CarryOver.defaultFile(server()));
        ServerSettings.current().set(ServerSettings.Key.CARRY_OVER, 1);
    }

    /** An archive from another world holding the player's character as a goblin. */
    private static Path otherWorldArchive() throws Exception {
        // The goblin is captured and then reset, so the archive holds a goblin while the live
        // player has no species.
        Game.type("/species set Player goblin", 1);
        JsonObject data = CarryOver.capture(player());
        Game.type("/species reset Player", 1);
        JsonObject entry = new JsonObject();
        entry.addProperty("name", "Player");
        entry.add("data", data);
        JsonObject players = new JsonObject();
        players.add(player().getUUID().toString(), entry);
        JsonObject root = new JsonObject();
        root.addProperty("world", "Old World");
        // This id differs from this world's own, which import needs;
        // nothingIsCarriedWhenOffOrFromThisWorldsOwnExport shows that an archive from this world
        // gives nothing.
        root.addProperty("world_id", "another-world");
        root.add("players", players);
        Path file = Files.createTempFile("old-world", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, root.toString());
        return file;
    }

    @Test
    void exportWritesTheOnlinePlayersCharacter() throws Exception {
        Game.type("/species set Player orc", 1);
        Game.type("/tempest carryover export", 1);
        JsonObject root = JsonParser.parseString(Files.readString(CarryOver.defaultFile(server()))).getAsJsonObject();
        JsonObject data = root.getAsJsonObject("players").getAsJsonObject(player().getUUID().toString())
                .getAsJsonObject("data");
        // The species sits in the data under the attachment's identifier as its key.
        assertEquals("orc", data.get(Reincarnation.ATTACHMENT.identifier().toString()).getAsString());
        // Export stamps the archive with this world's id, which import later compares against.
        assertEquals(CarryOver.State.of(server()).worldId, root.get("world_id").getAsString());
        List<String> status = Game.type("/tempest carryover status", 1);
        assertTrue(status.contains("commands.pelvanor_tempest.carryover.status.own"), status::toString);
    }

    @Test
    void exportReadsOfflinePlayersFilesUnderTheOldNamesToo() throws Exception {
        // The UUID of a player who is not online, whose save file is written by hand below.
        String offline = "00000000-0000-0000-0000-0000000000ff";
        CompoundTag attachments = new CompoundTag();
        // Stored under the older disintegration:species name; the export is expected to report it
        // under the current attachment identifier.
        attachments.putString("disintegration:species", "dwarf");
        CompoundTag saved = new CompoundTag();
        saved.put("fabric:attachments", attachments);
        Path dir = server().getWorldPath(LevelResource.PLAYER_DATA_DIR);
        Files.createDirectories(dir);
        // Written as compressed NBT into the player data folder, the same form as a saved player
        // file.
        NbtIo.writeCompressed(saved, dir.resolve(offline + ".dat"));
        try {
            Game.type("/tempest carryover export", 1);
            JsonObject entry = JsonParser.parseString(Files.readString(CarryOver.defaultFile(server())))
                    .getAsJsonObject().getAsJsonObject("players").getAsJsonObject(offline);
            assertEquals("dwarf", entry.getAsJsonObject("data")
                    .get(Reincarnation.ATTACHMENT.identifier().toString()).getAsString());
            // No name is known for an offline player, so the entry carries "?".
            assertEquals("?", entry.get("name").getAsString());
        } finally {
            Files.delete(dir.resolve(offline + ".dat"));
        }
    }

    @Test
    void aCharacterFromAnotherWorldIsGivenOnJoinOnce() throws Exception {
        Path file = otherWorldArchive();
        List<String> sent = Game.type("/tempest carryover import " + file, 1);
        assertTrue(sent.contains("commands.pelvanor_tempest.carryover.import"), sent::toString);
        List<String> status = Game.type("/tempest carryover status", 1);
        assertTrue(status.contains("commands.pelvanor_tempest.carryover.status.file"), status::toString);
        // Import only records the file; no species is given until the player joins.
        assertNull(Reincarnation.species(player()));

        // playerReady stands in for the join and applies the archived goblin.
        server().playerReady(player());
        assertEquals(Species.GOBLIN, Reincarnation.species(player()));
        assertTrue(CarryOver.State.of(server()).handled(player().getUUID()));

        Game.type("/species reset Player", 1);
        // A second join after the reset gives nothing, because the player is already marked
        // handled.
        server().playerReady(player());
        assertNull(Reincarnation.species(player()));
    }

    @Test
    void nothingIsCarriedWhenOffOrFromThisWorldsOwnExport() throws Exception {
        Path file = otherWorldArchive();
        Game.type("/tempest carryover import " + file, 1);
        // With carry_over at 0 the join gives nothing even though a valid archive is set.
        Game.type("/tempest settings carry_over 0", 1);
        server().playerReady(player());
        assertNull(Reincarnation.species(player()));
        Game.type("/tempest settings carry_over 1", 1);

        Game.type("/species set Player orc", 1);
        Game.type("/tempest carryover export", 1);
        Game.type("/species reset Player", 1);
        // handled is cleared so that only the world_id match can stop this import of the world's
        // own export.
        CarryOver.State.of(server()).handled.clear();
        Game.type("/tempest carryover import default", 1);
        server().playerReady(player());
        assertNull(Reincarnation.species(player()));
    }

    @Test
    void exportCarriesUnclaimedCharactersForwardAndKeepsThePreviousFile() throws Exception {
        Path old = otherWorldArchive();
        String stranger = "00000000-0000-0000-0000-00000000abcd";
        // Swapping the player's UUID for a stranger's leaves an entry that nobody online claims.
        String text = Files.readString(old).replace(player().getUUID().toString(), stranger);
        Path file = CarryOver.defaultFile(server());
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);

        // The export must keep the stranger's goblin and add the online player, rather than
        // replace the file's contents.
        Game.type("/tempest carryover export", 1);
        JsonObject players = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("players");
        assertEquals("goblin", players.getAsJsonObject(stranger).getAsJsonObject("data")
                .get(Reincarnation.ATTACHMENT.identifier().toString()).getAsString());
        try (var backups = Files.list(file.getParent())) {
            // The previous file is kept as a backup named characters-, then 8 digits, a dash and 6
            // digits, with the .json extension.
            assertTrue(backups.anyMatch(p -> p.getFileName().toString().matches("characters-\\d{8}-\\d{6}\\.json")));
        }
    }

    @Test
    void importReadsAPathUnderTheServerFolderAndRefusesAMissingFile() throws Exception {
        // A relative path given to import is resolved against the server directory, which
        // importFile reports back.
        Path relative = server().getServerDirectory().resolve("t1-archives/old.json");
        Files.createDirectories(relative.getParent());
        Files.copy(otherWorldArchive(), relative, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        List<String> sent = Game.type("/tempest carryover import t1-archives/old.json", 1);
        assertTrue(sent.contains("commands.pelvanor_tempest.carryover.import"), sent::toString);
        assertEquals(relative, CarryOver.importFile(server()));

        sent = Game.type("/tempest carryover import no/such/file.json", 1);
        // A path with no file behind it is refused with the missing message.
        assertTrue(sent.contains("commands.pelvanor_tempest.carryover.import.missing"), sent::toString);
    }
}
