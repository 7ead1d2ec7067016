/*
 * Buttons inside dialogs: 1 picks a skin, 2 opens the search history and puts the chosen words
 * into the search field.
 */
package e;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.talvavel.tv.legacy.ui.MainActivity;

import java.util.ArrayList;

/**
 * The two public constructors fill disjoint halves of the fields: the skin form leaves history and
 * input null, and the history form leaves skin and dialog null, so kind must match the constructor
 * that was used.
 */
public final class DialogClickAction implements View.OnClickListener {
    public final MainActivity activity;
    public final String skin;
    public final Dialog dialog;
    public final ArrayList history;
    public final EditText input;
    public final int kind;

    public DialogClickAction(MainActivity activity, String skin, Dialog dialog, int kind) {
        this(activity, skin, dialog, null, null, kind);
    }

    public DialogClickAction(MainActivity activity, ArrayList history, EditText input, int kind) {
        this(activity, null, null, history, input, kind);
    }

    private DialogClickAction(MainActivity activity, String skin, Dialog dialog, ArrayList history, EditText input, int kind) {
        this.activity = activity;
        this.skin = skin;
        this.dialog = dialog;
        this.history = history;
        this.input = input;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // The skin name is written to preferences before the dialog closes and display settings
        // are reapplied; SharedPreferences apply updates the in-memory values at once, so
        // applyDisplaySettings already reads the new skin.
        if (kind == 1) {
            activity.settings.prefs.edit().putString("skin", skin).apply();
            dialog.dismiss();
            activity.applyDisplaySettings();
            return;
        }
        // Any kind other than 1 takes the history path; the list is copied into an array once so
        // the picker's index maps straight to a word, and every element must be a String or the
        // copy fails.
        String[] words = (String[]) history.toArray(new String[0]);
        new AlertDialog.Builder(activity).setTitle("\u641c\u7d22\u8bb0\u5f55").setItems(words, (picker, which) -> {
            // The chosen entry replaces the field text and the cursor goes to its end; picking a
            // five-character entry, for example, sets the selection to 5.
            input.setText(words[which]);
            input.setSelection(words[which].length());
        }).show();
    }
}
