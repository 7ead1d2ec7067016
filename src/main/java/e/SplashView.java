/*
 * The start screen over everything else: the welcome lines and the connection status. It stays
 * at least 1.5 s (shownAt) and any key hides it.
 */
package e;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fills its parent with the skin background and a centered column of three labels: title, subtitle
 * and status. setWelcome replaces the first two and setStatus the third. The label sizes go
 * through Styles, so a later restyle rescales them.
 */
public final class SplashView extends FrameLayout {
    /**
     * Taken on the elapsed-realtime clock at construction, which does not jump when the wall clock
     * is changed.
     */
    public final long shownAt = SystemClock.elapsedRealtime();
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView statusView;
    public boolean hiding;

    public SplashView(Context context) {
        super(context);
        setBackgroundColor(Styles.background);
        // Being clickable makes the splash take touches instead of the views beneath it.
        setClickable(true);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        addView(column, new LayoutParams(-1, -1));
        // Sizes of 44, 20 and 16 sp are recorded through Styles, so a change of text scale applies
        // to them.
        titleView = Styles.label(context, "\u6653\u4e86\u597d\u770b", 44, Styles.textPrimary);
        subtitleView = Styles.label(context, "\u5c0f\u65f6\u5019\u7b49\u7535\u89c6  \u00b7  \u957f\u5927\u540e\u7b49\u65f6\u95f4", 20, Styles.textSecondary);
        statusView = Styles.label(context, "", 16, Styles.textAccent);
        for (TextView line : new TextView[] {titleView, subtitleView, statusView}) {
            line.setGravity(Gravity.CENTER);
            column.addView(line, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    public void setWelcome(WelcomeText welcome) {
        titleView.setText(welcome.title);
        subtitleView.setText(welcome.subtitle);
    }

    public void setStatus(String status) {
        statusView.setText(status);
    }
}
