/*
 * Draws one NoticeMessage as either a single horizontal line (banner) or a vertical column of
 * characters (popup). show resets the paint and the start time. Each onDraw then works everything
 * out from the time since shownAt: whether the text scrolls, where it is in the current cycle and
 * when its lifetime ends. While scrolling it asks for a redraw every 40 ms, and every frame it
 * reschedules hideTask for the time left.
 */
package com.talvavel.tv.legacy.notice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import support.HideRunnable;

public final class NoticeView extends View {
    public static final int NONE = 0;
    public final boolean vertical;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final HideRunnable hideTask = new HideRunnable(this, 0);
    public NoticeMessage message;
    public String flatText = "";
    public String[] verticalChars = new String[0];
    public long shownAt;

    public NoticeView(Context context, boolean vertical) {
        super(context);
        this.vertical = vertical;
        setFocusable(false); setClickable(false); setFocusableInTouchMode(false);
        setVisibility(GONE); setBackgroundColor(vertical ? 0x6611181F : 0x99000000);
    }

    public NoticeMessage message() { return message; }
    /**
     * Cancels any pending hideTask, so an old timer cannot act on a newer message.
     */
    public void hide() { removeCallbacks(hideTask); message = null; setVisibility(GONE); }

    /**
     * Hides the view on detach, so no posted callbacks outlive the window.
     */
    @Override public final void onDetachedFromWindow() { hide(); super.onDetachedFromWindow(); }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        NoticeMessage currentMessage = message;
        if (currentMessage == null || getWidth() == 0 || getHeight() == 0) return;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Each vertical cell is one line height plus 2 dp of spacing.
        float charHeight = fontMetrics.descent - fontMetrics.ascent + 2f * getResources().getDisplayMetrics().density;
        float totalLength = vertical ? verticalChars.length * charHeight : paint.measureText(flatText);
        float boxLength = vertical ? getHeight() : getWidth();
        // The text scrolls when it is longer than the box along the drawing axis, unless the
        // message overrides this.
        boolean scrolling = currentMessage.scrolls(totalLength > boxLength);
        float charWidth = vertical ? charHeight : Math.max(1f, paint.measureText("中"));
        float travelDistance = boxLength + totalLength;
        // Speed counts characters per second. A 1000 px box, 2000 px of text, a 40 px character
        // and speed 10 give 1000*3000/400 = 7500 ms per cycle; a cycle is never shorter than 3000
        // ms.
        long cycleDuration = Math.max(3000L, (long)(1000f * travelDistance / (charWidth * currentMessage.speed)));
        long elapsed = SystemClock.elapsedRealtime() - shownAt;
        long lifetime = currentMessage.visibleMillis(scrolling, cycleDuration);
        // The lifetime is checked on every frame, so a message that has run out is hidden on the
        // next draw.
        if (elapsed >= lifetime) { hide(); return; }

        float phase = (elapsed % cycleDuration) / (float) cycleDuration;
        // After the last loop the phase stays at 1, which keeps the text fully past the box until
        // the lifetime ends.
        if (currentMessage.loopMode && elapsed / cycleDuration >= currentMessage.loops) phase = 1.0f;
        // The offset moves from boxLength, just outside the far edge, at phase 0 to -totalLength,
        // fully past the near edge, at phase 1.
        float offset = scrolling ? boxLength - travelDistance * phase : 0f;
        if (vertical) {
            // Skips characters already scrolled above the top, then draws one screenful plus two.
            int firstIndex = Math.max(0, (int)(-offset / charHeight));
            int lastIndexExclusive = Math.min(verticalChars.length, firstIndex + (int)(getHeight() / charHeight) + 2);
            for (int index = firstIndex; index < lastIndexExclusive; index++) {
                String glyph = verticalChars[index];
                canvas.drawText(glyph, (getWidth() - paint.measureText(glyph)) / 2f,
                        offset + index * charHeight - fontMetrics.ascent, paint);
            }
        } else {
            // Text that does not scroll is centred, but starts at least 8 px from the left edge.
            float x = scrolling ? offset : Math.max(8f, (getWidth() - totalLength) / 2f);
            // Places the baseline so that the box from ascent to descent is centred vertically.
            float y = (getHeight() - fontMetrics.descent - fontMetrics.ascent) / 2f;
            canvas.drawText(flatText, x, y, paint);
        }
        // Rescheduled on every frame with the lifetime that remains.
        removeCallbacks(hideTask); postDelayed(hideTask, lifetime - elapsed);
        if (scrolling) postInvalidateDelayed(40);
    }

    public void show(NoticeMessage nextMessage) {
        // The horizontal line turns line breaks into spaces; the vertical column uses the raw
        // text, and verticalCharacters drops its whitespace.
        hide(); message = nextMessage; flatText = nextMessage.text.replace('\r', ' ').replace('\n', ' ');
        verticalChars = NoticeMessage.verticalCharacters(nextMessage.text);
        paint.setTextSize(nextMessage.fontSize * getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(Color.parseColor(nextMessage.color));
        paint.setTypeface("serif".equals(nextMessage.font) ? Typeface.SERIF : "monospace".equals(nextMessage.font) ? Typeface.MONOSPACE : Typeface.DEFAULT);
        // Resetting shownAt restarts both the scroll cycle and the lifetime.
        shownAt = SystemClock.elapsedRealtime(); setContentDescription(nextMessage.text);
        setVisibility(VISIBLE); invalidate();
    }
}
