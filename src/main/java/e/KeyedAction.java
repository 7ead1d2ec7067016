/*
 * 0 and 1 turn a settings switch on or off and redraw its section; 2 loads the libraries of a
 * catalog on the I/O pool and opens the first one, unless another page was requested since.
 */
package e;

import com.talvavel.tv.legacy.data.LibraryInfo;
import com.talvavel.tv.legacy.ui.MainActivity;

import java.util.List;

public final class KeyedAction implements Runnable {
    public final MainActivity activity;
    public final String key;
    public final int number;
    public final int kind;

    public KeyedAction(MainActivity activity, String key, int number, int kind) {
        this.activity = activity;
        this.key = key;
        this.number = number;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 2) {
            activity.settings.prefs.edit().putBoolean(key, kind == 0).apply();
            activity.showMenuSection(true, number);
            return;
        }
        try {
            List<LibraryInfo> libraries = activity.repository.libraries(key);
            activity.handler.post(() -> {
                if (number != activity.pageRequestId || activity.destroyed) return;
                activity.sourceBar.setLibraries(libraries);
                if (libraries.isEmpty()) activity.showPage(activity.currentSource, "\u6b64\u8d44\u6e90\u6682\u65e0\u7247\u5e93", new java.util.ArrayList<>());
                else activity.showSeriesPage(libraries.get(0), 0);
            });
        } catch (Exception failure) {
            activity.handler.post(() -> {
                if (number != activity.pageRequestId || activity.destroyed) return;
                activity.showMessage(activity.currentSource, MainActivity.errorMessage(failure), new MenuAction(activity, 11));
            });
        }
    }
}
