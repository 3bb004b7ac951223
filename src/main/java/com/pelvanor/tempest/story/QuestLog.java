/*
 * Reads and writes a player's quest records in StoryState, keyed by the quest id's string form,
 * moving each quest from none to active to done. Every change writes a new StoryState.Quest
 * instead of editing the old one. completeObjective can hand off to complete(), which announces
 * the quest, runs its on_complete effects through StoryHooks and then Dialogue.applyOutside.
 * describe() turns the same records into journal text.
 */
package com.pelvanor.tempest.story;

import com.pelvanor.tempest.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player quest progress, persisted in {@link StoryState}.
 */
public final class QuestLog {

	private QuestLog() {
	}

	/** The status of a quest: "none" until it is started, then "active" or "done". */
	public static String status(ServerPlayer player, Identifier quest) {
		StoryState.Quest q = StoryState.of(player).quests().get(quest.toString());
		return q == null ? "none" : q.status();
	}

	/** True if the player has the objective completed or the whole quest done. */
	public static boolean objectiveDone(ServerPlayer player, Identifier quest, String objective) {
		StoryState.Quest q = StoryState.of(player).quests().get(quest.toString());
		return q != null && (q.status().equals("done") || q.objectives().contains(objective));
	}

	public static void start(ServerPlayer player, Identifier quest) {
		if (!status(player, quest).equals("none")) {
			return; // already started or finished
		}
		// The record is written before the definition is looked up, so an id with no loaded
		// definition still becomes active, just without a message or sound.
		StoryState.putQuest(player, quest.toString(), new StoryState.Quest("active", List.of()));
		StoryData.quest(quest).ifPresent(def -> {
			player.sendSystemMessage(Component.translatable("story.pelvanor_tempest.quest.started", title(def))
				.withStyle(ChatFormatting.GOLD));
			ModSounds.playTo(player, ModSounds.UI_QUEST_START, 0.8f, 1.0f);
		});
	}

	public static void completeObjective(ServerPlayer player, Identifier quest, String objective) {
		StoryState.Quest q = StoryState.of(player).quests().get(quest.toString());
		// Objectives are only added to an active quest, and each objective is added at most once.
		// The string is not checked against the objectives the quest declares.
		if (q == null || !q.status().equals("active") || q.objectives().contains(objective)) {
			return;
		}
		List<String> done = new ArrayList<>(q.objectives());
		done.add(objective);
		StoryState.putQuest(player, quest.toString(), new StoryState.Quest("active", List.copyOf(done)));
		StoryData.quest(quest).ifPresent(def -> {
			// A quest with no objectives never auto-completes here. The return inside the loop
			// only leaves the lambda. For example, with objectives a and b, finishing a gives done
			// = [a] and returns early; finishing b then calls complete().
			if (def.autoComplete() && !def.objectives().isEmpty()) {
				for (QuestDef.Objective o : def.objectives()) {
					if (!done.contains(o.id())) {
						return;
					}
				}
				complete(player, quest);
			}
		});
	}

	public static void complete(ServerPlayer player, Identifier quest) {
		if (!status(player, quest).equals("active")) {
			return; // only an active quest can be finished
		}
		StoryState.Quest q = StoryState.of(player).quests().get(quest.toString());
		// q cannot be null here, because an "active" status means a record exists. The objective
		// list is kept when the quest is marked done.
		StoryState.putQuest(player, quest.toString(), new StoryState.Quest("done", q.objectives()));
		StoryData.quest(quest).ifPresent(def -> {
			player.sendSystemMessage(Component.translatable("story.pelvanor_tempest.quest.done", title(def))
				.withStyle(ChatFormatting.GOLD));
			ModSounds.playTo(player, ModSounds.UI_QUEST_COMPLETE, 0.8f, 1.0f);
			StoryHooks.Context ctx = new StoryHooks.Context(player);
			StoryHooks.run(def.onComplete(), ctx);
			// Runs after the on_complete effects, so it acts on whatever those effects gathered in
			// ctx.
			Dialogue.applyOutside(ctx);
		});
	}

	/** Forgets the record so the quest can be offered again. */
	public static void forget(ServerPlayer player, Identifier quest) {
		StoryState.putQuest(player, quest.toString(), null);
	}

	/** A quest's display title, translated when a lang entry exists, else the file's title. */
	public static MutableComponent title(QuestDef def) {
		return Component.translatableWithFallback(QuestDef.key(def.id()) + ".title", def.title());
	}

	/** The quest-journal text for the player. */
	public static Component describe(ServerPlayer player) {
		Map<String, StoryState.Quest> quests = StoryState.of(player).quests();
		MutableComponent out = Component.translatable(
			"story.pelvanor_tempest.quest.log", player.getDisplayName())
			.withStyle(ChatFormatting.GOLD);

		if (quests.isEmpty()) {
			return out.append(Component.literal("\n  ")
				.append(Component.translatable("story.pelvanor_tempest.quest.none"))
				.withStyle(ChatFormatting.GRAY));
		}
		// Active quests first, then done ones.
		for (String status : List.of("active", "done")) {
			for (Map.Entry<String, StoryState.Quest> e : quests.entrySet()) {
				if (!e.getValue().status().equals(status)) {
					continue;
				}
				// If the key does not parse or no definition is loaded, the raw key is shown as
				// the name and no objectives are listed.
				Identifier id = Identifier.tryParse(e.getKey());
				QuestDef def = id == null ? null : StoryData.quest(id).orElse(null);
				Component name = def == null ? Component.literal(e.getKey()) : title(def);
				out.append(Component.literal("\n  " + (status.equals("done") ? "✔ " : "◆ "))
					.append(name)
					.withStyle(status.equals("done") ? ChatFormatting.GRAY : ChatFormatting.WHITE));
				if (def != null && !status.equals("done")) {
					// Objectives are listed from the definition, not from the record, so declared
					// objectives that are not finished still show as unchecked boxes.
					for (QuestDef.Objective o : def.objectives()) {
						boolean done = e.getValue().objectives().contains(o.id());
						out.append(Component.literal("\n     " + (done ? "☑ " : "☐ "))
							.append(Component.translatableWithFallback(
								QuestDef.key(def.id()) + ".objective." + o.id(), o.text()))
							.withStyle(done ? ChatFormatting.DARK_GRAY : ChatFormatting.GRAY));
					}
				}
			}
		}
		return out;
	}

}
