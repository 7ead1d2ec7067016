/*
 * Builds a hidden, non-focusable channel info panel entirely in code once, then fills it each time
 * bind is called with a Channel, the active stream index, the video size, a playback status text
 * and a timestamp. The left side holds the optional logo; the middle column holds the number, the
 * name, the progress bar and the current and next program lines. The right column holds the
 * resolution, IP and stream tags, a status description and a clock. setLogos and bind share
 * lastLogoUrl, so the logo is only reloaded when its URL changes or a new provider is installed.
 */
package com.talvavel.tv.legacy.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.VersionGate;

import com.talvavel.tv.legacy.data.Channel;
import com.talvavel.tv.legacy.data.EpgProgram;

import core.ChannelLogoProvider;
import core.LogoProvider;
import e.Styles;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 直播节目信息浮层：台标、频道号与名称、当前/下一节目、进度条和线路标签。 */
public final class LiveProgramOverlay extends FrameLayout {
    /**
     * Views are created once in the constructor; afterwards only their text, visibility and size
     * change in bind.
     */
    public final ImageView logoView;
    public final TextView numberView;
    public final TextView nameView;
    public final TextView nowView;
    public final TextView nextView;
    public final FrameLayout progressTrack;
    public final View progressFill;
    public final TextView resolutionView;
    public final TextView ipVersionView;
    public final TextView streamCountView;
    public final TextView descriptionView;
    public final TextView clockView;
    /**
     * Locale.CHINA makes EEEE produce Chinese weekday names; the clock shows month, day, weekday
     * and 24-hour time.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("MM月dd日 EEEE HH:mm", Locale.CHINA);
    public LogoProvider logos;
    /**
     * URL last applied to logoView; empty means no logo is shown.
     */
    public String lastLogoUrl = "";

    public LiveProgramOverlay(Context context) {
        super(context);
        // Starts hidden, and neither the overlay nor any child can take key focus, so showing it
        // leaves focus where it was.
        setVisibility(GONE);
        setFocusable(false);
        setClickable(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setContentDescription("直播节目信息");

        // Horizontal row with a fixed 110dp logo, an info column that takes the remaining width
        // through weight 1, and a 310dp right column.
        LinearLayout panel = new LinearLayout(context);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(dp(18), dp(12), dp(18), dp(12));
        Styles.applyRole(panel, "panel");
        addView(panel, new FrameLayout.LayoutParams(-1, -1));

        logoView = new ImageView(context);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setVisibility(GONE);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(110), dp(110));
        logoParams.rightMargin = dp(18);
        panel.addView(logoView, logoParams);

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, -2, 1);
        infoParams.rightMargin = dp(20);
        panel.addView(info, infoParams);

