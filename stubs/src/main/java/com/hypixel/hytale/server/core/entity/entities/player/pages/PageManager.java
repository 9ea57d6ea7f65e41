/*
 * Stand-in for the Hytale server's PageManager: the custom page a player has open (one at a
 * time; opening another replaces it). Opening builds the page and hands its commands and bindings
 * to a fresh stand-in client view (ClientUI). Also holds the host's console verbs "click" and
 * "screen" (static methods below), which act as that player's client.
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.ui.ClientUI;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The custom page a player has open. */
public class PageManager {

    @Nullable
    private volatile CustomUIPage customPage;

    /** Opens {@code page} (replacing any open one): builds it and sends it to the client. */
    public void openCustomPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                               @Nonnull CustomUIPage page) {
        String name = page.playerRef.getUsername();
        CustomUIPage previous = customPage;
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.manager = this;
        page.ui = new ClientUI(name, page.getClass().getSimpleName());
        customPage = page;
        try {
            page.build(ref, commands, events, store);
        } catch (RuntimeException e) {
            customPage = previous;
            throw e;
        }
        System.out.println("[page " + name + "] open " + page.getClass().getSimpleName());
        page.ui.apply(commands.getCommands());
        page.ui.bind(events.getBindings());
    }

    /** The open page, or null. */
    @Nullable
    public CustomUIPage getCustomPage() {
        return customPage;
    }

    /** Takes {@code page} off screen if it is the open one. */
    void dropPage(@Nonnull CustomUIPage page) {
        if (customPage == page) {
            customPage = null;
            System.out.println("[page " + page.playerRef.getUsername() + "] closed "
                    + page.getClass().getSimpleName());
        }
    }

    // ------------------------------------------------------------------ console verbs (host)

    /**
     * Console verb {@code click NAME #Selector [VALUE]}: the player's client fires the events
     * bound to that element of the open page (with VALUE: sets the element's value first and
     * fires its change events). Each event is printed as {@code [event NAME] Type #Sel {data}}
     * and reaches the page's handleDataEvent on the world thread before this returns; problems
     * print as {@code [ui-error NAME] ...}.
     */
    public static void click(@Nonnull String playerName, @Nonnull String selector, @Nullable String value) {
        PlayerRef pr = findPlayer(playerName);
        if (pr == null) {
            System.out.println("[ui-error " + playerName + "] no such player");
            return;
        }
        click(pr, selector, value);
    }

    /** {@link #click(String, String, String)} for a known player. */
    public static void click(@Nonnull PlayerRef playerRef, @Nonnull String selector, @Nullable String value) {
        String name = playerRef.getUsername();
        onWorldThread(playerRef, (ref, store, player) -> {
            CustomUIPage page = player.getPageManager().getCustomPage();
            if (page == null || page.ui == null) {
                System.out.println("[ui-error " + name + "] click " + selector + ": no page open");
                return;
            }
            List<ClientUI.Fired> fired;
            try {
                fired = page.ui.click(selector, value);
            } catch (IllegalArgumentException e) {
                System.out.println("[ui-error " + name + "] click " + selector + ": " + e.getMessage());
                return;
            }
            if (fired.isEmpty()) {
                System.out.println("[event " + name + "] " + selector
                        + (value == null ? ": no event bound" : " = " + value + " (no event bound)"));
            }
            for (ClientUI.Fired f : fired) {
                if (player.getPageManager().getCustomPage() != page || !ref.isValid()) {
                    break;
                }
                System.out.println("[event " + name + "] " + f.type() + " " + f.selector() + " " + f.data());
                if (page instanceof InteractiveCustomUIPage<?> interactive) {
                    try {
                        interactive.handleEvent(ref, store, f.data());
                    } catch (RuntimeException e) {
                        System.out.println("[ui-error " + name + "] event " + f.data() + " failed: " + e);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Console verb {@code screen NAME}: prints the player's open page and HUDs, each element id
     * with the properties set on it (children appended into a container are shown as [i]), and
     * the item in the active hotbar slot.
     */
    public static void screen(@Nonnull String playerName) {
        PlayerRef pr = findPlayer(playerName);
        if (pr == null) {
            System.out.println("[ui-error " + playerName + "] no such player");
            return;
        }
        screen(pr);
    }

    /** {@link #screen(String)} for a known player. */
    public static void screen(@Nonnull PlayerRef playerRef) {
        String name = playerRef.getUsername();
        onWorldThread(playerRef, (ref, store, player) -> {
            StringBuilder sb = new StringBuilder();
            CustomUIPage page = player.getPageManager().getCustomPage();
            if (page == null || page.ui == null) {
                sb.append("[screen ").append(name).append("] no page\n");
            } else {
                sb.append("[screen ").append(name).append("] page ").append(page.getClass().getSimpleName()).append('\n');
                sb.append(page.ui.dump());
            }
            HudManager huds = player.getHudManager();
            for (Map.Entry<String, ClientUI> e : huds.getClientUIs().entrySet()) {
                sb.append("[screen ").append(name).append("] hud ").append(e.getKey()).append('\n');
                sb.append(e.getValue().dump());
            }
            InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
            if (hotbar != null) {
                sb.append("[screen ").append(name).append("] hand ")
                        .append(hotbar.getInventory().getItemStack(hotbar.getActiveSlot())).append('\n');
            }
            System.out.print(sb);
        });
    }

    @Nullable
    private static PlayerRef findPlayer(@Nonnull String name) {
        Universe universe = Universe.get();
        if (universe == null) {
            return null;
        }
        for (PlayerRef pr : universe.getPlayers()) {
            if (name.equalsIgnoreCase(pr.getUsername())) {
                return pr;
            }
        }
        return null;
    }

    private interface PlayerTask {
        void run(Ref<EntityStore> ref, Store<EntityStore> store, Player player);
    }

    /** Runs {@code task} for the player on its world thread and waits for it. */
    private static void onWorldThread(@Nonnull PlayerRef playerRef, @Nonnull PlayerTask task) {
        String name = playerRef.getUsername();
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            System.out.println("[ui-error " + name + "] not in a world");
            return;
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        Runnable body = () -> {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) {
                System.out.println("[ui-error " + name + "] not a player entity");
                return;
            }
            task.run(ref, store, player);
        };
        if (world == null || world.isInThread()) {
            body.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            world.execute(() -> {
                try {
                    body.run();
                    done.complete(null);
                } catch (Throwable t) {
                    done.completeExceptionally(t);
                }
            });
            done.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.out.println("[ui-error " + name + "] " + e);
        }
    }
}
