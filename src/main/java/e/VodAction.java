/*
 * Rows of a VOD detail page: 0 play from the start, 1 add to or remove from favorites, 2 read the
 * whole overview.
 */
package e;

import android.app.AlertDialog;

import com.talvavel.tv.legacy.data.Models;
import com.talvavel.tv.legacy.data.TvRepository;
import com.talvavel.tv.legacy.ui.MainActivity;

public final class VodAction implements Runnable {
    public final MainActivity activity;
    public final Models.Item item;
    public final int kind;

    public VodAction(MainActivity activity, Models.Item item, int kind) {
        this.activity = activity;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            MainActivity.playVodItem(activity, item);
        } else if (kind == 1) {
            toggleFavorite(activity, item, TvRepository.catalog(item, activity.currentCatalog), true);
        } else {
            new AlertDialog.Builder(activity).setTitle(item.name)
                    .setMessage(item.overview.length() == 0 ? "\u6682\u65e0\u7b80\u4ecb" : item.overview)
                    .setPositiveButton("\u8fd4\u56de", null).show();
        }
    }

    /**
     * Sends the new favorite state on the I/O pool; the detail page is drawn again when it is
     * still the one shown.
     */
    public static void toggleFavorite(MainActivity activity, Models.Item item, String catalog, boolean detail) {
        boolean wanted = !item.favorite;
        activity.ioExecutor.execute(() -> {
            try {
                boolean saved = activity.repository.favorite(catalog, item, wanted);
                activity.handler.post(() -> {
                    item.favorite = saved;
                    activity.showToast(saved ? "\u5df2\u52a0\u5165\u6536\u85cf" : "\u5df2\u53d6\u6d88\u6536\u85cf");
                    if (detail && !activity.inPlayer && activity.currentPage != null && item.name.equals(activity.currentPage.title)) {
                        activity.popPage();
                        activity.showVodDetail(item, activity.vodItems);
                    }
                });
            } catch (Exception failure) {
                activity.handler.post(() -> activity.showToast(MainActivity.errorMessage(failure)));
            }
        });
    }
}
