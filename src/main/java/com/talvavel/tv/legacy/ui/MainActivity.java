/*
 * The main TV screen. onCreate builds every view in code and then loads the startup configuration
 * on a background executor. The screen switches between browsing pages (a list or a poster grid,
 * with a back stack of earlier pages) and a full-screen player layer for live channels or VOD
 * items. Each new page, playback or authorization request increments its own counter and passes
 * the new value to the background task it starts. A single main-thread Handler runs the timers for
 * overlay hiding, retries, EPG fetching and autoplay checks. onStart and onStop turn `started` on
 * and off, and a false `started` blocks retries, EPG loading and autoplay.
 */
package com.talvavel.tv.legacy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import a.BackgroundLoader;
import a.HideTask;

import b.IndexedAction;
import b.VersionGate;

import c.GroupIndex;
import c.ServerSession;

import com.talvavel.tv.legacy.data.Channel;
import com.talvavel.tv.legacy.data.EpgProgram;
import com.talvavel.tv.legacy.data.EpgQueue;
import com.talvavel.tv.legacy.data.FavoritesStore;
import com.talvavel.tv.legacy.data.JsonHelper;
import com.talvavel.tv.legacy.data.LibraryInfo;
import com.talvavel.tv.legacy.data.LiveStream;
import com.talvavel.tv.legacy.data.Models;
import com.talvavel.tv.legacy.data.PlaybackInfo;
import com.talvavel.tv.legacy.data.ResourceStore;
import com.talvavel.tv.legacy.data.TvRepository;
import com.talvavel.tv.legacy.media.TvPlayer;
import com.talvavel.tv.legacy.notice.NoticeController;
import com.talvavel.tv.legacy.update.Updater;

import d.PushClient;

import e.AuthTask;
import e.ClickAction;
import e.DialogClickAction;
import e.EpgCacheEntry;
import e.ExitAction;
import e.FolderLoader;
import e.HistoryLoader;
import e.ItemClickAction;
import e.KeyAction;
import e.KeyedAction;
import e.LiveCallbacks;
import e.MenuAction;
import e.MenuEntry;
import e.MenuLayoutListener;
import e.MenuListAdapter;
import e.PageLoadTask;
import e.PageLoader;
import e.PageState;
import e.PanelCallbacks;
import e.PosterCache;
import e.ProgressReportTask;
import e.RecycleAction;
import e.RowAdapter;
import e.RowItem;
import e.ScheduledAction;
import e.SearchAction;
import e.SeriesPageLoader;
import e.SettingsPanel;
import e.SkinCatalog;
import e.SourceBar;
import e.SourceListLoader;
import e.SplashView;
import e.StopReportTask;
import e.Styles;
import e.TabAction;
import e.TextAction;
import e.TextScaleAction;
import e.ToggleAction;
import e.ActivityTask;
import e.ChannelAction;
import e.VodAction;
import e.VodItemAction;
import e.VodResolveTask;
import e.WelcomeText;

import g.Analytics;
import g.AnchoredClock;
import g.Clock;
import g.ReportTask;
import g.WatchAnchor;
import g.WatchReporter;
import g.WatchReporting;
import g.WatchState;
import g.WatchTarget;
import g.WatchTracker;

import h.DeviceInfo;

import okhttp3.Call;

import r.PushSocket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the player callbacks ready, state, videoSize, ended and error, and uses them to drive
 * the overlay text, fallback URLs, stream retries and next-episode playback.
 */
