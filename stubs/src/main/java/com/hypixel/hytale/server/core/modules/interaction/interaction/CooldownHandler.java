/*
 * Stand-in for the Hytale server's CooldownHandler: tracks interaction cooldowns. The plugin only
 * receives it as a parameter; the stand-in host keeps no cooldowns.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction;

/** Interaction cooldowns (none are kept by the stand-in). */
public class CooldownHandler {
}
