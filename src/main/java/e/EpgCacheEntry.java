/*
 * A channel's loaded schedule (or failure) and when it expires, in elapsed-realtime ms.
 */
package e;

import com.talvavel.tv.legacy.data.EpgProgram;

import java.util.List;

public final class EpgCacheEntry {
    public final List<EpgProgram> programs;
    public final long expiresAt;
    public final boolean failed;

    public EpgCacheEntry(List<EpgProgram> programs, long expiresAt, boolean failed) {
        this.programs = programs;
        this.expiresAt = expiresAt;
        this.failed = failed;
    }
}
