/*
 * Runs one open admin page. build appends the template, binds the close, confirm and tab-strip
 * events plus the chrome and tab bindings, paints everything once and starts a one-second timer.
 * Each client event goes through handleDataEvent, which handles the fixed actions itself, offers
 * the rest to handleChrome, then the active tab, then every tab, and afterwards repaints. Every
 * repaint goes through update, which first paints into a probe and compares structure hashes to
 * choose between a full resend and a value-only one. The timer thread only hands work to the world
 * thread. onDismiss stops the timer and invalidates pending delayed refreshes.
 */
package com.jalrator.structurev2.ui.core;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.sentry.SkipSentryException;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.jalrator.structurev2.StructureV2Plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared shell of a CustomUI admin page: close button, tab strip, tab panels,
 * status line and the confirm overlay. One instance per open page.
 *
 * <p>The shell owns the lifecycle ({@code build / handleDataEvent / onDismiss}),
 * the delta refresh (structure hash vs. value hash), a periodic refresh timer on
 * the plugin's task registry, world-thread marshaling, the tab list, the status
 * line and the {@link ConfirmDialog}.
 *
 * <p>Subclasses supply the variant hooks {@link #bindChrome}, {@link #paintChrome},
 * {@link #paintUnavailable} and {@link #handleChrome}. Actions not claimed by
 * {@link #handleChrome} are offered to the active tab, then to every tab.
 */
public abstract class LivePage<D extends PageEvent> extends InteractiveCustomUIPage<D> {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Periodic refresh interval. */
    public static final long REFRESH_MS = 1000L;

    /**
     * Marks "nothing recorded yet", so the next comparison against it counts as a change.
     */
    private static final long UNSET = Long.MIN_VALUE;

    @Nonnull
    private final String templatePath;
    @Nonnull
    private final String prefix;
    @Nonnull
    private final String logPrefix;
    /**
     * The list order is both the dispatch fallback order and the index space of active. At least
     * one tab must be added before build, or tabs.get(active) throws.
     */
    private final List<AdminTab<D>> tabs = new ArrayList<>();

    private final ConfirmDialog confirm = new ConfirmDialog();
    /**
     * Atomic because build starts the timer, while stopTimer can run on the timer thread in
     * onTick, on the world thread, or during dismissal.
     */
    private final AtomicReference<ScheduledFuture<?>> timer = new AtomicReference<>();

    /**
     * Starts at 0, so the first tab added is the one shown first.
     */
    private int active;
    /**
     * Lets the initial tab's onEnter run only once, even if build runs again.
     */
    private boolean entered;
    @Nullable
    private Message status;
    /**
     * Starts true and is cleared only after a paint is sent. Tabs read it through Paint.formPush
     * to decide whether to push their form state.
     */
    private boolean formPush = true;
    /**
     * Only build and showTab raise this. A tab switch made by the user needs no push, because the
     * client strip already shows the clicked tab.
     */
    private boolean tabPush;
    /**
     * Structure hash of the last full paint; update compares each probe against it.
     */
    private long lastStructure = UNSET;
    /**
     * Value hash of the last value-only send.
     */
    private long lastValueHash = UNSET;
    /** Serial of the most recent {@code refreshSoon}; an older serial no longer paints. */
    private int soonSerial;
    /** Skip the refresh once after the current event. */
    private boolean quiet;

    protected LivePage(@Nonnull PlayerRef playerRef, @Nonnull BuilderCodec<D> codec,
                       @Nonnull String templatePath, @Nonnull String prefix, @Nonnull String logPrefix) {
        // The lifetime lets the player dismiss or close the page through interaction; either way
        // onDismiss runs the teardown below.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, codec);
        this.templatePath = templatePath;
        this.prefix = prefix;
        this.logPrefix = logPrefix;
    }

    // ------------------------------------------------------------------ //
    // Variant hooks.
    // ------------------------------------------------------------------ //

    /** The page-level out-event bindings. Called once at build. */
    protected abstract void bindChrome(@Nonnull UIEventBuilder events);

    /** Variant chrome, painted on every refresh before the tab. */
    protected abstract void paintChrome(@Nonnull Paint p, @Nonnull AdminTab<D> activeTab);

    /**
     * Global unavailable handling. Return true when the page is unavailable and
     * the tab and status line should not be painted.
     */
    protected abstract boolean paintUnavailable(@Nonnull Paint p);

    /** Claim cross-tab Actions. Return true when the action was consumed. */
    protected abstract boolean handleChrome(@Nonnull String action, @Nonnull D data,
                                            @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store);

    /** Optional teardown on close. */
    protected void onClosed(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
    }

    // ------------------------------------------------------------------ //
    // Tabs + chrome entry points.
    // ------------------------------------------------------------------ //

    protected final void addTab(@Nonnull AdminTab<D> tab) {
        this.tabs.add(tab);
    }

    @Nonnull
    public final AdminTab<D> activeTab() {
        // Throws if no tab was added.
        return this.tabs.get(this.active);
    }

    /**
     * Set the status hint shown in the status line instead of the tab's idle
     * status. Pass null to clear. Cleared on tab switch.
     */
    public final void setStatus(@Nullable Message hint) {
        this.status = hint;
    }

    /** The in-page confirm overlay. */
    @Nonnull
    public final ConfirmDialog confirm() {
        return this.confirm;
    }

    /** Mark the next paint as a form push. */
    public final void requestFormPush() {
        this.formPush = true;
    }

    /** Forwarder to {@code confirm().ask}. */
    public final void ask(@Nonnull Message title, @Nonnull Message message,
                          @Nonnull Message acceptLabel, @Nonnull Runnable onAccept) {
        this.confirm.ask(title, message, acceptLabel, onAccept);
    }

    /** Switch to a tab by id and push the tab strip selection on the next paint. */
    public final void showTab(@Nonnull String tabId, @Nonnull Ref<EntityStore> ref,
                              @Nonnull Store<EntityStore> store) {
        // switchTo also returns true when the id is already active, so the strip is re-pushed even
        // then. An unknown id changes nothing.
        if (switchTo(tabId, ref, store)) {
            this.tabPush = true;
        }
    }

    /**
     * Uses a linear search by id, with tabId on the argument side of equals, so a null id from an
     * event matches nothing and returns false. On a real switch the order is: the old tab leaves,
     * the status hint and any open confirm are dropped, the new tab enters, and formPush is
     * raised.
     */
    private boolean switchTo(@Nullable String tabId, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        for (int i = 0; i < this.tabs.size(); i++) {
            if (this.tabs.get(i).id().equals(tabId)) {
                if (i != this.active) {
                    this.tabs.get(this.active).onLeave(ref, store);
                    this.active = i;
                    this.status = null;
                    this.confirm.cancel();
                    this.tabs.get(this.active).onEnter(ref, store);
                    this.formPush = true;
                }
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ //
    // Lifecycle.
    // ------------------------------------------------------------------ //

    public final void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                            @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // Covers the initial tab, which never passes through switchTo.
        if (!this.entered) {
            this.entered = true;
            this.tabs.get(this.active).onEnter(ref, store);
        }
        cmd.append(this.templatePath);
        bindAction(events, "Close", sel("CloseButton"));
        bindAction(events, "ConfirmYes", sel("ConfirmYes"));
        bindAction(events, "ConfirmNo", sel("ConfirmNo"));
        // Sends Action "Tab" together with the strip's SelectedTab under "@Tab"; handleDataEvent
        // hands data.tab() to switchTo.
        events.addEventBinding(CustomUIEventBindingType.SelectedTabChanged, sel("Tabs"),
                EventData.of("Action", "Tab").append("@Tab", sel("Tabs") + ".SelectedTab"), false);
        bindChrome(events);
        for (AdminTab<D> tab : this.tabs) {
            tab.bind(events);
        }

        // Full initial paint, recording the structure hash for later delta refreshes.
        this.tabPush = true;
        this.formPush = true;
        // Unlike update, this paint writes straight into the builders passed to build, so the
        // structure hash recorded below matches what the client received.
        Paint p = new Paint(cmd, events, true);
        paintAll(p, ref, store);
        this.lastStructure = p.structure();
        // Resetting to UNSET guarantees that the first value-only pass is sent.
        this.lastValueHash = UNSET;
        this.formPush = false;
        this.tabPush = false;
        // startTimer returns early when a timer is already running, so a repeated build does not
        // stack timers.
        startTimer();
    }

    private void paintAll(@Nonnull Paint p, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        AdminTab<D> tab = this.tabs.get(this.active);
        // Folding the active id into the structure hash turns every tab switch into a full
        // repaint, even when two tabs make identical structure calls.
        p.track(tab.id());
        if (this.tabPush) {
            p.set(sel("Tabs") + ".SelectedTab", tab.id());
        }
        for (int i = 0; i < this.tabs.size(); i++) {
            // Every panel is written on each paint. With prefix "Adm" and tab id "Build", the
            // selector is "#AdmPanelBuild".
            p.visible(sel("Panel" + this.tabs.get(i).id()), i == this.active);
        }
        paintChrome(p, tab);
        // When the page is unavailable the tab and status line are left untouched, but the chrome
        // and the confirm overlay are still painted.
        if (!paintUnavailable(p)) {
            tab.paint(p, ref, store);
            // The status hint wins over the tab's idle status.
            Message idle = tab.idleStatus();
            // Precedence is the status hint, then the tab's idle status, then an empty raw
            // message, so an old text never lingers.
            p.text(sel("StatusLine"), this.status != null ? this.status
                    : idle != null ? idle : Message.raw(""));
        }
        this.confirm.paint(p, this.prefix);
    }

    @Override
    public final void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull D data) {
        // A missing or blank action returns before any refresh.
        String action = data.action();
        if (action == null || action.isBlank()) {
            return;
        }
        switch (action) {
            case "Close" -> {
                // Returns before the refresh because the page is being closed.
                close();
                return;
            }
            case "Tab" -> switchTo(data.tab(), ref, store);
            case "ConfirmYes" -> {
                // accept has already closed the dialog, so a callback that calls ask again leaves
                // the new question open for this refresh.
                Runnable run = this.confirm.accept();
                if (run != null) {
                    run.run();
                }
            }
            case "ConfirmNo" -> this.confirm.cancel();
            default -> dispatch(action, data, ref, store);
        }

        // An action that called skipAnswer() suppresses this one refresh.
        if (this.quiet) {
            this.quiet = false;
            return;
        }
        // This path passes answer=true, so value commands are resent even when their hash is
        // unchanged.
        refresh(ref, store);
    }

    /** Skip the refresh that would follow the current event. */
    public final void skipAnswer() {
        this.quiet = true;
    }

    private void dispatch(@Nonnull String action, @Nonnull D data,
                          @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Page-level actions win over every tab.
        if (handleChrome(action, data, ref, store)) {
            return;
        }
        // First claim wins, starting with the active tab, then every tab in order.
        if (this.tabs.get(this.active).handle(action, data, ref, store)) {
            return;
        }
        // The loop starts from the first tab again, so the active tab is offered the action once
        // more here.
        for (AdminTab<D> tab : this.tabs) {
            if (tab.handle(action, data, ref, store)) {
                return;
            }
        }
        // At fine level only; an unclaimed action still leads to a refresh.
        LOGGER.atFine().log("%s Unhandled admin page action %s", this.logPrefix, action);
    }

    // ------------------------------------------------------------------ //
    // Refresh delta.
    // ------------------------------------------------------------------ //

    /** Repaint the page, marshaling onto the world thread if needed. */
    public final void refresh(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Events normally arrive on the world thread; any other caller has the update posted there
        // instead.
        if (!WorldThread.inWorldThread(store)) {
            post(ref, store, () -> update(ref, store, true));
            return;
        }
        update(ref, store, true);
    }

    /**
     * Refresh once after {@code delayMs}. Re-arming supersedes the pending refresh
     * (only the newest serial paints), and dismissing the page bumps the serial so
     * a pending one never paints.
     */
    public final void refreshSoon(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, long delayMs) {
        // Each call takes a new serial. When the delay expires, only the task holding the latest
        // serial paints, so three quick calls give one update. The delayed update passes
        // answer=false, so unchanged values are not resent.
        int serial = ++this.soonSerial;
        WorldThread.postAfter(this, ref, store, delayMs, () -> {
            if (serial == this.soonSerial) {
                update(ref, store, false);
            }
        });
    }

    private void update(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, boolean answer) {
        // Captured before painting, because a paint does not clear the flag; it is cleared only
        // after something is sent.
        boolean push = this.formPush;
        // Probe: collect value commands only to compare the structure hash.
        Paint probe = new Paint(new ValueOnlyCommandBuilder(), new UIEventBuilder(), push);
        paintAll(probe, ref, store);

        // On a structure change, paintAll runs a second time, so tab paint code runs twice in that
        // update and must give the same result both times.
        if (probe.structure() != this.lastStructure) {
            // Structure changed: repaint in full into real builders.
            Paint full = new Paint(new UICommandBuilder(), new UIEventBuilder(), push);
            paintAll(full, ref, store);
            this.lastStructure = full.structure();
            this.lastValueHash = UNSET;
            this.formPush = false;
            this.tabPush = false;
            sendUpdate(full.commands(), full.events(), false);
            return;
        }

        // Value-only: send the probe's commands when answering an event or when the
        // values changed since the last send.
        long hash = Paint.valueHash(probe.commands().getCommands());
        // Event answers always send. Timer and delayed passes send only when the values changed,
        // and otherwise leave the flags raised for the next pass.
        if (answer || hash != this.lastValueHash) {
            this.lastValueHash = hash;
            this.formPush = false;
            this.tabPush = false;
            // Event bindings are left out because an equal structure hash means the same bindings
            // as before.
            sendUpdate(probe.commands(), null, false);
        }
    }

    // ------------------------------------------------------------------ //
    // World-thread marshaling + timer lifecycle.
    // ------------------------------------------------------------------ //

    /** Run a task on the player's world thread. */
    public final void post(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Runnable task) {
        WorldThread.post(this, ref, store, task);
    }

    /**
     * Returns early when a timer exists. The compareAndSet below cancels the new task if another
     * start won the race, so at most one timer is kept.
     */
    private void startTimer() {
        if (this.timer.get() != null) {
            return;
        }
        // The tick runs on the timer thread and hands its work to the world thread.
        ScheduledFuture<?> task = StructureV2Plugin.get().getTaskRegistry()
                .scheduleAtFixedRate(this::onTick, REFRESH_MS, REFRESH_MS, TimeUnit.MILLISECONDS);
        if (!this.timer.compareAndSet(null, task)) {
            task.cancel(false);
        }
    }

    private void stopTimer() {
        ScheduledFuture<?> task = this.timer.getAndSet(null);
        if (task != null) {
            task.cancel(false);
        }
    }

    private void onTick() {
        // The reference is read again on every tick; a missing or invalid entity ends the timer.
        Ref<EntityStore> ref = this.playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            stopTimer();
            return;
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        if (world == null) {
            stopTimer();
            return;
        }
        try {
            // The tick itself does no painting; all page state is touched on the world thread.
            world.execute(() -> tickOnWorld(ref, store));
        } catch (SkipSentryException e) {
            // The world no longer accepts tasks.
            LOGGER.atFine().withCause(e)
                    .log("%s Admin page refresh stopped: world %s not accepting tasks",
                            this.logPrefix, world.getName());
            stopTimer();
        }
    }

    /** Runs on the world thread: stop when this page is no longer shown, else refresh. */
    private void tickOnWorld(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Stops the timer once this page is no longer the player's current page, for example after
        // another page replaced it.
        if (!WorldThread.isCurrentPage(this, ref, store)) {
            stopTimer();
            return;
        }
        // No periodic refresh while the confirm overlay is open.
        if (this.confirm.isOpen()) {
            // While a confirm is open, periodic passes are skipped; event answers still repaint.
            return;
        }
        try {
            // A failing paint is logged here instead of propagating into the world thread's task,
            // and the timer keeps running.
            update(ref, store, false);
        } catch (RuntimeException e) {
            LOGGER.atWarning().withCause(e).log("%s Admin page live refresh failed", this.logPrefix);
        }
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Stopping the timer and bumping the serial come first, so no tick or delayed refresh
        // paints after teardown. The active tab then leaves before the subclass's onClosed runs.
        stopTimer();
        this.soonSerial++;
        this.confirm.cancel();
        this.tabs.get(this.active).onLeave(ref, store);
        onClosed(ref, store);
        super.onDismiss(ref, store);
    }

    // ------------------------------------------------------------------ //
    // Selector/binding helpers.
    // ------------------------------------------------------------------ //

    /** {@code #<prefix><name>}. */
    @Nonnull
    public final String sel(@Nonnull String name) {
        // With prefix "Adm", sel("Tabs") returns "#AdmTabs".
        return "#" + this.prefix + name;
    }

    /** Register a bare Activating event carrying only {@code Action}. */
    public static void bindAction(@Nonnull UIEventBuilder events, @Nonnull String action, @Nonnull String selector) {
        // Used for the fixed Close and Confirm buttons in build. Event data carries only the
        // Action name, so the handler cannot tell which widget of the same action fired.
        events.addEventBinding(CustomUIEventBindingType.Activating, selector, EventData.of("Action", action), false);
    }

    /** Register a ValueChanged event carrying {@code Action} plus the widget's {@code .Value}. */
    public static void bindValue(@Nonnull UIEventBuilder events, @Nonnull String action,
                                 @Nonnull String selector, @Nonnull String key) {
        // With selector "#AdmName" and key "@Name", the event carries the Action plus the widget's
        // current Value under "@Name".
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, selector,
                EventData.of("Action", action).append(key, selector + ".Value"), false);
    }
}