public final class MainActivity extends Activity implements TvPlayer.Listener {
    public static final int DEFAULT_VALUE;
    public LinearLayout controlBar;
    public LinearLayout buttonRow;
    public ListView itemList;
    public SettingsPanel menuPanel;
    public LiveChannelPanel channelPanel;
    public LiveProgramOverlay programOverlay;
    public TextView clockView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView authCodeView;
    public TextView overlayTitle;
    public TextView statusView;
    public TextView overlaySubtitle;
    public TextView playPauseButton;
    public RowAdapter itemAdapter;
    public PageState currentPage;
    public GridView posterGrid;
    public RowAdapter posterAdapter;
    public SourceBar sourceBar;
    public Channel currentChannel;
    public PlaybackInfo currentVod;
    public PlaybackInfo lastSavedVod;
    /**
     * Index into currentChannel.streams of the line being played. tuneChannel sets it, and
     * tryFallbackUrl, menu section 0 and the program overlay read it.
     */
    public int streamIndex;
    /**
     * pageRequestId, playRequestId and authRequestId are each incremented before a matching
     * background task is submitted, and the new value is passed to that task. onDestroy increments
     * the page and auth counters once more.
     */
    public int pageRequestId;
    public int playRequestId;
    public int authRequestId;
    /**
     * True once the current line is playing its fallbackUrl, either chosen directly by tuneChannel
     * or switched to by tryFallbackUrl. While it is true, tryFallbackUrl does not try again.
     */
    public boolean fallbackActive;
    public boolean destroyed;
    /**
     * True between onStart and onStop. Stream retries, EPG requests, autoplay, the heartbeat and
     * the clock all check it.
     */
    public boolean started;
    /**
     * True while the full-screen player layer is shown instead of the browsing row. showNowPlaying
     * sets it and stopPlayback clears it.
     */
    public boolean inPlayer;
    public ServerSession session;
    public boolean startupRequested;
    public TvRepository repository;
    /**
     * Set before an AuthTask is submitted, so that refreshAuthorization ignores further calls
     * while the flag stays true.
     */
    public boolean authorizing;
    public PosterCache posterCache;
    public Updater updater;
    public long lastDigitTime;
    public NoticeController noticeController;
    public PushClient pushClient;
    public WatchTracker watchTracker;
    public SplashView splashView;
    public long lastProgressSave;
    public BackgroundLoader backgroundWorker;
    /**
     * Number of delayed stream retries for the current channel. scheduleStreamRetry stops at 3,
     * and the count resets on a channel switch and when the player reports ready.
     */
    public int retryCount;
    /**
     * True while the app should start live playback on its own. Together with autoplayDeadline it
     * limits scheduleLiveCheck to a five-minute window.
     */
    public boolean autoplayPending;
    /**
     * okKeyDown and longPressHandled track one OK-key press in live playback, so that
     * dispatchKeyEvent can tell a short press from a hold of 500 ms or more.
     */
    public boolean okKeyDown;
    /**
     * Set in onCreate when VersionGate rejects the SDK level. The key, touch, back and lifecycle
     * overrides then fall back to plain Activity behaviour.
     */
    public boolean unsupportedOs;
    public boolean longPressHandled;
    public TvPlayer player;
    public int unusedCount;
    public FavoritesStore settings;
    public long autoplayDeadline;
    public long unusedTime;
    public Models.Config config;
    private int videoHeight;
    private int videoWidth;
    public FrameLayout rootLayout;
    public FrameLayout playerLayer;
    public SurfaceView surfaceView;
    public LinearLayout mainRow;
    /**
     * Created when the activity is constructed, so it posts to the thread that built the activity.
     * The UI timers all run through it.
     */
    public final Handler handler = new Handler();
    /**
     * ioExecutor runs network-bound work such as page loads, URL resolution, auth and progress
     * reports. Each of the two pools has two threads.
     */
    public final ExecutorService ioExecutor = Executors.newFixedThreadPool(2);
    public final ExecutorService workExecutor = Executors.newFixedThreadPool(2);
    public final EpgQueue epgQueue = new EpgQueue();
    /**
     * Earlier pages, each with its saved selection and scroll position. popPage restores the last
     * one, and switching category clears the stack.
     */
    public final ArrayList<PageState> backStack = new ArrayList<>();
    public final ArrayList<TextView> tabButtons = new ArrayList<>();
    public final PanelCallbacks actionHandler = new PanelCallbacks(this);
    /**
     * Runnables stored as fields, so that handler.removeCallbacks can cancel a pending post of the
     * same instance before it is posted again.
     */
    public final ActivityTask startupTimeoutTask = new ActivityTask(this, 6);
    public final LiveCallbacks channelListener = new LiveCallbacks(this);
    public List<Channel> channels = new ArrayList<>();
    public ArrayList<Models.Item> vodItems = new ArrayList<>();
    /**
     * Digits typed with the remote while watching live TV. After 1.5 s without a new digit the
     * next digit starts a fresh number, and the number holds at most 4 digits.
     */
    public String channelInput = "";
    /**
     * Starts as the first sidebar category, the one that openCategory treats as live TV.
     */
    public String currentSource = "\u76f4\u64ad";
    /**
     * URL of the selected VOD catalog. An empty value means none is selected: canAccessCatalog
     * then returns false and renderPage hides the source bar.
     */
    public String currentCatalog = "";
    public List unusedList = new ArrayList<>();
    public final ActivityTask retryTask = new ActivityTask(this, 7);
    /**
     * The third constructor argument true puts this map in access order. Its first key is
     * therefore the entry least recently read or written, and cacheEpg evicts from that end.
     */
    public final LinkedHashMap<String, EpgCacheEntry> epgCache = new LinkedHashMap<>(24, 0.75F, true);
    public final ActivityTask liveCheckTask = new ActivityTask(this, 8);
    public final ActivityTask epgFetchTask = new ActivityTask(this, 9);
    public final ActivityTask hideOverlayTask = new ActivityTask(this, 10);
    public final ActivityTask infoHideTask = new ActivityTask(this, 12);
    public final ActivityTask channelNumberTask = new ActivityTask(this, 13);
    public final ScheduledAction resumeTask = new ScheduledAction(this, 0);
    public final ScheduledAction heartbeatTask = new ScheduledAction(this, 1);

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * The scheme test is case-sensitive and null returns false. Stream URLs that fail it are
     * treated as unplayable by tuneChannel and tryFallbackUrl.
     */
    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Puts one character on each line for the narrow vertical sidebar tabs. For example, "EMBY"
     * becomes four one-letter lines, and an empty label gives an empty string.
     */
    public static String spellOut(String label) {
        if ("EMBY".equals(label)) {
            return "E\nM\nB\nY";
        }
        // A null label is not handled here: the equals check returns false and label.length() then
        // throws.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < label.length(); ++i) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(label.charAt(i));
        }
        return out.toString();
    }

    /**
     * Swaps the settings panel for the channel panel opened on the current channel's schedule,
     * then arms the auto-hide timer. It does nothing when no channel is playing.
     */
    public static void showChannelSchedule(MainActivity activity) {
        if (activity.currentChannel == null) {
            return;
        }
        activity.menuPanel.setVisibility(View.GONE);
        activity.hideControls();
        activity.channelPanel.setChannels(activity.channels, activity.currentChannel.id);
        activity.channelPanel.showSchedule(activity.currentChannel);
        activity.scheduleInfoHide();
    }

    /**
     * Logs analytics only when the chosen mode differs from the stored "aspect" value. It then
     * saves the mode, lays out the surface again using the last reported video size, and rebuilds
     * menu section 1 so the check mark moves.
     */
    public static void applyAspectRatio(MainActivity activity, String mode) {
        if (!mode.equals(activity.settings.prefs.getString("aspect", "\u539f\u59cb\u6bd4\u4f8b"))) {
            Analytics.log(activity, "aspect_ratio_change");
        }
        activity.settings.prefs.edit().putString("aspect", mode).apply();
        // If no video size has arrived yet, both stored values are 0 and videoSize ignores the
        // call. The surface then keeps its current layout.
        activity.videoSize(activity.videoWidth, activity.videoHeight);
        activity.showMenuSection(true, 1);
    }

    public static void playVodItem(MainActivity activity, Models.Item item) {
        activity.playVod(item, 0L);
    }

    /**
     * Restarts the current VOD item from position 0. currentVod must be non-null here.
     */
    public static void playCurrentVod(MainActivity activity) {
        activity.playVod(activity.currentVod.item, 0L);
    }

    public static int getVideoWidth(MainActivity activity) {
        return activity.videoWidth;
    }

    /**
     * Checks the exception message for auth-related substrings, case-sensitively. For example,
     * "HTTP 403 Forbidden" returns true, and a null message returns false.
     */
    public static boolean isAuthError(Throwable error) {
        String message = error.getMessage();
        return message != null && (message.contains("401") || message.contains("403") || message.contains("unauthorized") || message.contains("license") || message.contains("revoked"));
    }

    /**
     * First checks that a player exists and that the item's catalog is allowed. It then stops the
     * current playback and asks ioExecutor to resolve the play URL, tagged with a new
     * playRequestId.
     */
    private void playVod(Models.Item item, long resumeMs) {
        String catalog = TvRepository.catalog(item, this.currentCatalog);
        if (this.player == null || !this.canAccessCatalog(catalog)) {
            this.showToast("\u7247\u5e93\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u5237\u65b0\u6388\u6743\u6216\u91cd\u65b0\u9009\u62e9\u8d44\u6e90");
            return;
        }
        // The order matters here. saveWatchProgress and reportPlaybackStop both read currentVod,
        // so they must run before currentVod is set to null below.
        this.cancelAutoplay();
        this.saveWatchProgress(false);
        this.reportPlaybackStop();
        if (this.watchTracker != null) {
            this.watchTracker.stop();
        }
        this.player.stop();
        this.currentChannel = null;
        this.currentVod = null;
        this.noticeController.channel(null);
        int requestId = ++this.playRequestId;
        // currentChannel was cleared just above, so showNowPlaying shows the VOD button row rather
        // than the live overlay layout.
        this.showNowPlaying(item.name);
        this.statusView.setText("\u6b63\u5728\u83b7\u53d6\u64ad\u653e\u5730\u5740\u2026");
        this.ioExecutor.execute(new VodResolveTask(this, catalog, item, resumeMs, requestId));
    }

    /**
     * Uses whole seconds. 0 or less gives "--:--", 65000 gives "1:05" and 3725000 gives "1:02:05".
     * Locale.US keeps the digits ASCII.
     */
    public static String formatDuration(long ms) {
        if (ms <= 0L) {
            return "--:--";
        }
        long seconds = ms / 1000L;
        if (seconds >= 3600L) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * The checks run in order: the transcode marker first, then isAuthError, then a general
     * network message. A null message skips both checks and ends at the network message.
     */
    public static String errorMessage(Throwable error) {
        if (error.getMessage() != null && error.getMessage().contains("emby_transcode_unavailable")) {
            return "EMBY \u670d\u52a1\u5668\u672a\u63d0\u4f9b 1080p \u8f6c\u7801\uff0c\u8bf7\u68c0\u67e5\u670d\u52a1\u5668\u8f6c\u7801\u6743\u9650";
        }
        if (MainActivity.isAuthError(error)) {
            return "\u6388\u6743\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u5237\u65b0\u6388\u6743\u6216\u8054\u7cfb\u7ba1\u7406\u5458";
        }
        return "\u670d\u52a1\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5";
    }

    /**
     * Before loading a page of a series, moves the source bar's group index to the series' group
     * so that the series can be highlighted. The bar is rebuilt only if the series then appears in
     * that group.
     */
    public final void showSeriesPage(LibraryInfo series, int offset) {
        String catalog = this.currentCatalog;
        SourceBar bar = this.sourceBar;
        GroupIndex index = bar.groupIndex;
        if (series != null) {
            // If the series is already listed, only the pending focus is cleared and the bar
            // refreshed. Otherwise the group is changed only when the index knows it, and the
            // selected id is reset because it belonged to the old group.
            if (!index.contains(series.id)) {
                String group = series.group;
                if (index.groups.containsKey(group)) {
                    if (!index.currentGroup.equals(group)) {
                        index.currentGroup = group;
                        index.selectedId = "";
                    }
                    index.rebuild();
                    if (index.contains(series.id)) {
                        bar.rebuildGroups();
                        bar.rebuildItems();
                        bar.pendingFocus = "";
                        bar.refresh();
                    }
                }
            } else {
                bar.pendingFocus = "";
                bar.refresh();
            }
        }
        String title = series.title.length() > 0 ? series.title : series.name;
        // Pages hold 24 entries, so offset 48 gives page 3 in the title. The current catalog is
        // captured before the load starts.
        this.loadPageAsync(title + " \u00b7 \u7b2c " + (offset / 24 + 1) + " \u9875", false, new SeriesPageLoader(this, catalog, series, offset));
    }

    /**
     * Each card's meta line holds an optional year, then either a season/episode prompt for
     * folders or the formatted duration, then the resume point if there is one. For example, year
     * 2020 with 5400000 ms gives "2020  ·  1:30:00". Each card's action gets the whole items list
     * along with its own item.
     */
    public final ArrayList<RowItem> buildVodCards(List<Models.Item> items) {
        ArrayList<RowItem> cards = new ArrayList<>();
        for (Models.Item item : items) {
            String meta = (item.year > 0 ? item.year + "  \u00b7  " : "") + (item.folder ? "\u9009\u62e9\u5b63 / \u5267\u96c6" : MainActivity.formatDuration(item.durationMs));
            if (item.resumeMs > 0L) {
                meta = meta + "  \u00b7  \u5df2\u770b\u5230 " + MainActivity.formatDuration(item.resumeMs);
            }
            cards.add(new RowItem(item.name, meta, item.posterUrl, new VodItemAction(this, item, items, 1)));
        }
        return cards;
    }

    /**
     * Refuses catalogs that the current authorization does not allow. Otherwise it shows a loading
     * page, empties the source bar and loads the library on ioExecutor, tagged with a new
     * pageRequestId.
     */
    public final void loadVodLibrary() {
        if (!this.canAccessCatalog(this.currentCatalog)) {
            this.showMessage(this.currentSource, "\u5f53\u524d\u6388\u6743\u672a\u5f00\u901a\u6b64\u7247\u5e93", new MenuAction(this, 11));
            return;
        }
        String catalog = this.currentCatalog;
        int requestId = ++this.pageRequestId;
        this.currentPage = new PageState("\u70b9\u64ad\u7247\u5e93", "\u6b63\u5728\u52a0\u8f7d\u2026", new ArrayList<>());
        this.renderPage();
        this.sourceBar.clearItems();
        this.ioExecutor.execute(new KeyedAction(this, catalog, requestId, 2));
    }

    /**
     * When pushCurrent is true, the page now shown is saved to the back stack before the loading
     * page replaces it. The loading subtitle also stops renderPage from adding its "no content"
     * row while the page is still empty.
     */
    public final void loadPageAsync(String title, boolean pushCurrent, PageLoader loader) {
        if (pushCurrent) {
            this.pushCurrentPage();
        }
        int requestId = ++this.pageRequestId;
        this.currentPage = new PageState(title, "\u6b63\u5728\u52a0\u8f7d\u2026", new ArrayList<>());
        this.renderPage();
        this.ioExecutor.execute(new PageLoadTask(this, loader, requestId, title));
    }

    /**
     * Selects history entries whose "_catalog" equals the given catalog. Entries with no
     * "_catalog" are counted as part of the configured VOD catalog. For example, with
     * vodCatalogUrl U, an untagged entry is included for U and left out for any other catalog.
     */
    public final ArrayList<Models.Item> filterItemsByCatalog(String catalog) {
        ArrayList<Models.Item> items = new ArrayList<>();
        ArrayList history = this.settings.history();
        for (int i = 0; i < history.size(); i++) {
            Models.Item item = (Models.Item) history.get(i);
            String itemCatalog = item.raw.optString("_catalog", "");
            if (!catalog.equals(itemCatalog) && (!itemCatalog.isEmpty() || this.config == null || !catalog.equals(this.config.vodCatalogUrl))) continue;
            items.add(item);
        }
        return items;
    }

    /**
     * A folder opens as a new page loaded from its catalog. Any other item gets a detail page with
     * play/resume, an optional restart row, a favorite toggle and an overview row. The current
     * page is pushed first so that back returns to the list.
     */
    public final void showVodDetail(Models.Item item, List<Models.Item> siblings) {
        String catalog = TvRepository.catalog(item, this.currentCatalog);
        if (item.folder) {
            this.loadPageAsync(item.name, true, new FolderLoader(this, catalog, item, 2));
            return;
        }
        // The siblings become the playlist that ended and switchRelative use to find the next or
        // previous episode.
        this.vodItems = new ArrayList<>(siblings);
        this.pushCurrentPage();
        ArrayList<RowItem> rows = new ArrayList<>();
        FavoritesStore store = this.settings;
        long resume;
        // A saved history entry wins over the item's own resume position.
        synchronized (store) {
            ArrayList history = store.history();
            Models.Item saved = null;
            for (int i = 0; i < history.size(); i++) {
                Models.Item entry = (Models.Item) history.get(i);
                if (FavoritesStore.sameItem(entry, item)) {
                    saved = entry;
                    break;
                }
            }
            resume = saved != null ? saved.resumeMs : VersionGate.resumePosition(item.resumeMs, item.durationMs);
        }
        // The restart row appears only when resume is above 0. The play row's lambda captures that
        // same resume value.
        String resumeTitle = resume > 0L ? "\u7ee7\u7eed\u64ad\u653e \u00b7 ".concat(MainActivity.formatDuration(resume)) : "\u64ad\u653e";
        rows.add(new RowItem(resumeTitle, item.name, item.posterUrl, () -> this.playVod(item, resume)));
        if (resume > 0L) {
            rows.add(new RowItem("\u4ece\u5934\u64ad\u653e", "\u4ece\u5f71\u7247\u5f00\u5934\u5f00\u59cb", "", new VodAction(this, item, 0)));
        }
        rows.add(new RowItem(item.favorite ? "\u53d6\u6d88\u6536\u85cf" : "\u52a0\u5165\u6536\u85cf", "\u540c\u6b65\u5230 V5 \u7247\u5e93", "", new VodAction(this, item, 1)));
        rows.add(new RowItem("\u5f71\u7247\u4ecb\u7ecd", item.overview.length() == 0 ? "\u6682\u65e0\u7b80\u4ecb" : item.overview, "", new VodAction(this, item, 2)));
        this.showPage(item.name, "\u786e\u8ba4\u9009\u62e9\u64cd\u4f5c \u00b7 \u8fd4\u56de\u7247\u5e93", rows);
    }

    /**
     * Chooses the EMBY label for sources of type "emby" and the custom-resource label otherwise.
     * It drops the back stack because earlier pages belong to another catalog.
     */
    public final void selectSource(ResourceStore.Source source) {
        this.currentCatalog = source.catalog();
        this.currentSource = "emby".equals(source.type) ? "EMBY" : "\u81ea\u5b9a\u4e49";
        this.backStack.clear();
        this.loadVodLibrary();
    }

    /**
     * The live category is handled specially: when live is authorized and channels are loaded, it
     * tunes straight to the saved last channel, or to the first channel if that id is no longer
     * listed. Any other title stops playback and opens its category page.
     */
    public final void onMenuSelected(String title) {
        this.cancelAutoplay();
        if ("\u76ae\u80a4".equals(title)) {
            this.showSkinDialog();
            return;
        }
        if ("\u8bbe\u7f6e".equals(title)) {
            this.showSettingsMenu();
            return;
        }
        if ("\u76f4\u64ad".equals(title) && this.config != null && this.config.liveEnabled && !this.channels.isEmpty()) {
            Channel last = this.findChannel(this.settings.prefs.getString("last_channel", ""));
            this.tuneChannel(last == null ? this.channels.get(0) : last, 0, 1);
            return;
        }
        this.hidePanels();
        this.stopPlayback();
        this.openCategory(title);
    }

    /**
     * The result is true while either the channel panel or the settings panel is on screen.
     */
    public final boolean isPanelVisible() {
        return this.channelPanel.getVisibility() == View.VISIBLE || this.menuPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Plays one line (stream) of a channel. requestedIndex is wrapped into range, and when
     * direction is not 0 the method searches from there in that direction for a line with a
     * playable http(s) URL. It then tears down the previous playback and starts the chosen URL,
     * preferring the stream's own URL over its fallback.
     */
    public final void tuneChannel(Channel channel, int requestedIndex, int direction) {
        if (this.player == null || this.config == null || !this.config.liveEnabled) {
            this.showToast("\u76f4\u64ad\u6388\u6743\u4e0d\u53ef\u7528\uff0c\u8bf7\u5237\u65b0\u6388\u6743");
            return;
        }
        if (channel.streams.isEmpty()) {
            this.showToast("\u6b64\u9891\u9053\u6682\u65e0\u53ef\u7528\u7ebf\u8def");
            return;
        }
        // Wraps negative and oversized indexes. With 3 streams, -1 becomes ((-1 % 3) + 3) % 3 = 2,
        // and 4 becomes 1.
        int candidate = (requestedIndex % channel.streams.size() + channel.streams.size()) % channel.streams.size();
        if (direction != 0) {
            boolean found = false;
            int size = channel.streams.size();
            int step = direction < 0 ? -1 : 1;
            // Visits every stream at most once, starting at candidate. For example, with candidate
            // 2, size 3 and step +1 the order is 2, 0, 1. Null or unsupported streams, and streams
            // with no http(s) URL in either field, are skipped.
            for (int offset = 0; offset < size; ++offset) {
                int next = ((candidate + offset * step) % size + size) % size;
                LiveStream stream = channel.streams.get(next);
                if (stream == null || stream.unsupported) continue;
                if (MainActivity.isHttpUrl(stream.url) || MainActivity.isHttpUrl(stream.fallbackUrl)) {
                    candidate = next;
                    found = true;
                    break;
                }
            }
            if (!found) {
                this.showToast("\u6b64\u9891\u9053\u7684\u7ebf\u8def\u90fd\u9700\u8981\u65b0\u7248\u7cfb\u7edf\uff08\u52a0\u5bc6\u6216\u7f51\u9875\u64ad\u653e\uff09\uff0c\u8bf7\u6362\u4e00\u4e2a\u9891\u9053");
                return;
            }
        }
        LiveStream stream = channel.streams.get(candidate);
        // With direction 0 no search takes place, so the requested line is checked here. When its
        // own URL is not http(s) but its fallback is, the fallback plays and fallbackActive blocks
        // any further fallback.
        boolean primary = MainActivity.isHttpUrl(stream.url);
        boolean fallback = !primary;
        if (!primary && !MainActivity.isHttpUrl(stream.fallbackUrl)) {
            this.showToast("\u6b64\u7ebf\u8def\u9700\u8981\u65b0\u7248\u7cfb\u7edf\u7f51\u9875\u64ad\u653e\u5668\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u7ebf\u8def");
            return;
        }
        this.handler.removeCallbacks(this.retryTask);
        // retryCount resets only when the channel itself changes. Switching lines on the same
        // channel keeps the retries already counted.
        boolean switchingChannel = this.currentChannel == null || !this.currentChannel.id.equals(channel.id);
        if (switchingChannel) {
            this.retryCount = 0;
        }
        this.cancelAutoplay();
        this.saveWatchProgress(false);
        this.reportPlaybackStop();
        // currentVod is cleared only after saveWatchProgress and reportPlaybackStop have read it.
        ++this.playRequestId;
        this.currentVod = null;
        this.currentChannel = channel;
        this.streamIndex = candidate;
        this.noticeController.channel(channel);
        this.fallbackActive = fallback;
        // Saves the channel id so that autoStartLive, onMenuSelected and showChannelList can
        // return to it later.
        this.settings.prefs.edit().putString("last_channel", channel.id).apply();
        String streamName = stream.name.length() > 0 ? stream.name : "\u7ebf\u8def " + (candidate + 1);
        this.showNowPlaying(channel.name + "  \u00b7  " + streamName);
        this.player.play(!primary ? stream.fallbackUrl : stream.url, !primary ? stream.fallbackHeaders : stream.headers, 0L);
        // Passing true puts this channel at the front of the EPG queue.
        this.fetchEpgIfNeeded(channel, true);
        if (this.watchTracker == null) {
            return;
        }
        // Watch tracking runs only for channels whose telemetry yields a target. For any other
        // channel the tracker is stopped.
        WatchTarget target = WatchTarget.of(channel.telemetry, channel.name, channel.group);
        if (target == null) {
            this.watchTracker.stop();
            return;
        }
        this.watchTracker.start(this.channelListener, target);
    }

    /**
     * Saves the selected position, the first visible row and that row's pixel offset from
     * whichever view shows the page, then pushes the page. renderPage restores these values when
     * popPage brings the page back. The method does nothing when no page is shown.
     */
    public final void pushCurrentPage() {
        AbsListView list;
        if (this.currentPage != null) {
            if (this.currentPage.posterMode) {
                list = this.posterGrid;
            } else {
                list = this.itemList;
            }
            // getSelectedItemPosition returns -1 (INVALID_POSITION) when nothing is selected, so
            // the value is clamped to 0.
            this.currentPage.selection = Math.max(0, list.getSelectedItemPosition());
            this.currentPage.firstVisible = list.getFirstVisiblePosition();
            this.currentPage.firstTop = list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0;
            this.backStack.add(this.currentPage);
        }
    }

    /**
     * Retries a failed live stream after 2 s, at most 3 times per channel. Each cause is governed
     * by its own preference, both off by default: timeouts by "timeout_route" and other failures
     * by "stream_recovery". Removing the callback first keeps at most one retry pending.
     */
    public final void scheduleStreamRetry(boolean fromTimeout) {
        if (!this.started || this.currentChannel == null || this.retryCount >= 3) {
            return;
        }
        String settingKey = fromTimeout ? "timeout_route" : "stream_recovery";
        if (!this.settings.prefs.getBoolean(settingKey, false)) {
            return;
        }
        ++this.retryCount;
        this.handler.removeCallbacks(this.retryTask);
        this.handler.postDelayed(this.retryTask, 2000L);
    }

    /**
     * Before the repository exists, falls back to the one-time startup load. After that, it starts
     * a single AuthTask with a new authRequestId, and the authorizing flag makes repeated calls
     * return immediately.
     */
    public final void refreshAuthorization(boolean openAutoplay) {
        if (this.repository == null) {
            this.loadStartupConfig();
            return;
        }
        if (this.authorizing) {
            return;
        }
        this.authorizing = true;
        int requestId = ++this.authRequestId;
        this.ioExecutor.execute(new AuthTask(this, requestId, openAutoplay, 0));
    }

    /**
     * Always cancels the pending auto-hide and refreshes the clock. The timer is set again only
     * while started and while a panel is showing: 10 s for the settings panel and 15 s for the
     * channel panel.
     */
    public final void scheduleInfoHide() {
        this.handler.removeCallbacks(this.infoHideTask);
        this.updateClock();
        if (!this.started || !this.isPanelVisible()) {
            return;
        }
        long delay = this.menuPanel.getVisibility() == View.VISIBLE ? 10000L : 15000L;
        this.handler.postDelayed(this.infoHideTask, delay);
    }

    /**
     * Draws currentPage. It updates the titles, the tab highlight and source bar visibility,
     * installs a new list or grid adapter, and restores the saved scroll and selection. Focus
     * moves to the content only when no player, panel, source bar or tab currently holds it.
     */
    public final void renderPage() {
        if (this.currentPage == null) {
            return;
        }
        this.titleView.setText(this.currentPage.title);
        this.subtitleView.setText(this.currentPage.subtitle);
        // If the user is in the sidebar tabs or the source bar, their focus must not be taken away
        // by a page that arrives late.
        boolean rowFocused = this.sourceBar.hasFocus();
        for (TextView button : this.tabButtons) {
            rowFocused |= button.hasFocus();
        }
        boolean liveSource = "\u76f4\u64ad".equals(this.currentSource);
        // The source bar shows only for a non-live category that has a catalog selected.
        this.sourceBar.setVisibility(!liveSource && !this.currentCatalog.isEmpty() ? View.VISIBLE : View.GONE);
        for (TextView button : this.tabButtons) {
            button.setBackgroundDrawable(Styles.tabBackground(this, this.currentSource.equals(button.getTag())));
        }
        // The placeholder row goes into the page's own rows list. It therefore stays with the
        // page, including in the back stack, and its null action makes it inert.
        if (this.currentPage.rows.isEmpty() && !this.currentPage.subtitle.equals("\u6b63\u5728\u52a0\u8f7d\u2026")) {
            this.currentPage.rows.add(new RowItem("\u6682\u65e0\u5185\u5bb9", "\u53ef\u4ee5\u8fd4\u56de\u4e0a\u7ea7\u6216\u7a0d\u540e\u5237\u65b0", "", null));
        }
        boolean posterMode = this.currentPage.posterMode;
        this.posterGrid.setVisibility(posterMode ? View.VISIBLE : View.GONE);
        this.itemList.setVisibility(posterMode ? View.GONE : View.VISIBLE);
        if (posterMode) {
            this.posterAdapter = new RowAdapter(this, this.currentPage.rows, this.posterCache, 1);
            this.posterGrid.setAdapter(this.posterAdapter);
            this.posterGrid.setSelection(this.currentPage.selection);
        } else {
            this.itemAdapter = new RowAdapter(this, this.currentPage.rows, this.posterCache, 0);
            this.itemList.setAdapter(this.itemAdapter);
            // In list mode the scroll offset is restored first and the selection after it. Poster
            // mode restores only the selection.
            this.itemList.setSelectionFromTop(this.currentPage.firstVisible, this.currentPage.firstTop);
            this.itemList.setSelection(this.currentPage.selection);
        }
        if (this.inPlayer || this.isPanelVisible() || rowFocused) {
            return;
        }
        if (posterMode) {
            this.posterGrid.requestFocus();
        } else {
            this.itemList.requestFocus();
        }
    }

    /**
     * Gets a channel's EPG from the first source that can supply it: an unexpired cache entry,
     * then the channel's embedded programs, then a queued fetch. Queued fetches start after a 120
     * ms debounce.
     */
    public final void fetchEpgIfNeeded(Channel channel, boolean priority) {
        if (channel == null || this.destroyed || !this.started || this.repository == null) {
            return;
        }
        EpgCacheEntry entry = this.epgCache.get(channel.id);
        if (entry != null && SystemClock.elapsedRealtime() < entry.expiresAt) {
            this.onEpgLoaded(channel, entry.programs, entry.failed);
            return;
        }
        long now = System.currentTimeMillis();
        // Embedded programs are used only when no cache entry exists and they contain a current or
        // next program. They are cached as a success with the 5-minute lifetime.
        if (entry == null && (VersionGate.current(channel.epg, now) != null || VersionGate.next(channel.epg, now) != null)) {
            this.cacheEpg(channel, channel.epg, false);
            this.onEpgLoaded(channel, channel.epg, false);
            return;
        }
        EpgQueue queue = this.epgQueue;
        HashSet<String> priorityIds = queue.priority;
        LinkedList<Channel> pending = queue.pending;
        // A channel that is already loading is not queued again. If it is already pending, a
        // normal request leaves it where it is, and a priority request removes it so it can be
        // re-added at the front.
        if (queue.loading.contains(channel.id)) {
            return;
        }
        Iterator<Channel> iterator = pending.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().id.equals(channel.id)) {
                continue;
            }
            if (!priority) {
                return;
            }
            iterator.remove();
            break;
        }
        if (pending.size() >= queue.capacity) {
            // Evict the oldest non-priority request, or the last one for a priority request.
            Iterator<Channel> candidates = pending.iterator();
            Channel evicted;
            // Takes the first pending channel that is not in the priority set. If every pending
            // channel has priority, a normal request is dropped, while a priority request evicts
            // the last pending entry.
            do {
                if (!candidates.hasNext()) {
                    evicted = null;
                    break;
                }
                evicted = candidates.next();
            } while (priorityIds.contains(evicted.id));
            if (evicted == null) {
                if (!priority) {
                    return;
                }
                evicted = pending.getLast();
            }
            pending.remove(evicted);
            priorityIds.remove(evicted.id);
        }
        if (priority) {
            pending.addFirst(channel);
            priorityIds.add(channel.id);
        } else {
            pending.addLast(channel);
        }
        this.channelPanel.setEpgStatus(channel.id, "\u6b63\u5728\u52a0\u8f7d\u8282\u76ee\u5355\u2026");
        // Each call restarts the 120 ms delay, so a quick series of requests (for example while
        // scrolling channels) leads to a single fetch run.
        this.handler.removeCallbacks(this.epgFetchTask);
        this.handler.postDelayed(this.epgFetchTask, 120L);
    }

    /**
     * Clears the catalog first, so that access checks fail and the source bar stays hidden until a
     * server or resource is picked. Without a repository it shows a message page whose action
     * calls this again with the same explicitEmby flag.
     */
    public final void selectEmbySource(boolean explicitEmby) {
        this.currentCatalog = "";
        if (this.repository == null) {
            this.showMessage(explicitEmby ? "EMBY" : "\u81ea\u5b9a\u4e49\u8d44\u6e90", "\u7f51\u7edc\u7ec4\u4ef6\u6b63\u5728\u521d\u59cb\u5316\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", new ToggleAction(this, explicitEmby, 3));
            return;
        }
        String pageTitle = explicitEmby ? "EMBY \u670d\u52a1\u5668" : "\u81ea\u5b9a\u4e49\u8d44\u6e90";
        this.loadPageAsync(pageTitle, false, new SourceListLoader(this, explicitEmby));
    }

    /**
     * Starts live playback on its own only while autoplay is pending, the activity is started and
     * not destroyed, and the config is authorized. If the player is already open or live is not
     * enabled, autoplay is cancelled instead, and the splash is hidden when no player is showing.
     */
    public final void autoStartLive() {
        if (!this.autoplayPending || !this.started || this.destroyed || this.config == null || !this.config.authorized) {
            return;
        }
        if (this.inPlayer || !this.config.liveEnabled) {
            this.cancelAutoplay();
            if (!this.inPlayer) {
                this.hideSplash();
            }
            return;
        }
        // Prefers the saved last channel if it has streams, and otherwise the first channel in
        // list order that has any. With no such channel, the check runs again in 10 s until the
        // deadline.
        Channel target = this.findChannel(this.settings.prefs.getString("last_channel", ""));
        if (target == null || target.streams.isEmpty()) {
            target = null;
            for (Channel channel : this.channels) {
                if (channel.streams.isEmpty()) continue;
                target = channel;
                break;
            }
        }
        if (target == null) {
            this.scheduleLiveCheck();
            return;
        }
        this.cancelAutoplay();
        this.tuneChannel(target, 0, 1);
    }

    /**
     * Saves the VOD position to local history and reports it to the server on ioExecutor. It skips
     * when there is no VOD, no player or no repository, when the playback is already marked
     * stopped, or when the position is 0 and playback has not finished.
     */
    public final void saveWatchProgress(boolean finished) {
        PlaybackInfo playback = this.currentVod;
        if (playback == null || this.player == null || this.repository == null || playback.stopped) {
            return;
        }
        long position = this.player.position();
        long duration = this.player.duration();
        if (position <= 0L && !finished) {
            return;
        }
        FavoritesStore store = this.settings;
        Models.Item item = playback.item;
        // The current item goes first; the rest of the history follows, capped at 100 entries.
        synchronized (store) {
            // Items without an id are left out of local history, but the server report at the end
            // of the method is still sent for them.
            if (item != null && item.id.length() != 0 && position >= 0L) {
                JSONArray array = new JSONArray();
                try {
                    JSONObject object = FavoritesStore.toJson(item);
                    // A finished item is stored at position 0 so it starts from the beginning next
                    // time. Otherwise VersionGate adjusts the raw position against the duration.
                    object.put("position", !finished ? VersionGate.resumePosition(position, duration) : 0L);
                    object.put("duration", Math.max(item.durationMs, duration));
                    array.put(object);
                    ArrayList history = store.history();
                    for (int i = 0; i < history.size(); i++) {
                        Models.Item entry = (Models.Item) history.get(i);
                        if (!FavoritesStore.sameItem(entry, item) && array.length() < 100) {
                            array.put(FavoritesStore.toJson(entry));
                        }
                    }
                    // Any JSON error is swallowed, and the stored history is then left unchanged.
                    store.prefs.edit().putString("history", array.toString()).apply();
                } catch (Exception ignored) {
                }
            }
        }
        this.lastProgressSave = System.currentTimeMillis();
        if (finished) {
            // Marking the playback stopped makes every later save for it return early. For
            // example, the save inside stopPlayback after ended() does nothing.
            playback.stopped = true;
        }
        this.ioExecutor.execute(new ProgressReportTask(this, playback, position, finished));
    }

    /**
     * Sets the next autoplay attempt 10 s ahead, but only while autoplay is pending, the activity
     * is started and not destroyed, and the deadline has not passed. The deadline is 300000 ms (5
     * minutes) after launch or a boot intent.
     */
    public final void scheduleLiveCheck() {
        this.handler.removeCallbacks(this.liveCheckTask);
        if (this.autoplayPending && this.started && !this.destroyed && SystemClock.elapsedRealtime() < this.autoplayDeadline) {
            this.handler.postDelayed(this.liveCheckTask, 10000L);
        }
    }

    /**
     * Sets the next heartbeat 60 s ahead while the activity is started and not destroyed. Any
     * pending heartbeat is removed first, so only one is ever scheduled.
     */
    public final void scheduleHeartbeat() {
        this.handler.removeCallbacks(this.heartbeatTask);
        if (this.started && !this.destroyed) {
            this.handler.postDelayed(this.heartbeatTask, 60000L);
        }
    }

    /**
     * Opens a one-line text input dialog. The catalog is captured when the dialog opens, so the
     * search runs against that catalog even if the selection changes while the dialog is up. A
     * history button is added only when saved searches exist.
     */
    public final void showSearchDialog() {
        if (!this.canAccessCatalog(this.currentCatalog)) {
            this.showMessage("\u641c\u7d22", "\u8bf7\u5148\u9009\u62e9\u8d44\u6e90\u5e93", null);
            return;
        }
        String originalCatalog = this.currentCatalog;
        EditText input = new EditText(this);
        input.setSingleLine(true);
        Styles.setTextSize(input, 22.0f);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("\u8f93\u5165\u5f71\u7247\u6216\u5267\u96c6\u540d\u79f0");
        input.setPadding(Styles.dp(this, 20.0f), Styles.dp(this, 12.0f), Styles.dp(this, 20.0f), Styles.dp(this, 12.0f));
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(input);
        ArrayList history = JsonHelper.parseStrings(this.settings.prefs.getString("search_history", "[]"));
        if (!history.isEmpty()) {
            container.addView(Styles.button(this, "\u641c\u7d22\u8bb0\u5f55 \u25bc", new DialogClickAction(this, history, input, 2)));
        }
        new AlertDialog.Builder(this).setTitle("\u641c\u7d22\u5f71\u7247").setView(container).setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u641c\u7d22", new SearchAction(this, input, originalCatalog)).show();
    }

    /**
     * Replaces the page directly, with no back-stack push. It still increments pageRequestId, the
     * same counter that loadPageAsync passes to its loader tasks.
     */
    public final void showPage(String title, String subtitle, ArrayList<RowItem> rows) {
        ++this.pageRequestId;
        this.currentPage = new PageState(title, subtitle, rows);
        this.renderPage();
    }

    /**
     * Never shows controls over an open panel. Live playback gets the program overlay, with focus
     * on the root so keys reach onKeyDown. VOD gets the control bar, with focus on play/pause.
     * Both hide again after 7 s.
     */
    public final void showControls() {
        if (this.isPanelVisible()) {
            return;
        }
        this.hideControls();
        if (this.currentChannel != null) {
            this.updateOverlay();
            this.programOverlay.setVisibility(View.VISIBLE);
            this.rootLayout.requestFocus();
        } else {
            this.controlBar.setVisibility(View.VISIBLE);
            this.playPauseButton.requestFocus();
        }
        this.handler.removeCallbacks(this.hideOverlayTask);
        this.handler.postDelayed(this.hideOverlayTask, 7000L);
    }

    /**
     * Highlights the current channel, or the saved last channel when nothing is playing. The
     * overlay hide timer is cancelled because the panel now runs its own 15 s timer.
     */
    public final void showChannelList() {
        this.menuPanel.setVisibility(View.GONE);
        this.hideControls();
        this.handler.removeCallbacks(this.hideOverlayTask);
        this.channelPanel.setChannels(this.channels, this.currentChannel == null ? this.settings.prefs.getString("last_channel", "") : this.currentChannel.id);
        this.channelPanel.showAndFocus();
        this.scheduleInfoHide();
    }

    /**
     * Builds the right-hand entries for one settings section, each row marked with whether it is
     * the current choice. Sections 0 to 8 are handled, and any other number gives an empty list.
     */
    public final void showMenuSection(boolean keepFocus, int section) {
        ArrayList<MenuEntry> rows = new ArrayList<>();
        String off = "\u5173";
        switch (section) {
            case 0: {
                if (this.currentChannel != null) {
                    // Lists every line of the current channel and checks the one at streamIndex.
                    // Without a channel, a single prompt row is shown instead.
                    for (int index = 0; index < this.currentChannel.streams.size(); ++index) {
                        LiveStream stream = this.currentChannel.streams.get(index);
                        String label = stream.name.length() > 0 ? stream.name : "\u7ebf\u8def " + (index + 1);
                        rows.add(new MenuEntry(label, index == this.streamIndex, new IndexedAction(this, index, 1)));
                    }
                }
                if (rows.isEmpty()) {
                    rows.add(new MenuEntry("\u8bf7\u5148\u9009\u62e9\u9891\u9053", false, new ActivityTask(this, 28)));
                }
                break;
            }
            case 1: {
                String[] modes = {"\u539f\u59cb\u6bd4\u4f8b", "\u5168\u5c4f\u94fa\u6ee1", "16:9", "4:3"};
                for (String mode : modes) {
                    // The stored "aspect" value defaults to the first mode, so exactly one of the
                    // four rows is checked unless an unknown value is stored.
                    boolean current = mode.equals(this.settings.prefs.getString("aspect", "\u539f\u59cb\u6bd4\u4f8b"));
                    rows.add(new MenuEntry(mode, current, new TextAction(this, mode, 1)));
                }
                break;
            }
            case 2: {
                rows.add(new MenuEntry("\u7cfb\u7edf\u786c\u4ef6\u89e3\u7801", true, new ActivityTask(this, 29)));
                break;
            }
            case 3: {
                this.addOnOffItems(rows, "timeout_route", section);
                break;
            }
            case 4: {
                rows.add(new MenuEntry("\u9891\u9053\u5206\u7c7b", false, new ActivityTask(this, 28)));
                if (this.currentChannel != null) {
                    JSONObject favorites;
                    try {
                        // Malformed "live_favorites" JSON is treated as an empty object, so the
                        // toggle offers to add the channel.
                        favorites = new JSONObject(this.settings.prefs.getString("live_favorites", "{}"));
                    } catch (Exception e) {
                        favorites = new JSONObject();
                    }
                    boolean liked = favorites.optBoolean(this.currentChannel.id, false);
                    rows.add(new MenuEntry(liked ? "\u53d6\u6d88\u9891\u9053\u6536\u85cf" : "\u6536\u85cf\u5f53\u524d\u9891\u9053", false, new MenuAction(this, 0)));
                }
                rows.add(new MenuEntry("\u8282\u76ee\u5355\uff08EPG\uff09", false, new ActivityTask(this, 20)));
                rows.add(new MenuEntry("\u7acb\u5373\u540c\u6b65", false, new MenuAction(this, 1)));
                break;
            }
            case 5: {
                rows.add(new MenuEntry("\u76ae\u80a4\u4e0e\u6587\u5b57\u5927\u5c0f", false, new MenuAction(this, 2)));
                String clockLabel = "\u65f6\u95f4\u663e\u793a\uff1a".concat(this.settings.prefs.getBoolean("show_clock", true) ? "\u5f00" : off);
                boolean showClock = this.settings.prefs.getBoolean("show_clock", true);
                rows.add(new MenuEntry(clockLabel, showClock, new MenuAction(this, 3)));
                rows.add(new MenuEntry("\u8282\u76ee\u5355\uff08EPG\uff09", false, new ActivityTask(this, 20)));
                break;
            }
            case 6: {
                rows.add(new MenuEntry("\u5f00\u673a\u81ea\u542f\uff1a".concat(this.settings.autoStart() ? "\u5f00" : "\u5173"), this.settings.autoStart(), new ActivityTask(this, 21)));
                rows.add(new MenuEntry("\u6062\u590d\u4e0a\u6b21\u9891\u9053", true, new ActivityTask(this, 22)));
                // "reverse_updown" defaults to true. The same default is used by onKeyDown when it
                // maps the up and down keys.
                boolean reverseUpDown = this.settings.prefs.getBoolean("reverse_updown", true);
                String nextLabel = "\u9065\u63a7\u5668\u4e0a\u4e0b\u952e\u53cd\u8f6c\uff1a".concat(reverseUpDown ? "\u5f00" : off);
                rows.add(new MenuEntry(nextLabel, reverseUpDown, new ToggleAction(this, reverseUpDown, 2)));
                break;
            }
            case 7: {
                this.addOnOffItems(rows, "stream_recovery", section);
                if (this.currentChannel != null) {
                    rows.add(new MenuEntry("\u7acb\u5373\u91cd\u8fde", false, new ActivityTask(this, 23)));
                }
                break;
            }
            case 8: {
                rows.add(new MenuEntry("\u6653\u4e86\u597d\u770b TV3.0", false, new ActivityTask(this, 24)));
                rows.add(new MenuEntry("\u5237\u65b0\u6388\u6743", false, new ActivityTask(this, 25)));
                rows.add(new MenuEntry("\u68c0\u67e5\u66f4\u65b0", false, new ActivityTask(this, 5)));
                rows.add(new MenuEntry("\u9000\u51fa\u5e94\u7528", false, new ActivityTask(this, 26)));
                break;
            }
            default:
                break;
        }
        this.menuPanel.setEntries(rows, keepFocus);
    }

    /**
     * Shows a one-row page holding the message. When retry is null the row has no subtitle and no
     * action.
     */
    public final void showMessage(String title, String message, Runnable retry) {
        ArrayList<RowItem> rows = new ArrayList<>();
        rows.add(new RowItem(message, retry == null ? "" : "\u786e\u8ba4\u91cd\u8bd5", "", retry));
        this.showPage(title, "", rows);
    }

    /**
     * Has two modes. With no VOD playing, it opens the sectioned settings menu at the last chosen
     * section. During VOD it shows a flat action list (play/pause, seek, restart, favorite, back)
     * followed by general actions.
     */
    public final void showSettingsMenu() {
        this.channelPanel.setVisibility(View.GONE);
        this.hideControls();
        this.handler.removeCallbacks(this.hideOverlayTask);
        if (this.currentVod == null) {
            SettingsPanel panel = this.menuPanel;
            // restoring stays true only while the section list's selection and focus are set from
            // code, and is cleared before the entries are built.
            panel.restoring = true;
            panel.actionsOnly = false;
            ListView sections = panel.sectionList;
            sections.setVisibility(View.VISIBLE);
            panel.setVisibility(View.VISIBLE);
            panel.bringToFront();
            sections.setSelection(panel.selectedSection);
            sections.requestFocus();
            panel.restoring = false;
            panel.callbacks.activity.showMenuSection(false, panel.selectedSection);
            this.scheduleInfoHide();
            return;
        }
        ArrayList<RowItem> entries = new ArrayList<>();
        if (this.currentVod != null) {
            String playTitle = this.player.playing() ? "\u6682\u505c\u64ad\u653e" : "\u7ee7\u7eed\u64ad\u653e";
            entries.add(new RowItem(playTitle, this.currentVod.title, "", new ActivityTask(this, 0)));
            entries.add(new RowItem("\u540e\u9000 30 \u79d2", "", "", new ActivityTask(this, 16)));
            entries.add(new RowItem("\u524d\u8fdb 30 \u79d2", "", "", new ActivityTask(this, 19)));
            entries.add(new RowItem("\u4ece\u5934\u64ad\u653e", "", "", new ActivityTask(this, 27)));
            entries.add(new RowItem("\u6536\u85cf / \u53d6\u6d88\u6536\u85cf", "\u540c\u6b65\u5230\u70b9\u64ad\u7247\u5e93", "", new MenuAction(this, 4)));
            entries.add(new RowItem("\u8fd4\u56de\u7247\u5e93", "\u4fdd\u5b58\u5f53\u524d\u89c2\u770b\u8fdb\u5ea6", "", new MenuAction(this, 5)));
        }
        String autoStart = "\u5f00\u673a\u81ea\u542f\uff1a".concat(this.settings.autoStart() ? "\u5df2\u5f00\u542f" : "\u5df2\u5173\u95ed");
        entries.add(new RowItem(autoStart, "\u5f00\u673a\u540e\u6062\u590d\u4e0a\u6b21\u76f4\u64ad\u9891\u9053", "", new MenuAction(this, 8)));
        entries.add(new RowItem("\u5237\u65b0\u6388\u6743\u4e0e\u8282\u76ee\u76ee\u5f55", "\u91cd\u65b0\u8fde\u63a5 V5 \u670d\u52a1", "", new MenuAction(this, 15)));
        entries.add(new RowItem("\u6e05\u7406\u6d77\u62a5\u7f13\u5b58", "\u91ca\u653e\u5185\u5b58\uff0c\u4e0d\u5f71\u54cd\u6536\u85cf\u548c\u89c2\u770b\u8fdb\u5ea6", "", new ActivityTask(this, 2)));
        entries.add(new RowItem("\u68c0\u67e5\u66f4\u65b0", "TV3.0 \u00b7 Android 4.0\uff5e5.1", "", new ActivityTask(this, 5)));
        entries.add(new RowItem("\u8bbe\u5907\u4e0e\u7248\u672c", "TV3.0 \u00b7 Android " + Build.VERSION.RELEASE, "", new ActivityTask(this, 11)));
        entries.add(new RowItem("\u9000\u51fa\u5e94\u7528", "\u4fdd\u5b58\u5f53\u524d\u89c2\u770b\u8fdb\u5ea6", "", new ActivityTask(this, 15)));
        this.channelPanel.setVisibility(View.GONE);
        this.hideControls();
        this.handler.removeCallbacks(this.hideOverlayTask);
        ArrayList<MenuEntry> rows = new ArrayList<>();
        // The RowItems are converted to menu entries, and the first entry is marked checked.
        for (int index = 0; index < entries.size(); ++index) {
            RowItem item = entries.get(index);
            rows.add(new MenuEntry(item.title, index == 0, item.action));
        }
        SettingsPanel panel = this.menuPanel;
        panel.actionsOnly = true;
        panel.sectionList.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        panel.bringToFront();
        panel.setEntries(rows, true);
        this.scheduleInfoHide();
    }

    /**
     * While the splash is visible, every key event is consumed, and the first non-repeated
     * key-down hides the splash. In live playback, OK/Enter (DPAD_CENTER, ENTER, NUMPAD_ENTER) is
     * handled here: a short press opens the channel list when the key is released, and holding it
     * for 500 ms or more opens the settings menu.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (this.unsupportedOs) {
            return super.dispatchKeyEvent(event);
        }
        SplashView splash = this.splashView;
        if (splash != null && !splash.hiding && splash.getVisibility() == View.VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                this.hideSplash();
                return true;
            }
        } else {
            if (event.getAction() == KeyEvent.ACTION_DOWN && this.isPanelVisible()) {
                this.scheduleInfoHide();
            }
            int code = event.getKeyCode();
            // OK keys pass through to normal dispatch outside live playback, and also when a panel
            // is open and this press did not start in the player. Once okKeyDown is set, the
            // release is still captured after the long press has opened the menu.
            if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_NUMPAD_ENTER || !this.inPlayer || this.currentChannel == null || !this.okKeyDown && this.isPanelVisible()) {
                return super.dispatchKeyEvent(event);
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    this.okKeyDown = true;
                    this.longPressHandled = false;
                    return true;
                }
                // Repeats shorter than 500 ms are consumed without effect. For example, in a 600 ms
                // hold the first repeat at or after 500 ms opens the menu once.
                if (!this.longPressHandled && event.getEventTime() - event.getDownTime() >= 500L) {
                    this.longPressHandled = true;
                    this.showSettingsMenu();
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && this.okKeyDown) {
                // The press counts as short only if no long press fired and the system did not
                // cancel the key.
                boolean shortPress = !this.longPressHandled && !event.isCanceled();
                this.okKeyDown = false;
                this.longPressHandled = false;
                if (shortPress) {
                    this.showChannelList();
                }
            }
        }
        return true;
    }

    /**
     * A touch down while a panel is open restarts the panel's auto-hide timer. The event is then
     * dispatched as usual.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if (this.unsupportedOs) {
            return super.dispatchTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && this.isPanelVisible()) {
            this.scheduleInfoHide();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Leaves the player and returns to browsing. It does nothing unless the player is showing.
     * Progress is saved and the stop reported before currentVod is cleared, and playRequestId is
     * incremented.
     */
    public final void stopPlayback() {
        if (!this.inPlayer) {
            return;
        }
        this.saveWatchProgress(false);
        this.reportPlaybackStop();
        if (this.watchTracker != null) {
            this.watchTracker.stop();
        }
        ++this.playRequestId;
        this.handler.removeCallbacks(this.hideOverlayTask);
        this.handler.removeCallbacks(this.channelNumberTask);
        this.channelInput = "";
        this.handler.removeCallbacks(this.retryTask);
        // hidePanels runs while inPlayer is still true, so it focuses the root layout. Focus moves
        // to the item list at the end.
        this.hidePanels();
        this.okKeyDown = false;
        this.longPressHandled = false;
        if (this.player != null) {
            this.player.stop();
        }
        this.inPlayer = false;
        this.currentChannel = null;
        this.currentVod = null;
        if (this.noticeController != null) {
            this.noticeController.channel(null);
        }
        this.playerLayer.setVisibility(View.GONE);
        this.mainRow.setVisibility(View.VISIBLE);
        this.itemList.requestFocus();
    }

    /**
     * For live TV the method tries the fallback URL first. Failing that, it shows the interruption
     * status and may schedule a non-timeout retry. For VOD it saves the position as finished and
     * plays the next item in vodItems when there is one and the activity is started.
     */
    @Override
    public final void ended() {
        if (this.currentChannel != null) {
            if (this.tryFallbackUrl()) {
                return;
            }
            this.state("\u76f4\u64ad\u4fe1\u53f7\u6682\u65f6\u4e2d\u65ad");
            this.showControls();
            this.scheduleStreamRetry(false);
            return;
        }
        // The next item is looked up before the save, while currentVod still names the item that
        // just ended.
        Models.Item next = this.currentVod == null ? null : JsonHelper.adjacent(this.vodItems, this.currentVod.item, 1);
        this.saveWatchProgress(true);
        this.reportPlaybackStop();
        if (next != null && this.started) {
            this.playVod(next, 0L);
            return;
        }
        this.state("\u64ad\u653e\u5b8c\u6bd5");
        this.showControls();
    }

    /**
     * Ignored after destroy, outside the player, or when a fallback URL has just been started.
     * Otherwise it reports the stop, shows the error and keeps the controls up by cancelling their
     * auto-hide.
     */
    @Override
    public final void error(String message) {
        if (this.destroyed || !this.inPlayer || this.tryFallbackUrl()) {
            return;
        }
        this.reportPlaybackStop();
        this.state(message);
        this.showControls();
        this.handler.removeCallbacks(this.hideOverlayTask);
        // A message containing the marker string tested here uses the "timeout_route" retry
        // preference. Any other message uses "stream_recovery".
        this.scheduleStreamRetry(message.contains("\u8d85\u65f6"));
    }

    /**
     * Reports each PlaybackInfo at most once. lastSavedVod holds the last one reported and is
     * compared by identity.
     */
    public final void reportPlaybackStop() {
        if (this.currentVod == null || this.repository == null || this.currentVod == this.lastSavedVod) {
            return;
        }
        this.lastSavedVod = this.currentVod;
        this.ioExecutor.execute(new StopReportTask(this.repository, this.currentVod, 1));
    }

    /**
     * In live TV, moves delta places through the channel list, wrapping at both ends. With 10
     * channels, index 0 and delta -1 give (10 + 0 - 1) % 10 = 9. In VOD, plays the neighbouring
     * item in vodItems, or shows a toast at either end.
     */
    public final void switchRelative(int delta) {
        if (this.currentChannel != null) {
            for (int index = 0; index < this.channels.size(); ++index) {
                if (!this.channels.get(index).id.equals(this.currentChannel.id)) continue;
                // The wrap works for delta down to -size. The key handlers only pass +1 or -1.
                Channel target = this.channels.get((this.channels.size() + (index + delta)) % this.channels.size());
                this.tuneChannel(target, 0, 1);
                return;
            }
            return;
        }
        if (this.currentVod == null || this.currentVod.item == null) {
            return;
        }
        Models.Item item = JsonHelper.adjacent(this.vodItems, this.currentVod.item, delta);
        if (item != null) {
            this.playVod(item, 0L);
            return;
        }
        this.showToast(delta > 0 ? "\u5df2\u662f\u6700\u540e\u4e00\u96c6" : "\u5df2\u662f\u7b2c\u4e00\u96c6");
    }

    /**
     * Routes a sidebar or menu title to its page. The settings and skin titles open their dialogs.
     * Every other title becomes currentSource and clears the back stack. Titles not matched
     * earlier fall through to the watch-history page.
     */
    public final void openCategory(String title) {
        if (this.destroyed) {
            return;
        }
        if ("\u8bbe\u7f6e".equals(title)) {
            this.showSettingsMenu();
            return;
        }
        if ("\u76ae\u80a4".equals(title)) {
            this.showSkinDialog();
            return;
        }
        this.currentSource = title;
        this.backStack.clear();
        // EMBY and custom resources are checked before the authorization gate, so they can be
        // opened without an authorized config.
        if ("EMBY".equals(title) || "\u81ea\u5b9a\u4e49".equals(title)) {
            this.selectEmbySource("EMBY".equals(title));
            return;
        }
        if (this.config == null || !this.config.authorized) {
            this.showMessage("\u8bbe\u5907\u6388\u6743", "\u8bf7\u5148\u5b8c\u6210\u8054\u7f51\u548c\u8bbe\u5907\u6388\u6743", new ActivityTask(this, 18));
            return;
        }
        if ("\u76f4\u64ad".equals(title)) {
            if (!this.config.liveEnabled) {
                this.showMessage("\u76f4\u64ad", "\u5f53\u524d\u6388\u6743\u672a\u5f00\u901a\u76f4\u64ad", new MenuAction(this, 12));
                return;
            }
            this.loadPageAsync("\u76f4\u64ad\u9891\u9053", false, new LiveCallbacks(this));
            return;
        }
        if ("\u70b9\u64ad".equals(title)) {
            this.currentCatalog = this.config.vodCatalogUrl;
            this.loadVodLibrary();
            return;
        }
        if ("\u641c\u7d22".equals(title)) {
            this.showSearchDialog();
            return;
        }
        // The favorites page offers the live list only when live is enabled and the VOD list only
        // when VOD is enabled.
        if ("\u6536\u85cf".equals(title)) {
            ArrayList<RowItem> rows = new ArrayList<>();
            if (this.config.liveEnabled) {
                rows.add(new RowItem("\u76f4\u64ad\u6536\u85cf", "\u5e38\u770b\u9891\u9053", "", new MenuAction(this, 13)));
            }
            if (this.config.vodEnabled) {
                rows.add(new RowItem("\u70b9\u64ad\u6536\u85cf", "\u5df2\u6536\u85cf\u7684\u5f71\u7247\u548c\u5267\u96c6", "", new MenuAction(this, 14)));
            }
            this.showPage("\u6211\u7684\u6536\u85cf", "\u6536\u85cf\u968f\u65f6\u53ef\u5728\u64ad\u653e\u83dc\u5355\u4e2d\u8c03\u6574", rows);
            return;
        }
        if (!this.canAccessCatalog(this.currentCatalog)) {
            this.showMessage("\u89c2\u770b\u5386\u53f2", "\u8bf7\u5148\u9009\u62e9\u8d44\u6e90\u5e93", null);
            return;
        }
        this.loadPageAsync("\u89c2\u770b\u5386\u53f2", false, new HistoryLoader(this, this.currentCatalog));
    }

    /**
     * Builds a dialog with one button per skin from SkinCatalog's first five entries and a row of
     * three text-size buttons. The current skin (default "classic") and the current text size are
     * each marked with a check.
     */
    public final void showSkinDialog() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Styles.dp(this, 16.0f), Styles.dp(this, 8.0f), Styles.dp(this, 16.0f), Styles.dp(this, 8.0f));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("\u76ae\u80a4\u4e0e\u6587\u5b57\u5927\u5c0f").setView(content).setNegativeButton("\u8fd4\u56de", null).create();
        for (int index = 0; index < 5; ++index) {
            String skin = SkinCatalog.ids[index];
            content.addView(Styles.button(this, SkinCatalog.names[index] + (skin.equals(this.settings.prefs.getString("skin", "classic")) ? "  \u2713" : ""), new DialogClickAction(this, skin, dialog, 1)), new LinearLayout.LayoutParams(-1, Styles.dp(this, 44.0f)));
        }
        ViewGroup scale = new LinearLayout(this);
        content.addView(scale);
        String[] names = new String[]{"\u6807\u51c6", "\u5927\u5b57", "\u7279\u5927"};
        for (int mode = 0; mode < 3; ++mode) {
            scale.addView(Styles.button(this, names[mode] + (mode == this.settings.textSize() ? " \u2713" : ""), new TextScaleAction(this, mode, dialog)), new LinearLayout.LayoutParams(0, Styles.dp(this, 48.0f), 1.0f));
        }
        dialog.show();
        // The width is the smaller of 430 dp and half the screen width. The height wraps its
        // content (-2).
        dialog.getWindow().setLayout(Math.min(Styles.dp(this, 430.0f), this.getResources().getDisplayMetrics().widthPixels / 2), -2);
    }

    /**
     * No toast is shown after the activity is destroyed.
     */
    public final void showToast(String text) {
        if (!this.destroyed) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the skin and text-size settings again. It reloads styles, restyles each view tree,
     * rebuilds the settings section adapter and entries with their focus kept, resizes the channel
     * panel and refreshes the page adapters.
     */
    public final void applyDisplaySettings() {
        Styles.load(this);
        Styles.restyle(this.rootLayout);
        this.channelPanel.refreshStyle();
        SettingsPanel panel = this.menuPanel;
        Styles.restyle(panel);
        ListView sections = panel.sectionList;
        sections.setAdapter(new MenuListAdapter(panel, 1));
        sections.getLayoutParams().width = panel.panelWidth();
        panel.setEntries(new ArrayList<>(panel.entries), panel.entryList.hasFocus());
        panel.requestLayout();
        SourceBar bar = this.sourceBar;
        Styles.restyle(bar);
        bar.refresh();
        FrameLayout.LayoutParams panelParams = (FrameLayout.LayoutParams) this.channelPanel.getLayoutParams();
        // The panel width is 49% of the screen for text size 0, 60% for size 2 and 54% otherwise.
        // For example, a 1920 px screen at size 2 gives 1152 px.
        panelParams.width = (int) (this.getResources().getDisplayMetrics().widthPixels * (this.settings.textSize() == 0 ? 0.49f : (this.settings.textSize() == 2 ? 0.6f : 0.54f)));
        this.channelPanel.setLayoutParams(panelParams);
        BaseAdapter listAdapter = this.itemAdapter;
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        BaseAdapter gridAdapter = this.posterAdapter;
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        Analytics.log(this, "display_setting_change");
    }

    /**
     * Adds an on row and an off row for a boolean preference that defaults to false. Exactly one
     * of the two is checked, and each row's action carries the key and the section number.
     */
    public final void addOnOffItems(ArrayList<MenuEntry> rows, String key, int section) {
        boolean enabled = this.settings.prefs.getBoolean(key, false);
        rows.add(new MenuEntry("\u5f00\u542f", enabled, new KeyedAction(this, key, section, 0)));
        rows.add(new MenuEntry("\u5173\u95ed", !enabled, new KeyedAction(this, key, section, 1)));
    }

    /**
     * Applies a newly loaded config. It updates the splash welcome text, the notice and push
     * clients and the watch tracker anchor, then shows or hides the auth code. Unauthorized
     * configs tear the session down, and authorized ones may open the current category and hide
     * the splash.
     */
    public final void onConfigLoaded(Models.Config config, boolean startupComplete) {
        this.config = config;
        SplashView splash = this.splashView;
        if (splash != null) {
            String welcomeText = config.welcomeText;
            String first = "";
            // Carriage returns become newlines. The text is split once on the first run of
            // newlines, or on an ASCII or full-width bar if there is no newline. For example,
            // "Hello|World" gives the title Hello and the subtitle World, and an empty part falls
            // back to its default.
            String text = welcomeText == null ? "" : welcomeText.replace('\r', '\n').trim();
            WelcomeText welcome;
            if (text.length() == 0) {
                welcome = new WelcomeText("\u6653\u4e86\u597d\u770b", "\u5c0f\u65f6\u5019\u7b49\u7535\u89c6  \u00b7  \u957f\u5927\u540e\u7b49\u65f6\u95f4");
            } else {
                String[] parts = text.split("\n+", 2);
                if (parts.length < 2) {
                    parts = text.split("[|\uff5c]", 2);
                }
                if (parts.length != 0) {
                    first = parts[0].trim();
                }
                String title = first.length() == 0 ? "\u6653\u4e86\u597d\u770b" : first;
                String subtitle = parts.length >= 2 && parts[1].trim().length() != 0 ? parts[1].trim() : "\u5c0f\u65f6\u5019\u7b49\u7535\u89c6  \u00b7  \u957f\u5927\u540e\u7b49\u65f6\u95f4";
                welcome = new WelcomeText(title, subtitle);
            }
            splash.setWelcome(welcome);
        }
        this.noticeController.config(config);
        PushClient push = this.pushClient;
        if (push != null) {
            push.config = config;
            // The push URL is used only for an authorized config. When the URL changes, the
            // generation is incremented, the old socket closed, reconnects cancelled and attempts
            // reset before connect runs.
            String pushUrl = config != null && config.authorized ? config.pushUrl : "";
            if (!push.url.equals(pushUrl)) {
                push.generation++;
                PushSocket socket = push.socket;
                if (socket != null) {
                    socket.connection.close();
                    push.socket = null;
                }
                push.handler.removeCallbacks(push.reconnectTask);
                push.url = pushUrl;
                push.attempts = 0;
            }
            push.connect();
        }
        WatchTracker tracker = this.watchTracker;
        if (tracker != null) {
            ServerSession session = this.session;
            if (session != null) {
                WatchReporting reporting = config.watchReporting;
                WatchAnchor anchor = config.watchAnchor;
                DeviceInfo device = session.deviceInfo;
                if (tracker.reporter != null && reporting != null) {
                    if (anchor != null) {
                        long now = SystemClock.elapsedRealtime();
                        WatchAnchor current = tracker.anchor;
                        // Keep a still-valid anchor that has more than 10 minutes left and was synced within 30 minutes.
                        boolean keepCurrent;
                        if (current != null && current.isValid(now, ((AnchoredClock) tracker.clock).sourceId)) {
                            // The expression estimates the current server time as serverTime plus
                            // the elapsed time since syncedAt. For example, with a sync 300000 ms
                            // ago and endTime at serverTime + 1000000, 700000 ms remain, which is
                            // over 600000, and 300000 is under 1800000, so the anchor is kept.
                            keepCurrent = current.endTime - (now - current.syncedAt + current.serverTime) > 600000L && now - current.syncedAt < 1800000L;
                        } else {
                            keepCurrent = false;
                        }
                        Clock clock = tracker.clock;
                        if (clock instanceof AnchoredClock) {
                            AnchoredClock anchored = (AnchoredClock) clock;
                            // The clock takes the new anchor only when it is trusted and from the
                            // same source. This check is separate from whether the tracker keeps
                            // its current anchor.
                            if (anchor.trusted && anchor.sourceId.equals(anchored.sourceId)) {
                                anchored.anchor = anchor;
                            }
                        }
                        if (!keepCurrent) {
                            tracker.anchor = anchor;
                            WatchState state = tracker.state;
                            synchronized (state) {
                                state.clear();
                                state.anchor = anchor;
                            }
                        }
                    }
                    // The report task is submitted whenever a reporter and reporting settings
                    // exist, even when the config has no anchor.
                    WatchReporter reporter = tracker.reporter;
                    reporter.executor.execute(new ReportTask(reporter, reporting, device));
                }
            }
        }
        // Shows the config's device code, or the session identity code when that is empty. The
        // label is hidden once the device is authorized.
        this.authCodeView.setText("\u6388\u6743\u7801\n" + (config.deviceCode.length() == 0 ? this.session.deviceInfo.code : config.deviceCode) + "\n\nTV3.0");
        this.authCodeView.setVisibility(config.authorized ? View.GONE : View.VISIBLE);
        if (!config.authorized) {
            this.hideSplash();
            this.stopPlayback();
            this.channels.clear();
            this.backStack.clear();
            this.showMessage("\u8bbe\u5907\u6388\u6743", config.message.length() == 0 ? "\u8bbe\u5907\u5c1a\u672a\u6388\u6743\uff0c\u8bf7\u4f7f\u7528\u53f3\u4fa7\u6388\u6743\u7801\u8054\u7cfb\u7ba1\u7406\u5458" : config.message, new MenuAction(this, 6));
            this.scheduleLiveCheck();
        } else {
            // An authorized config can still remove access. Playback stops if live was turned off
            // while a channel plays, or if the playing VOD's catalog is no longer allowed.
            if (this.currentChannel != null && !config.liveEnabled || this.currentVod != null && !this.canAccessCatalog(this.currentVod.sourceId)) {
                this.stopPlayback();
                this.showToast("\u5f53\u524d\u5185\u5bb9\u7684\u6388\u6743\u5df2\u53d8\u66f4");
            }
            if (startupComplete) {
                this.openCategory(this.currentSource);
            }
            // When autoplay is pending and live is enabled, the splash stays up. ready() hides it
            // once the stream starts.
            if (startupComplete && (!this.autoplayPending || !config.liveEnabled)) {
                this.hideSplash();
            }
        }
        this.scheduleHeartbeat();
    }

    /**
     * The clock shows only while the activity is started, a panel is open and "show_clock"
     * (default true) is set. While the menu panel is open, the clock moves left by the panel width
     * plus 12 dp so the panel does not cover it.
     */
    public final void updateClock() {
        boolean show;
        if (this.started && this.isPanelVisible()) {
            show = this.settings.prefs.getBoolean("show_clock", true);
        } else {
            show = false;
        }
        this.clockView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            return;
        }
        this.clockView.setText(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()));
        FrameLayout.LayoutParams rightParams = (FrameLayout.LayoutParams) this.clockView.getLayoutParams();
        int rightMargin = this.menuPanel.getVisibility() != View.VISIBLE ? 0 : this.menuPanel.getWidth() + Styles.dp(this, 12.0f);
        // Layout params are set again only when the margin actually changes, which avoids extra
        // layout passes.
        if (rightParams.rightMargin != rightMargin) {
            rightParams.rightMargin = rightMargin;
            this.clockView.setLayoutParams(rightParams);
        }
    }

    /**
     * Passes the programs and a status line to the channel panel: a failure text, an
     * empty-schedule text, or an empty string when programs exist. It then stores the list on the
     * channel and on the playing channel with the same id, which can be a different object.
     */
    public final void onEpgLoaded(Channel source, List<EpgProgram> epg, boolean failed) {
        this.channelPanel.updateEpg(source.id, epg);
        this.channelPanel.setEpgStatus(source.id, failed ? "\u8282\u76ee\u5355\u52a0\u8f7d\u5931\u8d25\uff0c\u7a0d\u540e\u91cd\u8bd5" : (epg.isEmpty() ? "\u6b64\u9891\u9053\u6682\u65e0\u8282\u76ee\u5355" : ""));
        source.epg = epg;
        if (this.currentChannel != null && this.currentChannel.id.equals(source.id)) {
            this.currentChannel.epg = epg;
        }
        if (this.programOverlay.getVisibility() == View.VISIBLE) {
            this.updateOverlay();
        }
    }

    /**
     * Chooses an EPG status from the cache entry (loading, failed, empty, or programs present) and
     * binds it, with the current line, video size and player status, to the program overlay.
     */
    public final void updateOverlay() {
        if (this.currentChannel == null) {
            return;
        }
        EpgCacheEntry entry = this.epgCache.get(this.currentChannel.id);
        String epgStatus = entry == null ? "\u6b63\u5728\u52a0\u8f7d\u8282\u76ee\u5355\u2026" : (entry.failed ? "\u8282\u76ee\u5355\u52a0\u8f7d\u5931\u8d25\uff0c\u7a0d\u540e\u91cd\u8bd5" : (entry.programs.isEmpty() ? "\u6b64\u9891\u9053\u6682\u65e0\u8282\u76ee\u5355" : "\u5f53\u524d\u65f6\u6bb5\u6682\u65e0\u8282\u76ee\u4fe1\u606f"));
        this.programOverlay.bind(this.currentChannel, this.streamIndex, this.videoWidth, this.videoHeight, this.statusView.getText().toString(), epgStatus, System.currentTimeMillis());
    }

    /**
     * Switches the current line to its fallback URL once per tune. It refuses when not started,
     * when no channel is playing, when fallback is already active, when the index is out of range,
     * or when the fallback is not http(s) or equals the main URL. Returning true tells ended and
     * error that recovery is under way.
     */
    public final boolean tryFallbackUrl() {
        if (!this.started || this.currentChannel == null || this.fallbackActive || this.streamIndex >= this.currentChannel.streams.size()) {
            return false;
        }
        LiveStream stream = this.currentChannel.streams.get(this.streamIndex);
        if (!MainActivity.isHttpUrl(stream.fallbackUrl) || stream.fallbackUrl.equals(stream.url)) {
            return false;
        }
        this.fallbackActive = true;
        this.state("\u6b63\u5728\u8fde\u63a5\u5907\u7528\u5730\u5740\u2026");
        this.player.play(stream.fallbackUrl, stream.fallbackHeaders, 0L);
        return true;
    }

    /**
     * Restores the previous page with its saved scroll position. pageRequestId is incremented here
     * as well. An empty back stack leaves the current page as it is.
     */
    public final void popPage() {
        if (this.backStack.isEmpty()) {
            return;
        }
        ++this.pageRequestId;
        this.currentPage = this.backStack.remove(this.backStack.size() - 1);
        this.renderPage();
    }

    /**
     * Switches to the player layer for a new title. It resets the video size to 0 so the previous
     * item's size is not reused, and returns the surface to full-screen centered until videoSize
     * reports.
     */
    public final void showNowPlaying(String title) {
        this.hidePanels();
        this.okKeyDown = false;
        this.longPressHandled = false;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.inPlayer = true;
        this.mainRow.setVisibility(View.GONE);
        this.playerLayer.setVisibility(View.VISIBLE);
        this.overlayTitle.setText(title);
        this.overlaySubtitle.setText("");
        this.statusView.setText("\u6b63\u5728\u8fde\u63a5\u89c6\u9891\u2026");
        // Reads currentChannel, so callers set or clear it before calling. The button row is
        // hidden for live TV and shown for VOD.
        this.buttonRow.setVisibility(this.currentChannel != null ? View.GONE : View.VISIBLE);
        this.surfaceView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        this.showControls();
    }

    public final void cacheEpg(Channel channel, List programs, boolean failed) {
        // Failed fetches expire after 30 s so they are retried soon. Successful ones last 5
        // minutes.
        this.epgCache.put(channel.id, new EpgCacheEntry(programs, SystemClock.elapsedRealtime() + (failed ? 30000 : 300000), failed));
        // Drop the least recently used entries and release the program lists they shared with channels.
        while (this.epgCache.size() > 24) {
            String oldestId = this.epgCache.keySet().iterator().next();
            EpgCacheEntry oldest = this.epgCache.remove(oldestId);
            for (Channel oldChannel : this.channels) {
                // The identity check releases a list only if the channel still holds the evicted
                // entry's list, not a newer one.
                if (oldChannel.id.equals(oldestId) && oldChannel.epg == oldest.programs) {
                    oldChannel.epg = new ArrayList<>();
                }
            }
        }
    }

    /**
     * Handles one layer of back navigation per press, from the innermost layer out. The order is:
     * the source bar's browse layer, the settings entries back to the section list, the channel
     * schedule or panel, the player controls, a live-exit confirmation, stopping VOD, the back
     * stack, and finally an exit confirmation.
     */
    @Override
    public final void onBackPressed() {
        if (this.unsupportedOs) {
            this.finish();
            return;
        }
        this.cancelAutoplay();
        if (!this.inPlayer && this.sourceBar.getVisibility() == View.VISIBLE) {
            SourceBar bar = this.sourceBar;
            if (bar.browsing) {
                bar.browsing = false;
                bar.browseLayer.setVisibility(View.GONE);
                bar.listLayer.setVisibility(View.VISIBLE);
                bar.focus("source-heading");
                return;
            }
        }
        if (this.menuPanel.getVisibility() == View.VISIBLE) {
            if (!this.menuPanel.actionsOnly && this.menuPanel.entryList.hasFocus()) {
                this.menuPanel.sectionList.requestFocus();
                return;
            }
            this.hidePanels();
        } else if (this.channelPanel.getVisibility() == View.VISIBLE) {
            if (!this.channelPanel.closeSchedule()) {
                this.hidePanels();
            }
        } else if (this.inPlayer) {
            // While playback runs, back first hides visible controls. A second press then asks
            // before leaving live TV, or stops a VOD item directly.
            if ((this.controlBar.getVisibility() == View.VISIBLE || this.programOverlay.getVisibility() == View.VISIBLE) && this.player.playing()) {
                this.hideControls();
            } else if (this.currentChannel != null) {
                new AlertDialog.Builder(this).setTitle("\u9000\u51fa\u6653\u4e86\u597d\u770b\uff1f").setPositiveButton("\u9000\u51fa", new ExitAction(this, 1)).setNegativeButton("\u7ee7\u7eed\u89c2\u770b", null).show();
            } else {
                this.stopPlayback();
            }
        } else if (!this.backStack.isEmpty()) {
            this.popPage();
        } else {
            new AlertDialog.Builder(this).setTitle("\u9000\u51fa\u6653\u4e86\u597d\u770b\uff1f").setPositiveButton("\u9000\u51fa", new ExitAction(this, 2)).setNegativeButton("\u7ee7\u7eed\u89c2\u770b", null).show();
        }
    }

    /**
     * On unsupported SDK levels, shows only a message and an exit button. Otherwise it builds the
     * sidebar, source bar, page list and grid, player layer, side panels, clock and splash in that
     * z-order, then posts a task 45 s ahead and starts the config load.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean supported = VersionGate.supported(Build.VERSION.SDK_INT);
        this.unsupportedOs = !supported;
        if (!supported) {
            LinearLayout page = new LinearLayout(this);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setGravity(Gravity.CENTER);
            page.setPadding(48, 48, 48, 48);
            page.setBackgroundColor(Styles.background);
            TextView message = new TextView(this);
            message.setTextColor(Color.WHITE);
            Styles.setTextSize(message, 28.0f);
            message.setGravity(Gravity.CENTER);
            message.setText("\u6b64\u7248\u672c\u9002\u7528 Android 4.0\uff5e5.1\n\n\u5f53\u524d\u7cfb\u7edf\uff1aAndroid " + Build.VERSION.RELEASE + "\nAndroid 6.0 \u53ca\u4ee5\u4e0a\u8bf7\u4f7f\u7528\u6b63\u5f0f\u7248\n\u4e0b\u8f7d\u5730\u5740\uff1atv-downloads.example");
            page.addView(message);
            View exit = Styles.button(this, "\u9000\u51fa", new ClickAction(this, 0));
            page.addView(exit);
            this.setContentView(page);
            exit.requestFocus();
            return;
        }
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.settings = new FavoritesStore(this);
        Styles.load(this);
        // A normal launch always sets autoplay pending. A launch carrying the boot extra does so
        // only when auto start is enabled.
        this.autoplayPending = !this.getIntent().getBooleanExtra("com.talvavel.tv.legacy.FROM_BOOT", false) || this.settings.autoStart();
        this.autoplayDeadline = SystemClock.elapsedRealtime() + 300000L;
        this.rootLayout = new FrameLayout(this);
        this.rootLayout.setBackgroundColor(Styles.background);
        this.rootLayout.setFocusable(true);
        this.rootLayout.setFocusableInTouchMode(true);
        this.setContentView(this.rootLayout);
        this.mainRow = new LinearLayout(this);
        this.mainRow.setOrientation(LinearLayout.HORIZONTAL);
        this.mainRow.setBackgroundColor(-15195859);
        this.rootLayout.addView(this.mainRow, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout sidebar = new LinearLayout(this);
        sidebar.setOrientation(LinearLayout.VERTICAL);
        sidebar.setBackgroundColor(-1291119840);
        // The sidebar is at least 30 dp wide, or 4% of the screen width when that is larger. For
        // example, a 1920 px screen gives 76 px.
        this.mainRow.addView(sidebar, new LinearLayout.LayoutParams(Math.max(Styles.dp(this, 30.0f), (int) (this.getResources().getDisplayMetrics().widthPixels * 0.04f)), -1));
        String[] menu = new String[]{"\u76f4\u64ad", "\u70b9\u64ad", "EMBY", "\u81ea\u5b9a\u4e49", "\u76ae\u80a4"};
        for (String category : menu) {
            TextView button = Styles.button(this, MainActivity.spellOut(category), new TabAction(this, category, 0));
            button.setContentDescription(category + "\u5165\u53e3");
            button.setSingleLine(false);
            Styles.setTextSize(button, 26.0f);
            button.setPadding(0, 0, 0, 0);
            button.setTag(category);
            this.tabButtons.add(button);
            button.setOnKeyListener(new KeyAction(this, 0));
            // The tag holds the category title. renderPage compares it with currentSource to
            // highlight the active tab.
            button.setBackgroundDrawable(Styles.tabBackground(this, this.currentSource.equals(category)));
            sidebar.addView(button, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        }
        this.sourceBar = new SourceBar(this, new PanelCallbacks(this));
        this.sourceBar.setVisibility(View.GONE);
        this.mainRow.addView(this.sourceBar, new LinearLayout.LayoutParams(Styles.dp(this, 200.0f), -1));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(-1289145277);
        content.setPadding(Styles.dp(this, 8.0f), Styles.dp(this, 8.0f), Styles.dp(this, 8.0f), 0);
        this.mainRow.addView(content, new LinearLayout.LayoutParams(0, -1, 1.0f));
        this.titleView = Styles.label(this, "\u76f4\u64ad", 25, Styles.textPrimary);
        this.subtitleView = Styles.label(this, "\u6b63\u5728\u8fde\u63a5\u76f4\u64ad\u2026", 14, Styles.textSecondary);
        content.addView(this.titleView);
        content.addView(this.subtitleView, new LinearLayout.LayoutParams(-1, Styles.dp(this, 34.0f)));
        FrameLayout listHost = new FrameLayout(this);
        content.addView(listHost, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        this.itemList = new ListView(this);
        this.itemList.setDivider(null);
        this.itemList.setDividerHeight(Styles.dp(this, 7.0f));
        this.itemList.setCacheColorHint(Color.TRANSPARENT);
        this.itemList.setSelector(android.R.color.transparent);
        this.itemList.setItemsCanFocus(false);
        this.itemList.setPadding(0, 0, Styles.dp(this, 4.0f), 0);
        listHost.addView(this.itemList, new FrameLayout.LayoutParams(-1, -1));
        this.itemList.setOnItemClickListener(new ItemClickAction(this, 0));
        this.itemList.setRecyclerListener(new RecycleAction(this, 0));
        this.itemList.setContentDescription("\u8282\u76ee\u5217\u8868");
        this.itemList.setOnKeyListener(new KeyAction(this, 1));
        this.posterGrid = new GridView(this);
        this.posterGrid.setNumColumns(4);
        this.posterGrid.setHorizontalSpacing(Styles.dp(this, 5.0f));
        this.posterGrid.setVerticalSpacing(Styles.dp(this, 8.0f));
        this.posterGrid.setSelector(android.R.color.transparent);
        this.posterGrid.setContentDescription("\u70b9\u64ad\u6d77\u62a5\u5217\u8868");
        this.posterGrid.setVisibility(View.GONE);
        listHost.addView(this.posterGrid, new FrameLayout.LayoutParams(-1, -1));
        this.posterGrid.setOnItemClickListener(new ItemClickAction(this, 1));
        this.posterGrid.setRecyclerListener(new RecycleAction(this, 1));
        this.posterGrid.setOnKeyListener(new KeyAction(this, 2));
        this.authCodeView = Styles.label(this, "\u6b63\u5728\u8fde\u63a5\u2026", 14, Styles.textSecondary);
        this.authCodeView.setPadding(0, Styles.dp(this, 5.0f), 0, Styles.dp(this, 4.0f));
        content.addView(this.authCodeView);
        this.playerLayer = new FrameLayout(this);
        this.playerLayer.setBackgroundColor(Color.BLACK);
        this.playerLayer.setVisibility(View.GONE);
        this.rootLayout.addView(this.playerLayer, new FrameLayout.LayoutParams(-1, -1));
        this.surfaceView = new SurfaceView(this);
        this.playerLayer.addView(this.surfaceView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        this.controlBar = new LinearLayout(this);
        this.controlBar.setOrientation(LinearLayout.VERTICAL);
        this.controlBar.setPadding(Styles.dp(this, 28.0f), Styles.dp(this, 18.0f), Styles.dp(this, 28.0f), Styles.dp(this, 22.0f));
        this.controlBar.setBackgroundColor(-368372704);
        this.playerLayer.addView(this.controlBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        this.overlayTitle = Styles.label(this, "", 25, Styles.textPrimary);
        this.overlayTitle.setSingleLine();
        this.controlBar.addView(this.overlayTitle);
        this.statusView = Styles.label(this, "", 15, Styles.textAccent);
        this.controlBar.addView(this.statusView);
        this.overlaySubtitle = Styles.label(this, "", 16, Styles.textSecondary);
        this.overlaySubtitle.setPadding(0, Styles.dp(this, 6.0f), 0, Styles.dp(this, 12.0f));
        this.controlBar.addView(this.overlaySubtitle);
        this.buttonRow = new LinearLayout(this);
        this.controlBar.addView(this.buttonRow);
        this.addControlButton(this.buttonRow, "\u8fd4\u56de\u76ee\u5f55", new ClickAction(this, 4));
        this.playPauseButton = this.addControlButton(this.buttonRow, "\u6682\u505c / \u64ad\u653e", new ClickAction(this, 5));
        this.addControlButton(this.buttonRow, "\u4e0a\u4e00\u53f0 / \u96c6", new ClickAction(this, 1));
        this.addControlButton(this.buttonRow, "\u4e0b\u4e00\u53f0 / \u96c6", new ClickAction(this, 2));
        this.addControlButton(this.buttonRow, "\u66f4\u591a", new ClickAction(this, 3));
        TextView hint = Styles.label(this, "\u76f4\u64ad\uff1a\u786e\u8ba4\u6253\u5f00\u5de6\u4fa7\u9891\u9053\u5217\u8868 \u00b7 \u83dc\u5355\u6253\u5f00\u53f3\u4fa7\u8bbe\u7f6e \u00b7 \u2191\u2193\u6362\u53f0 \u00b7 \u2190\u2192\u6362\u7ebf\u8def    \u70b9\u64ad\uff1a\u2190\u2192\u5feb\u8fdb\u5feb\u9000", 12, Styles.textSecondary);
        this.controlBar.addView(hint);
        this.programOverlay = new LiveProgramOverlay(this);
        FrameLayout.LayoutParams programParams = new FrameLayout.LayoutParams(Math.min(Styles.dp(this, 1000.0f), this.getResources().getDisplayMetrics().widthPixels - Styles.dp(this, 64.0f)), Styles.dp(this, 156.0f), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        programParams.bottomMargin = Styles.dp(this, 32.0f);
        this.playerLayer.addView(this.programOverlay, programParams);
        this.channelPanel = new LiveChannelPanel(this, new LiveChannelCallbacks(this));
        int panelWidth = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.54f);
        this.rootLayout.addView(this.channelPanel, new FrameLayout.LayoutParams(panelWidth, -1, Gravity.LEFT));
        this.menuPanel = new SettingsPanel(this, new PanelCallbacks(this));
        this.rootLayout.addView(this.menuPanel, new FrameLayout.LayoutParams(-2, -1, Gravity.RIGHT));
        this.menuPanel.addOnLayoutChangeListener(new MenuLayoutListener(this));
        this.clockView = Styles.label(this, "", 28, Color.WHITE);
        this.clockView.setShadowLayer(Styles.dp(this, 2.0f), 0.0f, Styles.dp(this, 1.0f), Color.BLACK);
        this.clockView.setPadding(Styles.dp(this, 12.0f), Styles.dp(this, 8.0f), Styles.dp(this, 12.0f), 0);
        this.clockView.setContentDescription("\u83dc\u5355\u65f6\u95f4");
        this.clockView.setVisibility(View.GONE);
        this.rootLayout.addView(this.clockView, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        this.noticeController = new NoticeController(this, this.rootLayout);
        this.splashView = new SplashView(this);
        // Added last so that it draws above every other layer until hideSplash removes it.
        this.rootLayout.addView(this.splashView, new FrameLayout.LayoutParams(-1, -1));
        Styles.applyRole(this.mainRow, "background");
        Styles.applyRole(sidebar, "panel");
        Styles.applyRole(content, "panel");
        Styles.applyRole(this.controlBar, "panel");
        this.rootLayout.setSaveFromParentEnabled(false);
        // This runs before loadStartupConfig so that the delayed task is already pending when the
        // load starts.
        this.handler.postDelayed(this.startupTimeoutTask, 45000L);
        this.loadStartupConfig();
    }

    /**
     * Shuts down the updater, notice and push clients, then stops playback, which still saves
     * progress. It then marks the activity destroyed, increments the page and auth counters,
     * clears all timers, and releases the player, background loader and poster cache.
     */
    @Override
    public final void onDestroy() {
        Updater updater = this.updater;
        if (updater != null) {
            updater.destroyed = true;
            updater.stop();
            updater.executor.shutdownNow();
        }
        if (this.noticeController != null) {
            this.noticeController.pause();
        }
        PushClient push = this.pushClient;
        if (push != null) {
            Handler pushHandler = push.handler;
            push.active = false;
            push.generation++;
            PushSocket socket = push.socket;
            if (socket != null) {
                socket.connection.close();
                push.socket = null;
            }
            pushHandler.removeCallbacks(push.reconnectTask);
            pushHandler.removeCallbacksAndMessages(null);
        }
        this.stopPlayback();
        this.destroyed = true;
        ++this.pageRequestId;
        ++this.authRequestId;
        // Passing null removes every callback and message posted to this handler.
        this.handler.removeCallbacksAndMessages(null);
        if (this.player != null) {
            this.player.close();
        }
        BackgroundLoader loader = this.backgroundWorker;
        if (loader != null) {
            synchronized (loader) {
                loader.closed = true;
                loader.executor.shutdownNow();
            }
        }
        PosterCache cache = this.posterCache;
        if (cache != null) {
            cache.closed = true;
            for (Call request : cache.requests.values()) {
                request.cancel();
            }
            cache.requests.clear();
            cache.executor.shutdownNow();
            cache.bitmapCache.evictAll();
            cache.thumbCache.evictAll();
        }
        // shutdown, unlike shutdownNow, lets tasks already submitted still run, such as the
        // progress and stop reports queued by stopPlayback.
        this.ioExecutor.shutdown();
        this.workExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * The menu key (82) toggles the settings panel from anywhere. While a panel is open, other
     * keys get default handling. In the player, digits, media keys and the D-pad control the
     * channel, the line or seeking.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.unsupportedOs) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            this.cancelAutoplay();
            if (this.menuPanel.getVisibility() == View.VISIBLE) {
                this.hidePanels();
                return true;
            }
            this.showSettingsMenu();
            return true;
        }
        if (this.isPanelVisible()) {
            return super.onKeyDown(keyCode, event);
        }
        if (this.inPlayer) {
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && this.currentChannel != null) {
                long now = System.currentTimeMillis();
                String nextInput = this.channelInput;
                int digit = keyCode - KeyEvent.KEYCODE_0;
                long elapsed = now - this.lastDigitTime;
                if (digit >= 0 && digit <= 9) {
                    // A number starts over after more than 1500 ms without a digit, or once it
                    // already has 4 digits. For example, pressing 1 and then 2 within 1.5 s shows
                    // "12", and the number task runs 1300 ms after the last digit.
                    if (nextInput == null || elapsed > 1500L || nextInput.length() >= 4) {
                        nextInput = "";
                    }
                    nextInput = nextInput + digit;
                }
                this.channelInput = nextInput;
                this.lastDigitTime = now;
                this.statusView.setText("\u9891\u9053 " + this.channelInput);
                this.showControls();
                this.handler.removeCallbacks(this.channelNumberTask);
                this.handler.postDelayed(this.channelNumberTask, 1300L);
                return true;
            }
            // Fast forward and rewind step by 30 s each.
            if (keyCode == KeyEvent.KEYCODE_INFO) {
                this.showControls();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                this.player.toggle();
                this.showControls();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                this.switchRelative(1);
                return true;
            }
            int direction = -1;
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                this.switchRelative(-1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                this.player.seek(30000L);
                this.showControls();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                this.player.seek(-30000L);
                this.showControls();
                return true;
            }
            // While the VOD control bar is visible, the D-pad moves focus between its buttons.
            // Every key except back only restarts the 7 s hide timer.
            if (this.currentChannel == null && this.controlBar.getVisibility() == View.VISIBLE) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    this.handler.removeCallbacks(this.hideOverlayTask);
                    this.handler.postDelayed(this.hideOverlayTask, 7000L);
                }
            } else {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (this.currentChannel != null) {
                        boolean up = keyCode == KeyEvent.KEYCODE_DPAD_UP;
                        // With the default reversal on, UP (19) gives direction -1, which is
                        // negated to +1, so UP moves to the next channel in the list.
                        boolean reverseUpDown = this.settings.prefs.getBoolean("reverse_updown", true);
                        if (!up) {
                            direction = 1;
                        }
                        this.switchRelative(reverseUpDown ? -direction : direction);
                        return true;
                    }
                    this.showControls();
                    return true;
                }
                // Left (21) and right (22) move one line along in live TV, searching in the
                // pressed direction, and seek 30 s in VOD.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                        direction = 1;
                    }
                    if (this.currentChannel != null) {
                        Analytics.log(this, "line_switch");
                        this.tuneChannel(this.currentChannel, this.streamIndex + direction, direction);
                        return true;
                    }
                    this.player.seek(direction * 30000L);
                    this.showControls();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    this.showControls();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        if (this.posterCache != null) {
            this.posterCache.trim();
        }
    }

    /**
     * A new boot intent with auto start enabled restarts autoplay for another 5 minutes, unless
     * playback is already showing.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        if (!this.unsupportedOs && intent.getBooleanExtra("com.talvavel.tv.legacy.FROM_BOOT", false) && this.settings.autoStart() && !this.inPlayer) {
            this.autoplayPending = true;
            this.autoplayDeadline = SystemClock.elapsedRealtime() + 300000L;
            this.autoStartLive();
            this.scheduleLiveCheck();
        }
    }

    /**
     * Reverses onStop. It marks the activity started, posts the resume task, sets the update check
     * 8 s ahead, reconnects push, re-arms the panel timer and heartbeat, and tries autoplay.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (this.unsupportedOs) {
            return;
        }
        this.started = true;
        this.handler.removeCallbacks(this.resumeTask);
        this.handler.post(this.resumeTask);
        Updater updater = this.updater;
        if (updater != null) {
            Runnable checkTask = updater.checkTask;
            Handler updateHandler = updater.handler;
            if (!updater.destroyed) {
                updater.running = true;
                updateHandler.removeCallbacks(checkTask);
                updateHandler.postDelayed(checkTask, 8000L);
            }
        }
        if (this.noticeController != null) {
            this.noticeController.resume();
        }
        PushClient push = this.pushClient;
        if (push != null) {
            push.active = true;
            push.connect();
        }
        if (this.isPanelVisible()) {
            this.scheduleInfoHide();
        }
        if (this.session != null) {
            this.scheduleHeartbeat();
        }
        this.autoStartLive();
        this.scheduleLiveCheck();
    }

    /**
     * Stops background work when the activity leaves the foreground. Push is disconnected and
     * playback stopped, which saves progress. Timers and queued EPG fetches are dropped, and
     * because started is now false, updateClock hides the clock.
     */
    @Override
    public final void onStop() {
        if (this.unsupportedOs) {
            super.onStop();
            return;
        }
        if (this.updater != null) {
            this.updater.stop();
        }
        if (this.noticeController != null) {
            this.noticeController.pause();
        }
        PushClient push = this.pushClient;
        if (push != null) {
            Handler pushHandler = push.handler;
            push.active = false;
            push.generation++;
            PushSocket socket = push.socket;
            if (socket != null) {
                socket.connection.close();
                push.socket = null;
            }
            pushHandler.removeCallbacks(push.reconnectTask);
            pushHandler.removeCallbacksAndMessages(null);
        }
        this.started = false;
        this.stopPlayback();
        this.handler.removeCallbacks(this.resumeTask);
        this.handler.removeCallbacks(this.heartbeatTask);
        this.handler.removeCallbacks(this.infoHideTask);
        this.updateClock();
        this.handler.removeCallbacks(this.liveCheckTask);
        this.handler.removeCallbacks(this.epgFetchTask);
        this.epgQueue.pending.clear();
        this.epgQueue.priority.clear();
        super.onStop();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_RUNNING_LOW and every higher level trim the poster cache.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW && this.posterCache != null) {
            this.posterCache.trim();
        }
    }

    public final void cancelAutoplay() {
        this.autoplayPending = false;
        this.handler.removeCallbacks(this.liveCheckTask);
    }

    /**
     * Personal catalogs are allowed without an authorized config. Any other catalog needs an
     * authorized config, and must equal the VOD URL with VOD enabled or the EMBY URL with EMBY
     * enabled. A null or empty catalog, or a missing repository, is always refused.
     */
    public final boolean canAccessCatalog(String catalog) {
        if (this.repository == null || catalog == null || catalog.isEmpty()) {
            return false;
        }
        if (TvRepository.personal(catalog)) {
            return true;
        }
        if (this.config == null || !this.config.authorized) {
            return false;
        }
        if (this.config.vodEnabled && catalog.equals(this.config.vodCatalogUrl)) {
            return true;
        }
        return this.config.embyEnabled && catalog.equals(this.config.embyCatalogUrl);
    }

    /**
     * Lists the channels, optionally restricted to one group and to favorites. Each row shows the
     * channel number when it is above 0, the current and next programs, and a star for favorites.
     * The current page is pushed first so back returns to it.
     */
    public final void showChannelPage(String title, boolean favoritesOnly, String group) {
        this.pushCurrentPage();
        ArrayList<RowItem> rows = new ArrayList<>();
        for (Channel item : this.channels) {
            if (group != null && !group.equals(item.group)) continue;
            if (favoritesOnly) {
                JSONObject favorites;
                try {
                    // Malformed favorites JSON is treated as empty, so in favorites-only mode
                    // every channel is filtered out.
                    favorites = new JSONObject(this.settings.prefs.getString("live_favorites", "{}"));
                } catch (Exception e) {
                    favorites = new JSONObject();
                }
                if (!favorites.optBoolean(item.id, false)) continue;
            }
            String name = (item.number > 0 ? item.number + "  " : "") + item.name;
            List<EpgProgram> epg = item.epg;
            long now = System.currentTimeMillis();
            EpgProgram current = VersionGate.current(epg, now);
            EpgProgram next = VersionGate.next(epg, now);
            JSONObject favorites;
            try {
                favorites = new JSONObject(this.settings.prefs.getString("live_favorites", "{}"));
            } catch (Exception e) {
                favorites = new JSONObject();
            }
            String subtitle = "\u6b63\u5728\u64ad\uff1a" + (current == null ? "\u6682\u65e0\u8282\u76ee\u4fe1\u606f" : current.title) + "\n\u4e0b\u4e00\u6863\uff1a" + (next == null ? "\u6682\u65e0\u8282\u76ee\u4fe1\u606f" : next.title) + (favorites.optBoolean(item.id, false) ? "  \u2605" : "");
            rows.add(new RowItem(name, subtitle, "", new ChannelAction(this, item, 0)));
        }
        this.showPage(title, "\u786e\u8ba4\u64ad\u653e \u00b7 \u64ad\u653e\u65f6\u83dc\u5355\u952e\u53ef\u6536\u85cf\u53ca\u67e5\u770b\u8282\u76ee\u5355", rows);
    }

    /**
     * The stream has started: hide the splash, clear the retry count and hide the controls after 5
     * s. The save is skipped while the position is still 0.
     */
    @Override
    public final void ready() {
        this.hideSplash();
        this.retryCount = 0;
        this.handler.removeCallbacks(this.hideOverlayTask);
        this.handler.postDelayed(this.hideOverlayTask, 5000L);
        this.saveWatchProgress(false);
    }

    /**
     * Buttons share the row equally by weight 1 and are 46 dp tall, with right and bottom margins.
     */
    public final TextView addControlButton(LinearLayout parent, String text, View.OnClickListener listener) {
        TextView button = Styles.button(this, text, listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Styles.dp(this, 46.0f), 1.0f);
        params.rightMargin = Styles.dp(this, 9.0f);
        params.bottomMargin = Styles.dp(this, 12.0f);
        parent.addView(button, params);
        return button;
    }

    /**
     * Does nothing after destroy. Otherwise it shows the player status, tells the watch tracker,
     * and refreshes the program overlay if it is visible.
     */
    @Override
    public final void state(String state) {
        if (this.destroyed) {
            return;
        }
        this.statusView.setText(state);
        if (this.watchTracker != null) {
            this.watchTracker.onStateChanged();
        }
        if (this.programOverlay.getVisibility() == View.VISIBLE) {
            this.updateOverlay();
        }
    }

    public final void hideSplash() {
        SplashView splash = this.splashView;
        if (splash == null || splash.hiding) {
            return;
        }
        splash.hiding = true;
        // The splash stays up for at least 1.5 seconds.
        long delay = 1500L - (SystemClock.elapsedRealtime() - splash.shownAt);
        // Example: with the splash shown 400 ms ago, the delay is 1100 ms. The hiding flag set
        // above makes repeated calls return early, and dispatchKeyEvent stops consuming keys once
        // it is set.
        if (delay <= 0L) {
            splash.setVisibility(View.GONE);
            return;
        }
        splash.postDelayed(new HideTask(splash, 1), delay);
    }

    /**
     * A linear search by exact id. It returns null when no channel matches, for example for an
     * empty saved id.
     */
    public final Channel findChannel(String id) {
        for (Channel channel : this.channels) {
            if (!channel.id.equals(id)) continue;
            return channel;
        }
        return null;
    }

    /**
     * Records the video size and fits the surface inside the player layer. Fill mode stretches the
     * surface. The original, 16:9 and 4:3 modes scale the chosen ratio to fit and center it. The
     * size is stored before the layout check, so applyAspectRatio can reapply it later.
     */
    @Override
    public final void videoSize(int width, int height) {
        if (width > 0 && height > 0 && this.inPlayer) {
            this.videoWidth = width;
            this.videoHeight = height;
            int boxWidth = this.playerLayer.getWidth();
            int boxHeight = this.playerLayer.getHeight();
            // The player layer has not been laid out yet. The size is kept, but the layout waits
            // for a later call.
            if (boxWidth == 0 || boxHeight == 0) {
                return;
            }
            if ("\u5168\u5c4f\u94fa\u6ee1".equals(this.settings.prefs.getString("aspect", "\u539f\u59cb\u6bd4\u4f8b"))) {
                this.surfaceView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
                return;
            }
            int ratioWidth = width;
            int ratioHeight = height;
            if ("16:9".equals(this.settings.prefs.getString("aspect", "\u539f\u59cb\u6bd4\u4f8b"))) {
                ratioWidth = 16;
                ratioHeight = 9;
            } else if ("4:3".equals(this.settings.prefs.getString("aspect", "\u539f\u59cb\u6bd4\u4f8b"))) {
                ratioWidth = 4;
                ratioHeight = 3;
            }
            // Example: a 1920x1080 box with a 720x576 video in the original mode gives scale
            // min(2.67, 1.875) = 1.875, so the surface is 1350x1080. In 4:3 mode the scale is
            // min(480, 360) = 360, giving 1440x1080.
            float scale = Math.min((float) boxWidth / ratioWidth, (float) boxHeight / ratioHeight);
            this.surfaceView.setLayoutParams(new FrameLayout.LayoutParams((int) (ratioWidth * scale), (int) (ratioHeight * scale), Gravity.CENTER));
        }
    }

    public final void hideControls() {
        this.controlBar.setVisibility(View.GONE);
        this.programOverlay.setVisibility(View.GONE);
    }

    /**
     * Closes both side panels and cancels their auto-hide. Focus goes to the root in the player,
     * or else to whichever of the grid and the list is visible.
     */
    public final void hidePanels() {
        this.handler.removeCallbacks(this.infoHideTask);
        this.channelPanel.setVisibility(View.GONE);
        this.menuPanel.setVisibility(View.GONE);
        this.updateClock();
        View target = this.inPlayer ? this.rootLayout : (this.posterGrid.getVisibility() == View.VISIBLE ? this.posterGrid : this.itemList);
        target.requestFocus();
    }

    /**
     * Runs once. startupRequested blocks repeat calls, including the fallback from
     * refreshAuthorization. It shows a connecting page worded for the live category or for other
     * categories, then loads the config on ioExecutor.
     */
    public final void loadStartupConfig() {
        if (this.startupRequested || this.destroyed) {
            return;
        }
        this.startupRequested = true;
        if (this.splashView != null) {
            this.splashView.setStatus("\u6b63\u5728\u8fde\u63a5\u2026");
        }
        this.showMessage("\u76f4\u64ad".equals(this.currentSource) ? "\u6b63\u5728\u8fde\u63a5\u76f4\u64ad" : "\u6b63\u5728\u8fde\u63a5", "\u76f4\u64ad".equals(this.currentSource) ? "\u6b63\u5728\u8bfb\u53d6\u76f4\u64ad\u6388\u6743\u548c\u9891\u9053\u5217\u8868\u2026" : "\u6b63\u5728\u8bfb\u53d6\u8bbe\u5907\u6388\u6743\u548c\u8282\u76ee\u76ee\u5f55\u2026", null);
        this.ioExecutor.execute(new ActivityTask(this, 17));
    }
}
