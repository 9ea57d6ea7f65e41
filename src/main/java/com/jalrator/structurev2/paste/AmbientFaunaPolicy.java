/*
 * Decides which NPCs to leave out when pasting floating islands and airships. appliesTo selects
 * the claims that use it. shouldSkip reads each entity's NPC role name and tests it against
 * protected patterns, then aquatic tokens, then capped land/air tokens. The cap comes from a
 * supplier read on every land/air check. The count of kept animals lives in a counter the caller
 * owns and passes to each call.
 */
package com.jalrator.structurev2.paste;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ambient-fauna omission for floating-structure paste. Three-way decision
 * per NPC role:
 *
 * <ul>
 *   <li><b>Protected</b> ({@code sv2_*} / skeleton / bandit / klops /
 *       {@code spawn_marker}) -- never skipped. Tested first so a protected
 *       role wins over any fauna token.</li>
 *   <li><b>Aquatic</b> ({@code catfish}, {@code shark}, {@code jellyfish},
 *       ...) -- always skipped.</li>
 *   <li><b>Land/air ambient</b> ({@code bluebird}, {@code crow}, {@code
 *       cow}, {@code boar}, {@code horse}, ...) -- capped by the soft cap
 *       supplied at construction.</li>
 * </ul>
 *
 * Any other role spawns normally.
 */
public final class AmbientFaunaPolicy {

    /** Land/air ambient-fauna role-name tokens; matched as lower-case substrings and capped. */
    private static final String[] LAND_AIR_FAUNA_TOKENS = {"bluebird", "crow", "hawk", "raven", "finch",
            "woodpecker", "chicken", "deer", "cow", "calf", "fox", "bunny", "boar", "horse"};

    /** Aquatic tokens. Plain substring match (fast). Always skipped. */
    private static final String[] AQUATIC_FAUNA_TOKENS = {"catfish", "pufferfish", "clownfish", "bluegill",
            "jellyfish", "shark"};

    /**
     * Read on every land/air decision, so a changed value applies to the next call.
     */
    private final IntSupplier softCap;

    public AmbientFaunaPolicy(@Nonnull IntSupplier softCap) {
        this.softCap = softCap;
    }

    /**
     * Returns {@code true} when this claim name targets a floating-island /
     * airship paste -- the only places ambient-fauna omission runs.
     * Normalises case and path separators, then looks for {@code island}
     * or {@code airship}. Pure.
     */
    public static boolean appliesTo(@Nullable String claimName) {
        if (claimName == null || claimName.isBlank()) {
            return false;
        }
        // Backslashes and slashes both become dots, so "Sky\Island_A" and "sky/island_a" both
        // normalise to "sky.island_a".
        String n = claimName.toLowerCase(Locale.ROOT).replace('\\', '/').replace('/', '.');
        // Plain substring match: a name with island or airship anywhere in it qualifies.
        return n.contains("island") || n.contains("airship");
    }

    /**
     * {@code true} when this NPC should be left out of the paste: aquatic
     * fauna always, land/air fauna when no counter is given or once the
     * kept count has reached the soft cap. Non-NPC, protected and unlisted
     * roles return {@code false}.
     *
     * @param holder      NPC entity holder.
     * @param keptAnimals Counter of already-kept land/air ambient-fauna
     *                    spawns; incremented for each land/air candidate.
     */
    public boolean shouldSkip(@Nonnull Holder<EntityStore> holder, @Nullable AtomicInteger keptAnimals) {
        String role = roleNameOf(holder);
        // The protected check comes before the fauna lists, so a role such as skeleton_shark is
        // kept even though it contains an aquatic token.
        if (role == null || isProtectedRole(role)) {
            return false; // not NPC, or ours -- spawn normally
        }
        if (matchesAny(role, AQUATIC_FAUNA_TOKENS)) {
            return true; // always omit aquatic
        }
        if (!matchesAny(role, LAND_AIR_FAUNA_TOKENS)) {
            return false; // not on the omission list -- spawn normally
        }
        // The counter goes up for every land/air candidate, kept or skipped. With a cap of 3 and a
        // fresh counter, the first three see 0, 1 and 2 and are kept; every later one sees 3 or
        // more and is skipped. With no counter, every land/air role is skipped.
        return keptAnimals == null || keptAnimals.getAndIncrement() >= softCap.getAsInt();
    }

    /** The NPC role name, or {@code null} for a non-NPC entity. Pure. */
    @Nullable
    public static String roleNameOf(@Nonnull Holder<EntityStore> holder) {
        NPCComponent npc = holder.getComponent(NPCComponent.getComponentType());
        return npc == null ? null : npc.getRoleName();
    }

    /** Ours / protected -- never omit (let the real NPC spawn normally). */
    private static boolean isProtectedRole(@Nonnull String roleName) {
        String r = roleName.toLowerCase(Locale.ROOT);
        // Only sv2_ has to be a prefix; the other markers match anywhere in the lower-cased name.
        return r.startsWith("sv2_") || r.contains("skeleton") || r.contains("bandit") || r.contains("klops")
                || r.contains("spawn_marker");
    }

    private static boolean matchesAny(@Nonnull String roleName, @Nonnull String[] tokens) {
        // Lower-cases the role once and returns on the first token found, so token order in the
        // array doesn't change the result.
        String r = roleName.toLowerCase(Locale.ROOT);
        for (String token : tokens) {
            if (r.contains(token)) {
                return true;
            }
        }
        return false;
    }
}
