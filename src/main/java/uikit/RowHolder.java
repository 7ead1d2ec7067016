/*
 * The two text views of one row in the live channel panel's lists.
 */
package uikit;

import android.widget.TextView;

public final class RowHolder {
    public TextView title;
    public TextView subtitle;
}
