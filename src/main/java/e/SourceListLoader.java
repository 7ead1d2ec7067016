/*
 * The EMBY (true) or custom-resource page: the backend's EMBY library when the authorization has
 * one, the sources saved on this box, and a row that adds a source (EMBY logs in first; a custom
 * WebDAV share keeps its account for each request).
 */
package e;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talvavel.tv.legacy.data.ResourceStore;
import com.talvavel.tv.legacy.ui.MainActivity;

import java.util.ArrayList;

/**
 * Builds the rows of one source page and owns the add dialog and the save that follows it. load
 * lists the saved sources of the kind set by the emby flag and ends with an add row. That row
 * opens showAddDialog, and the dialog's save button calls save with the four fields. save runs on
 * the I/O executor, then posts either a return to the source page or a toast back through the
 * handler.
 */
public final class SourceListLoader implements PageLoader {
    public final MainActivity activity;
    public final boolean emby;

    public SourceListLoader(MainActivity activity, boolean emby) {
        this.activity = activity;
        this.emby = emby;
    }

    @Override
    public PageState load(String title) throws Exception {
        ArrayList<RowItem> rows = new ArrayList<>();
        // The backend row appears only when a config is loaded, is authorized and has embyEnabled
        // set; otherwise only saved sources are listed.
        if (emby && activity.config != null && activity.config.authorized && activity.config.embyEnabled) {
            rows.add(new RowItem("V5 EMBY \u7247\u5e93", "\u7531\u6388\u6743\u63d0\u4f9b", "", () -> {
                activity.currentCatalog = activity.config.embyCatalogUrl;
                // Switching to the backend catalog clears the back stack, so going back does not
                // return to pages of the previous catalog.
                activity.backStack.clear();
                activity.loadVodLibrary();
            }));
        }
        for (ResourceStore.Source source : activity.repository.resources().list()) {
            // With emby true only sources of type "emby" pass; with emby false every other type
            // passes, including "dav" and any unknown type.
            if (emby != "emby".equals(source.type)) continue;
            rows.add(new RowItem(source.name, source.url, "", () -> activity.selectSource(source)));
        }
        rows.add(new RowItem(emby ? "\u6dfb\u52a0 EMBY \u670d\u52a1\u5668" : "\u6dfb\u52a0 WebDAV \u8d44\u6e90",
                "\u540d\u79f0\u3001\u5730\u5740\u3001\u8d26\u53f7\u4e0e\u5bc6\u7801", "", this::showAddDialog));
        return new PageState(title, "\u786e\u8ba4\u6253\u5f00\u8d44\u6e90", rows);
    }

    public final void showAddDialog() {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        String[] hints = {"\u540d\u79f0", "\u670d\u52a1\u5668\u5730\u5740", "\u8d26\u53f7", "\u5bc6\u7801"};
        EditText[] fields = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            fields[i] = new EditText(activity);
            fields[i].setSingleLine(true);
            fields[i].setHint(hints[i]);
            // 129 is the text class plus the password variation (1 | 128), so only the fourth
            // field is masked; the others are plain text (1).
            fields[i].setInputType(i == 3 ? 129 : 1);
            form.addView(fields[i]);
        }
        // The name and account are trimmed, while the address and password are passed as typed;
        // save later replaces an empty name with the URL.
        new AlertDialog.Builder(activity).setTitle(emby ? "EMBY \u670d\u52a1\u5668" : "WebDAV \u8d44\u6e90").setView(form)
                .setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u4fdd\u5b58", (dialog, which) -> save(fields[0].getText().toString().trim(),
                        fields[1].getText().toString(), fields[2].getText().toString().trim(), fields[3].getText().toString()))
                .show();
    }

    public final void save(String name, String address, String user, String password) {
        // Address handling, login and storage all run off the UI thread; results come back only
        // through handler.post.
        activity.ioExecutor.execute(() -> {
            try {
                String url = ResourceStore.address(address, true);
                String label = name.length() == 0 ? url : name;
                ResourceStore.Source source;
                if (emby) {
                    // For emby the login call returns the source to store, while a dav source
                    // stores the user and password exactly as entered.
                    source = activity.repository.external().authenticate(label, url, user, password);
                } else {
                    source = new ResourceStore.Source();
                    source.type = "dav";
                    source.name = label;
                    source.url = url;
                    source.user = user;
                    source.secret = password;
                }
                activity.repository.resources().save(source);
                // After a successful save, the source page of the same kind is selected again on
                // the handler's thread.
                activity.handler.post(() -> activity.selectEmbySource(emby));
            } catch (Exception failure) {
                // An IllegalArgumentException shows its own message, and any other failure goes
                // through errorMessage.
                String message = failure instanceof IllegalArgumentException ? failure.getMessage() : MainActivity.errorMessage(failure);
                activity.handler.post(() -> activity.showToast(message));
            }
        });
    }
}
