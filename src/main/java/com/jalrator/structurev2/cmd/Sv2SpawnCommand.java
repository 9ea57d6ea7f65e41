/*
 * Force-pastes a named prefab near the player and turns the result code of forcePlace into a chat
 * message. The typed key is trimmed, and the part before its first colon is looked up as a rule;
 * that rule only supplies the label shown on success. Placement uses the player's exact x and z,
 * while the floored block coordinates and the height placed at are only echoed back in the message.
 * When the key is unknown, suggest scans the sorted rules for loose matches and offers up to five
 * IDs.
 */
package com.jalrator.structurev2.cmd;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.place.PlacementAdmin;
import com.jalrator.structurev2.rules.PrefabDisplayNames;
import com.jalrator.structurev2.rules.StructureRule;
import com.jalrator.structurev2.ui.AdminServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * {@code /sv2 spawn <prefab>} - force-paste a prefab near your position. An unknown ID prints a few
 * "did you mean" matches.
 */
final class Sv2SpawnCommand extends AbstractPlayerCommand {

    /** Cap on suggestions printed for an unknown prefab ID. */
    private static final int MAX_SUGGESTIONS = 5;

    private final AdminServices services;
    private final RequiredArg<String> prefabArg;

    Sv2SpawnCommand(@Nonnull AdminServices services) {
        super("spawn", CommandText.desc("command.spawn.desc"));
        // `/sv2 paste <prefab>` reaches this same command.
        addAliases("paste");
        requirePermission("structurev2.admin");
        this.services = services;
        this.prefabArg = withRequiredArg("prefab", CommandText.desc("command.spawn.prefab.desc"), ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        String raw = context.get(prefabArg);
        if (raw == null || raw.isBlank()) {
            context.sendMessage(CommandText.t("msg.prefabRequired"));
            return;
        }
        String key = raw.trim();
        // For example, "ruins:tower" looks up rule "ruins", while a key with no colon uses the
        // whole key as the rule ID. The full key, not the rule ID, is what gets placed.
        String ruleId = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
        Optional<StructureRule> rule = services.rule(ruleId);

        Vector3d pos = playerRef.getTransform().getPosition();
        // Math.floor maps -3.2 to -4, where a bare int cast would give -3. These integers only
        // feed the success message; y is the height the prefab was placed at.
        int x = (int) Math.floor(pos.x);
        int z = (int) Math.floor(pos.z);
        // The result codes are handled as follows: 0 pasted, 1 unknown ID, 2 boss companion
        // required, 3 prefab failed to load, 4 chunk not loaded, and anything else a generic
        // failure.
        PlacementAdmin.PlaceResult result = services.placement().forcePlace(world, pos.x, pos.z, key);
        int code = result.code();
        int y = result.y();
        switch (code) {
            case PlacementAdmin.PLACED -> {
                // When the rule prefix is not known, the label falls back to
                // PrefabDisplayNames.plain of the full key.
                String label = rule.map(r -> r.adminName()).orElse(PrefabDisplayNames.plain(key));
                context.sendMessage(CommandText.t("msg.pasted").param("prefab", label)
                    .param("x", x).param("y", y).param("z", z));
            }
            case PlacementAdmin.UNKNOWN_PREFAB -> {
                // Unknown id: suggest known prefabs that match the typed text.
                context.sendMessage(CommandText.t("msg.prefabMissing").param("prefab", key));
                // An empty result switches the reply to a general hint instead of a list of names.
                List<String> matches = suggest(key);
                context.sendMessage(matches.isEmpty()
                        ? CommandText.t("msg.prefabHintEntries")
                        : CommandText.t("msg.prefabSuggest").param("list", String.join(", ", matches)));
            }
            case PlacementAdmin.PROVIDER_REQUIRED -> context.sendMessage(CommandText.t("msg.bossCompanionRequired"));
            case PlacementAdmin.LOAD_FAILED -> context.sendMessage(CommandText.t("msg.prefabLoadFailed").param("prefab", key));
            case PlacementAdmin.CHUNK_UNLOADED -> context.sendMessage(CommandText.t("msg.chunkUnloaded"));
            default -> context.sendMessage(CommandText.t("msg.pasteFailed"));
        }
    }

    /** Up to {@link #MAX_SUGGESTIONS} rule IDs whose id or display name matches the query (case-insensitively). */
    @Nonnull
    private List<String> suggest(@Nonnull String query) {
        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale.
        String q = query.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (var rule : services.sortedRules(false)) {
            String id = rule.id().toLowerCase(Locale.ROOT);
            // IDs match in both directions. For example, "tow" matches the ID "tower" because the
            // ID contains the query, and "tower_big" also matches "tower" because the query
            // contains the ID. The admin name is only checked for containing the query.
            if (id.contains(q) || q.contains(id) || rule.adminName().toLowerCase(Locale.ROOT).contains(q)) {
                out.add(rule.id());
                // Stops at the first five matches in sortedRules order, so later rules are never
                // offered even when they match better.
                if (out.size() >= MAX_SUGGESTIONS) {
                    break;
                }
            }
        }
        return out;
    }
}
