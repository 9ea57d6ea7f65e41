/*
 * Stand-in for the Hytale server's ArgTypes: the argument types commands declare. Here only the
 * three the plugin uses: STRING, INTEGER and PLAYER_REF (an online player's name, resolved
 * through the Universe).
 */
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import javax.annotation.Nonnull;

/** The argument types commands can declare. */
public final class ArgTypes {

    private ArgTypes() {}

    /** One word, as typed. */
    public static final ArgumentType<String> STRING = new ArgumentType<>("string") {
        @Nonnull
        @Override
        public String parse(@Nonnull String token) {
            return token;
        }
    };

    /** A whole number. */
    public static final ArgumentType<Integer> INTEGER = new ArgumentType<>("integer") {
        @Nonnull
        @Override
        public Integer parse(@Nonnull String token) {
            try {
                return Integer.parseInt(token);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("'" + token + "' is not a valid integer.");
            }
        }
    };

    /** The name of a player who is online (case-insensitive). */
    public static final ArgumentType<PlayerRef> PLAYER_REF = new ArgumentType<>("player") {
        @Nonnull
        @Override
        public PlayerRef parse(@Nonnull String token) {
            Universe universe = Universe.get();
            if (universe != null) {
                for (PlayerRef p : universe.getPlayers()) {
                    if (p.getUsername().equalsIgnoreCase(token)) {
                        return p;
                    }
                }
            }
            throw new IllegalArgumentException("No player named '" + token + "' is online.");
        }
    };
}
