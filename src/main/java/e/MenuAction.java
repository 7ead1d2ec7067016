/*
 * Entries of the settings and VOD action menus and retry rows: 0 live favorite of the playing
 * channel, 1 sync now, 2 skin dialog, 3 clock, 4 VOD favorite, 5 back to the catalog, 6 and 12
 * and 15 refresh the authorization, 8 auto start, 11 reload the library, 13 live favorites page,
 * 14 VOD favorites page.
 */
package e;

import com.talvavel.tv.legacy.ui.MainActivity;

import org.json.JSONObject;

/**
 * run serves the menu kinds; load is used only for the VOD favorites page, where kind 14 passes
 * this same object to loadPageAsync as its loader.
 */
public final class MenuAction implements Runnable, PageLoader {
    public final MainActivity activity;
    public final int kind;

    public MenuAction(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                JSONObject favorites;
                try {
                    // A stored value that is not valid JSON falls back to an empty object, so a
                    // corrupt preference starts favorites afresh instead of stopping the menu.
                    favorites = new JSONObject(activity.settings.prefs.getString("live_favorites", "{}"));
                } catch (Exception e) {
                    favorites = new JSONObject();
                }
                String id = activity.currentChannel.id;
                // Favorites are a JSON object keyed by channel id: with id "a", {"a":true} becomes
                // {} and {"b":true} becomes {"b":true,"a":true}; an entry stored as false counts
                // as absent and is overwritten with true.
                if (favorites.optBoolean(id, false)) favorites.remove(id);
                else try {
                    favorites.put(id, true);
                } catch (Exception ignored) {
                }
                // The rewritten object is saved before section 4 is redrawn, so the redrawn
                // section reads the new state.
                activity.settings.prefs.edit().putString("live_favorites", favorites.toString()).apply();
                activity.showMenuSection(true, 4);
                break;
            }
            case 2:
                activity.hidePanels();
                activity.showSkinDialog();
                break;
            case 3:
                // An unset clock preference counts as true, so the first press stores false.
                activity.settings.prefs.edit().putBoolean("show_clock", !activity.settings.prefs.getBoolean("show_clock", true)).apply();
                activity.showMenuSection(true, 5);
                activity.updateClock();
                break;
            case 4:
                VodAction.toggleFavorite(activity, activity.currentVod.item, activity.currentVod.sourceId, false);
                break;
            case 5:
                activity.stopPlayback();
                break;
            case 8:
                // The new value is the inverse of settings.autoStart(), and the menu is reopened
                // afterwards to show it.
                activity.settings.prefs.edit().putBoolean("auto_start", !activity.settings.autoStart()).apply();
                activity.showSettingsMenu();
                break;
            case 11:
                activity.loadVodLibrary();
                break;
            case 13:
                activity.showChannelPage("\u76f4\u64ad\u6536\u85cf", true, null);
                break;
            case 14:
                activity.loadPageAsync("\u70b9\u64ad\u6536\u85cf", true, this);
                break;
            // Kinds 1, 6, 12 and 15 and every unlisted value land here; refreshAuthorization gets
            // false only for kind 1 and true for all the others.
            default:
                activity.hidePanels();
                activity.refreshAuthorization(kind != 1);
                break;
        }
    }

    @Override
    public PageState load(String title) throws Exception {
        // The list always comes from the configured VOD catalog URL, whatever kind this object was
        // built with.
        return PageState.posters(activity, title, activity.repository.special(activity.config.vodCatalogUrl, "favorites"));
    }
}
