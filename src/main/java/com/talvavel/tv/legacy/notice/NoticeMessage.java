/*
 * Parses one text notice from JSON into clamped values ready for display. Effect options (speed,
 * loop count, stop mode, marquee and duration flags) come from the message itself first and from a
 * shared effect-settings object otherwise. Banners and popups read keys with different prefixes.
 * NoticeView uses the results for timing, and NoticeController uses key for deduplication and
 * matches for channel filtering.
 */
package com.talvavel.tv.legacy.notice;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NoticeMessage {
    public final String id;
    public final String text;
    public final int speed;
    public final int seconds;
    /**
     * Holds trimmed, non-empty target strings, at most 256 of them, each cut to 160 characters.
     */
    public final ArrayList targetChannels = new ArrayList();
    public final String color;
    public final String font;
    public final float fontSize;
    public final int loops;
    public final boolean loopMode;
    /**
     * Null when neither source gives a recognisable boolean, so callers can fall back to their own
     * rule.
     */
    public final Boolean requiresMarquee;
    public final Boolean ignoreDuration;

    public NoticeMessage(JSONObject message, JSONObject effectSettings, boolean isBanner) {
        this.id = truncate(message.optString("id", ""), 160);
        String title = truncate(message.optString("title", ""), 512);
        String body = truncate(message.optString("body", ""), 4096);
        if (isBanner) {
            // Banners prefer the body and fall back to the title; popups join both with a newline
            // when both are present.
            this.text = body.length() > 0 ? body : title;
        } else {
            this.text = title.length() == 0 ? body : body.length() == 0 ? title : title + "\n" + body;
        }
        // Clamped to 2 to 3600 seconds; a missing value gives 60.
        this.seconds = Math.max(2, Math.min(3600, message.optInt("seconds", 60)));
        double configuredFontSize = message.optDouble("fontSizeSp", 15.0);
        // A NaN or infinite size would pass through the min/max clamp unchanged, so it is reset to
        // the default first.
        if (Double.isNaN(configuredFontSize) || Double.isInfinite(configuredFontSize)) {
            configuredFontSize = 15.0;
        }
        this.fontSize = (float) Math.max(8.0, Math.min(48.0, configuredFontSize));
        String configuredColor = message.optString("textColor", "#FFFFFF");
        // Only # followed by six or eight hex digits is kept; anything else becomes white.
        this.color = configuredColor.matches("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?") ? configuredColor : "#FFFFFF";
        String configuredFont = message.optString("fontFamily", "default");
        this.font = "serif".equals(configuredFont) || "monospace".equals(configuredFont) ? configuredFont : "default";
        Object configuredSpeed = lookupWithFallback(message, effectSettings, isBanner, "speed");
        // A missing value becomes the string "null", which fails parseInt below and leaves the
        // default of 10.
        String lowerSpeed = String.valueOf(configuredSpeed);
        int resolvedSpeed;
        if ("slow".equalsIgnoreCase(lowerSpeed)) {
            resolvedSpeed = 6;
        } else if ("fast".equalsIgnoreCase(lowerSpeed)) {
            resolvedSpeed = 14;
        } else {
            int numericSpeed = 10;
            try {
                numericSpeed = configuredSpeed instanceof Number
                        ? (int) Math.round(((Number) configuredSpeed).doubleValue())
                        : Integer.parseInt(String.valueOf(configuredSpeed));
            } catch (Exception ignored) {
            }
            // A value of 3.6 rounds to 4, and 50 is capped at 20; "slow" and "fast" skip this and
            // give 6 and 14.
            resolvedSpeed = Math.max(1, Math.min(20, numericSpeed));
        }
        this.speed = resolvedSpeed;
        int configuredLoops = 1;
        Object configuredLoopCount = lookupWithFallback(message, effectSettings, isBanner, "loopCount");
        try {
            configuredLoops = configuredLoopCount instanceof Number
                    ? (int) Math.round(((Number) configuredLoopCount).doubleValue())
                    : Integer.parseInt(String.valueOf(configuredLoopCount));
        } catch (Exception ignored) {
        }
        // Parsed the same way as speed: a failure keeps 1, and the result is clamped to 1 to 20.
        this.loops = Math.max(1, Math.min(20, configuredLoops));
        // Only the word "loops", in any case, turns on loop mode.
        this.loopMode = "loops".equalsIgnoreCase(String.valueOf(lookupWithFallback(message, effectSettings, isBanner, "stopMode")));
        this.requiresMarquee = toBoolean(lookupWithFallback(message, effectSettings, isBanner, "requiresMarquee"));
        this.ignoreDuration = toBoolean(lookupWithFallback(message, effectSettings, isBanner, "ignoreDuration"));
        JSONArray targets = message.optJSONArray("targetChannels");
        if (targets != null) {
            // Reads at most the first 256 entries and skips empty ones.
            for (int index = 0; index < Math.min(256, targets.length()); index++) {
                String target = truncate(targets.optString(index, ""), 160);
                if (target.length() > 0) {
                    this.targetChannels.add(target);
                }
            }
        }
    }

    public static NoticeMessage parse(JSONObject message, JSONObject effectSettings, boolean isBanner) {
        // A missing kind counts as text; any other kind gives null.
        if (message == null || !"text".equalsIgnoreCase(message.optString("kind", "text"))) {
            return null;
        }
        NoticeMessage parsed = new NoticeMessage(message, effectSettings, isBanner);
        // A message with neither a title nor a body is rejected.
        return parsed.text.length() == 0 ? null : parsed;
    }

    /**
     * Splits by code point so that surrogate pairs stay in one cell, and drops whitespace: "A
     * B\nC" gives ["A","B","C"].
     */
    public static String[] verticalCharacters(String value) {
        ArrayList characters = new ArrayList();
        for (int offset = 0; offset < value.length();) {
            int codePoint = value.codePointAt(offset);
            int length = Character.charCount(codePoint);
            if (!Character.isWhitespace(codePoint)) {
                characters.add(value.substring(offset, offset + length));
            }
            offset += length;
        }
        return (String[]) characters.toArray(new String[characters.size()]);
    }

    public static Object lookupWithFallback(JSONObject message, JSONObject effectSettings, boolean isBanner, String baseName) {
        Object messageValue = lookupValue(message, isBanner ? "banner" : "popup", baseName);
        // A key in the message itself wins; effectSettings is read only when the message has none.
        return messageValue != null ? messageValue : lookupValue(effectSettings, isBanner ? "banner" : "popup", baseName);
    }

    public static Object lookupValue(JSONObject source, String prefix, String baseName) {
        if (source == null) {
            return null;
        }
        // Capitalises the first letter to build camel-case names, so loopCount becomes LoopCount.
        String initial = Character.toUpperCase(baseName.charAt(0)) + baseName.substring(1);
        String[] candidates;
        if ("speed".equals(baseName)) {
            // Speed accepts many aliases, and the prefixed ones are tried before the shared ones.
            candidates = new String[]{
                    prefix + "Speed",
                    prefix + "MarqueeSpeed",
                    prefix + "SpeedCharsPerSecond",
                    prefix + "MarqueeSpeedCharsPerSecond",
                    prefix + "SpeedCps",
                    "marqueeSpeed",
                    "marqueeSpeedCharsPerSecond",
                    "marqueeSpeedCps",
                    "speedCharsPerSecond",
                    "speed"};
        } else {
            // For loopCount on a popup this tries popupLoopCount, popupMarqueeLoopCount,
            // marqueeLoopCount and loopCount; requiresMarquee also accepts a plain marquee key
            // last.
            candidates = new String[]{
                    prefix + initial,
                    prefix + "Marquee" + initial,
                    "marquee" + initial,
                    baseName,
                    "requiresMarquee".equals(baseName) ? "marquee" : baseName};
        }
        for (String candidate : candidates) {
            // The first key present with a non-null value wins, and JSON nulls are skipped.
            if (source.has(candidate) && !source.isNull(candidate)) {
                return source.opt(candidate);
            }
        }
        return null;
    }

    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        // A number is true when it is nonzero after truncation to int, so 0.5 is false.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if ("true".equalsIgnoreCase(String.valueOf(value))) return Boolean.TRUE;
        if ("false".equalsIgnoreCase(String.valueOf(value))) return Boolean.FALSE;
        // Anything else, including null, counts as unknown.
        return null;
    }

    public static String truncate(String value, int max) {
        String trimmed = value.trim();
        // Trims before measuring, so surrounding whitespace does not count toward max.
        return trimmed.length() <= max ? trimmed : trimmed.substring(0, max);
    }

    public boolean scrolls(boolean shouldScrollAutomatically) {
        // An explicit requiresMarquee overrides whether the text overflows its box.
        return this.requiresMarquee == null ? shouldScrollAutomatically : this.requiresMarquee.booleanValue();
    }

    public long visibleMillis(boolean scrolls, long cycleDurationMs) {
        // When ignoreDuration is unset it follows loopMode.
        boolean shouldIgnoreDuration = this.ignoreDuration == null ? this.loopMode : this.ignoreDuration.booleanValue();
        if (scrolls && this.loopMode && shouldIgnoreDuration) {
            // The lifetime becomes whole cycles: an 8000 ms cycle with 3 loops gives 24000 ms.
            // Otherwise seconds times 1000 applies.
            return Math.max(1L, cycleDurationMs) * this.loops;
        }
        return this.seconds * 1000L;
    }

    public String key() {
        // Messages with an id are deduplicated by id; without one, identical text gives the same
        // key.
        if (this.id.length() > 0) {
            return this.id;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(this.text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            builder.append("text:");
            for (byte b : digest) {
                // Produces "text:" followed by 64 lowercase hex digits.
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception exception) {
            // If hashing fails, the String hash code still provides a key.
            return "text:" + this.text.hashCode();
        }
    }

    public boolean matches(String... candidateTargets) {
        // An empty target list means the message applies to every channel.
        if (this.targetChannels.isEmpty()) {
            return true;
        }
        Iterator expected = this.targetChannels.iterator();
        while (expected.hasNext()) {
            String channel = (String) expected.next();
            for (String candidate : candidateTargets) {
                // Compares without regard to case against trimmed candidates, and skips null
                // candidates.
                if (candidate != null && channel.equalsIgnoreCase(candidate.trim())) {
                    return true;
                }
            }
        }
        return false;
    }
}
