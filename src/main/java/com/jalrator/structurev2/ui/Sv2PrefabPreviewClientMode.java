/*
 * Pairs two calls around a preview: ensureClientCreative sends SetGameMode(Creative) to the
 * client, and restore sends the server's game mode back. Neither method stores any state. The
 * caller must keep the returned boolean and pass it back as wasSpoofed, so restore acts only after
 * a switch was actually sent. When the server mode is already Creative, both methods do nothing.
 */
package com.jalrator.structurev2.ui;

import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.packets.player.SetGameMode;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/**
 * Switches the viewing client's game mode to creative for prefab previews and
 * back again. {@link SetGameMode} is sent to the client only; the server-side
 * game mode is left unchanged.
 */
final class Sv2PrefabPreviewClientMode {
	private Sv2PrefabPreviewClientMode() {}

	/**
	 * Puts the client into creative if the server game mode is not creative and
	 * this has not been done already. Returns whether a packet was sent.
	 */
	static boolean ensureClientCreative(@Nonnull PlayerRef playerRef, @Nonnull GameMode serverGameMode,
			boolean alreadySpoofed) {
		// If the player is already in creative or the switch was already made, no packet is sent,
		// so repeated calls never resend it.
		if (serverGameMode == GameMode.Creative || alreadySpoofed) return false;
		PacketHandler handler = playerRef.getPacketHandler();
		// Without a handler nothing is sent and false is returned, so the caller should not record
		// the client as switched.
		if (handler == null) return false;
		handler.writeNoCache(new SetGameMode(GameMode.Creative));
		return true;
	}

	/**
	 * Undoes {@link #ensureClientCreative}. Returns whether a packet was sent.
	 */
	static boolean restore(@Nonnull PlayerRef playerRef, @Nonnull GameMode serverGameMode, boolean wasSpoofed) {
		// Mirrors the guard above: the server mode is restored only after a switch that
		// ensureClientCreative reported as sent.
		if (serverGameMode == GameMode.Creative || !wasSpoofed) return false;
		PacketHandler handler = playerRef.getPacketHandler();
		if (handler == null) return false;
		// Write back the server's own game mode.
		handler.writeNoCache(new SetGameMode(serverGameMode));
		// Returning true tells the caller the client has been sent the server mode again and no
		// longer needs restoring.
		return true;
	}
}
