/*
 * The decoder generation of a TvPlayer: callbacks carrying another token are stale.
 */
package util;

public final class GenerationCounter {
    public int current;

    public boolean isCurrent(int token) {
        return token == current;
    }
}
