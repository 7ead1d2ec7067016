/*
 * The look of every screen built in code: the skin's colours, the text scale of the chosen text
 * size, and helpers that make labels, focusable buttons and backgrounds and restyle them when the
 * settings change.
 */
package e;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the current colours and text scale in static fields that every helper reads. load sets
 * them from the saved skin and text size. The helpers record each view's role and base size in
 * weak maps, and restyle walks a view tree and applies both again with the new values. After a
 * settings change, load must run before restyle, or the old values are applied again.
 */
public final class Styles {
    /**
     * These hold the first skin's colours until load runs.
     */
    public static int background = SkinCatalog.backgrounds[0];
    public static int panel = SkinCatalog.panels[0];
    public static int textAccent = SkinCatalog.accents[0];
    public static final int textPrimary = 0xFFF8FAFC;
    public static final int textSecondary = 0xFFB6C2D1;
    /**
     * 1, 1.2 or 1.4 for the text sizes 标准, 大字 and 特大.
     */
    public static float textScale = 1f;
    /**
     * Weak keys keep these maps from holding views alive after they leave the screen.
     */
    public static final Map<View, String> roles = new WeakHashMap<>();
    /**
     * Stores unscaled sizes, so repeated restyling never compounds: 20 sp at scale 1.4 stays 28 sp
     * instead of becoming 39.2.
     */
    public static final Map<TextView, Float> sizes = new WeakHashMap<>();

    private Styles() {
    }

    public static void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tv4_state", Context.MODE_PRIVATE);
        // A missing or unknown skin id falls back to index 0.
        int skin = SkinCatalog.index(prefs.getString("skin", "classic"));
        background = SkinCatalog.backgrounds[skin];
        panel = SkinCatalog.panels[skin];
        textAccent = SkinCatalog.accents[skin];
        int size = prefs.getInt("text_size", 0);
        // Any stored value other than 1 or 2 gives scale 1.
        textScale = size == 2 ? 1.4f : size == 1 ? 1.2f : 1f;
    }

    public static int dp(Context context, float value) {
        // Rounds to the nearest pixel; for example, 44 dp at density 1.5 gives 66.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static void setTextSize(TextView view, float sp) {
        sizes.put(view, sp);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * textScale);
    }

    public static TextView label(Context context, String text, int sp, int color) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(color);
        setTextSize(label, sp);
        return label;
    }

    public static TextView button(Context context, String text, View.OnClickListener listener) {
        TextView button = label(context, text, 20, textPrimary);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        button.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
        button.setBackgroundDrawable(tabBackground(context, false));
        button.setOnClickListener(listener);
        return button;
    }

    public static GradientDrawable roundRect(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }

    /**
     * Focused, selected and pressed states take the accent colour; an active item keeps a lighter fill.
     */
    public static Drawable tabBackground(Context context, boolean active) {
        StateListDrawable states = new StateListDrawable();
        int radius = dp(context, 6);
        // The mask keeps the accent's RGB and cuts a full alpha to 0xCC, so 0xFF38BDF8 becomes
        // 0xCC38BDF8.
        states.addState(new int[] {android.R.attr.state_focused}, roundRect(textAccent & 0xCCFFFFFF, radius));
        states.addState(new int[] {android.R.attr.state_selected}, roundRect(textAccent & 0xCCFFFFFF, radius));
        states.addState(new int[] {android.R.attr.state_pressed}, roundRect(textAccent, radius));
        // The empty state set matches any state, so it must be added last, because
        // StateListDrawable uses the first entry that matches.
        states.addState(new int[0], roundRect(active ? 0x663B82F6 : 0x33FFFFFF, radius));
        return states;
    }

    public static void applyRole(View view, String role) {
        roles.put(view, role);
        // Any role other than "background" gets the panel colour.
        view.setBackgroundColor("background".equals(role) ? background : panel);
    }

    /**
     * Applies the current colours and text scale again to a view tree.
     */
    public static void restyle(View view) {
        String role = roles.get(view);
        if (role != null) applyRole(view, role);
        // Only text views sized through setTextSize are rescaled; all others keep their size.
        Float sp = view instanceof TextView ? sizes.get(view) : null;
        if (sp != null) setTextSize((TextView) view, sp);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) restyle(group.getChildAt(i));
        }
    }
}
