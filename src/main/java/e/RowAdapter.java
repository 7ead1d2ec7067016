/*
 * Draws a page's rows: 0 as list rows (title and subtitle), 1 as poster cards (poster and title).
 */
package e;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Mode 1 rows carry an image view and mode 0 rows do not, so a null holder.image marks a list row.
 */
public final class RowAdapter extends BaseAdapter {
    /**
     * The holder sits in the row's tag so a recycled row's views are found without searching, and
     * RecycleAction reads the same tag to cancel the poster load.
     */
    public static final class Holder {
        public TextView title;
        public TextView subtitle;
        public ImageView image;
    }

    public final Context context;
    public final List<RowItem> rows;
    public final PosterCache posterCache;
    public final int mode;

    public RowAdapter(Context context, List<RowItem> rows, PosterCache posterCache, int mode) {
        this.context = context;
        this.rows = rows;
        this.posterCache = posterCache;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A row is built only when no recycled view is offered; a recycled view is assumed to be
        // one this adapter built, with a Holder tag.
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = Styles.dp(context, 10);
            row.setPadding(pad, pad, pad, pad);
            holder = new Holder();
            if (mode == 1) {
                holder.image = new ImageView(context);
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Full width (-1) and a fixed 150 dp height; CENTER_CROP fills the card whatever
                // the poster's shape.
                row.addView(holder.image, new LinearLayout.LayoutParams(-1, Styles.dp(context, 150)));
            }
            // Poster titles are 16, single-line and centred; list titles are 22 and may wrap, and
            // both end in an ellipsis when cut.
            holder.title = Styles.label(context, "", mode == 1 ? 16 : 22, Styles.textPrimary);
            holder.title.setSingleLine(mode == 1);
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
            holder.subtitle = Styles.label(context, "", 14, Styles.textSecondary);
            holder.subtitle.setMaxLines(2);
            if (mode == 1) holder.title.setGravity(Gravity.CENTER);
            row.addView(holder.title);
            row.addView(holder.subtitle);
            row.setTag(holder);
            // -1 and -2 are match-parent width and wrap-content height, given as AbsListView
            // parameters because the row sits in a list or grid.
            row.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            convertView = row;
        } else {
            holder = (Holder) convertView.getTag();
        }
        RowItem item = rows.get(position);
        // The background is reset on every bind because a recycled row may carry state from its
        // earlier use.
        convertView.setBackgroundDrawable(Styles.tabBackground(context, false));
        holder.title.setText(item.title);
        holder.subtitle.setText(item.subtitle);
        // Subtitles are always hidden on poster cards and hidden in list rows when empty;
        // item.subtitle must not be null.
        holder.subtitle.setVisibility(item.subtitle.length() == 0 || mode == 1 ? View.GONE : View.VISIBLE);
        if (holder.image != null) {
            // Clearing the image before loading keeps a recycled card from showing the previous
            // row's poster; 0x33 alpha is 51 of 255, about a 20% white placeholder.
            holder.image.setImageDrawable(null);
            holder.image.setBackgroundColor(0x33FFFFFF);
            // An empty URL or no poster cache leaves the placeholder; load also cancels any
            // earlier request still tied to this image view.
            if (posterCache != null && item.imageUrl.length() > 0) posterCache.load(item.imageUrl, holder.image, false);
        }
        return convertView;
    }
}
