/*
 * Sends a player one chat line: an orange label followed by a cyan link whose visible text and
 * click target are both the URL constant.
 */
package com.jalrator.structurev2.support;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * Shared Discord invite text and link row for chat.
 */
public final class DiscordInvite {

    public static final String URL = "https://invite.discord.example/community";

    private DiscordInvite() {
    }

    public static void sendChat(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Message.join(
                Message.raw("[StructureV2] Discord: ").color(Color.ORANGE),
                Message.raw(URL).color(Color.CYAN).link(URL)));
    }
}