        LinearLayout title = new LinearLayout(context);
        title.setGravity(Gravity.CENTER_VERTICAL);
        numberView = createText(30, 0xffffffff);
        numberView.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(-2, -2);
        numberParams.rightMargin = dp(12);
        title.addView(numberView, numberParams);
        nameView = createText(28, 0xffffffff);
        nameView.setTypeface(null, Typeface.BOLD);
        title.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1));
        info.addView(title, new LinearLayout.LayoutParams(-1, -2));

        progressTrack = new FrameLayout(context);
        progressTrack.setBackgroundColor(0x55999999);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dp(3));
        progressParams.topMargin = progressParams.bottomMargin = dp(5);
        info.addView(progressTrack, progressParams);
        progressFill = new View(context);
        progressFill.setBackgroundColor(0xff22d3ee);
        // The fill starts at zero width; bind sets its real width once the track has a measured
        // size.
        progressTrack.addView(progressFill, new FrameLayout.LayoutParams(0, -1));

        nowView = createText(22, 0xff38bdf8);
        nextView = createText(22, 0xffcbcdc9);
        info.addView(nowView, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(-1, -2);
        nextParams.topMargin = dp(4);
        info.addView(nextView, nextParams);

        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.RIGHT);
        panel.addView(right, new LinearLayout.LayoutParams(dp(310), -1));
        LinearLayout tags = new LinearLayout(context);
        tags.setGravity(Gravity.RIGHT);
        resolutionView = createTag();
        ipVersionView = createTag();
        streamCountView = createTag();
        tags.addView(resolutionView);
        tags.addView(ipVersionView);
        tags.addView(streamCountView);
        right.addView(tags, new LinearLayout.LayoutParams(-1, -2));

        descriptionView = createText(18, 0xff86efac);
        descriptionView.setSingleLine(false);
        descriptionView.setMaxLines(2);
        descriptionView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Height 0 with weight 1 gives the description whatever vertical space the tags and clock
        // leave, up to two lines.
        right.addView(descriptionView, new LinearLayout.LayoutParams(-1, 0, 1));
        clockView = createText(20, 0xffcbd5e1);
        clockView.setGravity(Gravity.RIGHT);
        right.addView(clockView, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * now is an epoch-millisecond time used for the EPG lookup, the progress and the clock.
     * streamIndex is 0-based. A width or height of 0 or less hides the resolution tag.
     */
    public void bind(Channel channel, int streamIndex, int width, int height, String playbackText, String programTitle, long now) {
        // lastLogoUrl保证台标只在真实地址变化时重新绑定。
        String logoUrl = logos == null ? "" : logos.logoUrl(channel);
        if (!logoUrl.equals(lastLogoUrl)) {
            lastLogoUrl = logoUrl;
            int visibility = logoUrl.length() == 0 ? GONE : VISIBLE;
            logoView.setVisibility(visibility);
            // An empty URL clears the image. Otherwise a load starts only when the provider's
            // owner has an imageLoader; without one the view is visible but its image is left as
            // it was.
            if (logoUrl.length() == 0) logoView.setImageDrawable(null);
            else if (((ChannelLogoProvider) logos).owner.imageLoader != null) ((ChannelLogoProvider) logos).owner.imageLoader.load(logoUrl, logoView, true);
        }
        // Channel numbers of 0 or below count as absent and hide the number view.
        String number = channel.number > 0 ? Integer.toString(channel.number) : "";
        numberView.setText(number);
        numberView.setVisibility(channel.number > 0 ? VISIBLE : GONE);
        nameView.setText(channel.name);

        EpgProgram current = VersionGate.current(channel.epg, now);
        EpgProgram next = VersionGate.next(channel.epg, now);
        // Without a current EPG entry, the caller's programTitle is shown instead, with no start
        // time.
        nowView.setText("正在播放： " + (current == null
                ? programTitle : VersionGate.formatTime(current.startEpochMs) + "  " + current.title));
        nextView.setText("下一节目： " + (next == null ? "暂无节目信息"
                : VersionGate.formatTime(next.startEpochMs) + "  " + next.title));
        // The bar is shown only when there is a current program to measure against.
        progressTrack.setVisibility(current == null ? GONE : VISIBLE);
        // Fraction of the current program already elapsed, clamped to 0..1. For example, start
        // 10:00, end 11:00 and now 10:15 give 15/60 = 0.25, and a now outside the slot clamps to 0
        // or 1.
        final float progress = current == null ? 0F
                : Math.max(0F, Math.min(1F, (float) (now - current.startEpochMs)
                / (current.endEpochMs - current.startEpochMs)));
        // Posted so the track width is read after layout, because a track that has just been made
        // visible may still report a width of 0.
        progressTrack.post(new Runnable() {
            @Override public void run() {
                // 按当前节目进度设置进度条宽度
                ViewGroup.LayoutParams params = progressFill.getLayoutParams();
                // The fill is at least 1px; progress 0.25 on a 400px track gives 100px.
                params.width = Math.max(1, (int) (progressTrack.getWidth() * progress));
                progressFill.setLayoutParams(params);
            }
        });

        resolutionView.setVisibility(width > 0 && height > 0 ? VISIBLE : GONE);
        resolutionView.setText(width > 0 && height > 0 ? width + "×" + height : "");
        // The position is shown 1-based, so index 0 of three streams reads 线路 1/3.
        streamCountView.setText("线路 " + (streamIndex + 1) + "/" + channel.streams.size());
        streamCountView.setVisibility(channel.streams.isEmpty() ? GONE : VISIBLE);

        // host stays null when the index is out of range or the URL cannot be parsed, and a null
        // host hides the IP tag.
        String host = null;
        try {
            if (streamIndex >= 0 && streamIndex < channel.streams.size()) {
                host = new URI(channel.streams.get(streamIndex).url).getHost();
            }
        } catch (Exception ignored) { }
        // URI.getHost keeps IPv6 literals in brackets with colons, such as [2001:db8::1], so a
        // colon marks IPv6; host names and dotted addresses both show IPv4.
        ipVersionView.setText(host != null && host.contains(":") ? "IPv6" : "IPv4");
        ipVersionView.setVisibility(host == null ? GONE : VISIBLE);
        // The plain 正在播放 status is blanked, so the description only shows other playback messages.
        descriptionView.setText("正在播放".equals(playbackText) ? "" : playbackText);
        clockView.setText(timeFormat.format(new Date(now)));
    }

    /**
     * Shared text style: single line, cut with an ellipsis at the end, vertically centred, without
     * extra font padding.
     */
    public final TextView createText(int sp, int color) {
        TextView text = Styles.label(getContext(), "", sp, color);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setIncludeFontPadding(false);
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;
    }

    /**
     * Tag style is a translucent black rounded fill with a 1dp amber border. Its 5dp-left-margin
     * layout params are set here because tags.addView(tag) is called without params and uses the
     * ones already on the view.
     */
    public final TextView createTag() {
        TextView tag = createText(18, 0xffe2e8f0);
        tag.setPadding(dp(6), dp(2), dp(6), dp(2));
        GradientDrawable fill = Styles.roundRect(0x4d000000, dp(3));
        fill.setStroke(dp(1), 0xfff59e0b);
        tag.setBackgroundDrawable(fill);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = dp(5);
        tag.setLayoutParams(params);
        return tag;
    }
    /**
     * Clearing lastLogoUrl makes the next bind reapply the logo, even if the URL is unchanged.
     */
    public void setLogos(LogoProvider logos) {
        this.logos = logos;
        lastLogoUrl = null;
    }
    public final int dp(float value) { return Styles.dp(getContext(), value); }
}
