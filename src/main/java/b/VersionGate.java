/*
 * Small rules shared by the screens: which Android versions this build serves (4.0 to 5.1, SDK 14
 * to 22), the current and next programme of a schedule, clock text, and resume positions.
 */
package b;

import com.talvavel.tv.legacy.data.EpgProgram;

import g.WatchTarget;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class VersionGate {
    private VersionGate() {
    }

    public static boolean isSupported(int sdk) {
        return sdk >= 14 && sdk <= 22;
    }

    public static boolean supported(int sdk) {
        return isSupported(sdk);
    }

    /**
     * The programme running at now, or null.
     */
    public static EpgProgram current(List<EpgProgram> programs, long now) {
        if (programs != null) for (EpgProgram program : programs) {
            if (program.startEpochMs <= now && now < program.endEpochMs) return program;
        }
        return null;
    }

    /**
     * The earliest programme that starts after now, or null.
     */
    public static EpgProgram next(List<EpgProgram> programs, long now) {
        EpgProgram next = null;
        if (programs != null) for (EpgProgram program : programs) {
            if (program.startEpochMs > now && (next == null || program.startEpochMs < next.startEpochMs)) next = program;
        }
        return next;
    }

    public static String formatTime(long epochMs) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(epochMs));
    }

    /**
     * Where playback resumes: from the start when under 10 s were watched or when the position is
     * within the last 5% of a known duration.
     */
    public static long resumePosition(long positionMs, long durationMs) {
        if (positionMs < 10000L || durationMs > 0L && positionMs >= durationMs * 95L / 100L) return 0L;
        return positionMs;
    }

    /**
     * The target with the VOD item's names added.
     */
    public static WatchTarget withItem(WatchTarget target, boolean episode, String itemName, String seriesName,
            String seasonName, String episodeLabel, String categoryName, String libraryName) {
        WatchTarget copy = new WatchTarget(target.telemetry, target.name, target.group);
        copy.episode = episode;
        copy.itemName = itemName;
        copy.seriesName = seriesName;
        copy.seasonName = seasonName;
        copy.episodeLabel = episodeLabel;
        copy.categoryName = categoryName;
        copy.libraryName = libraryName;
        return copy;
    }
}
