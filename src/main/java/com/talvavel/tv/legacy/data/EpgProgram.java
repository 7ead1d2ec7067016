/*
 * One programme of a channel schedule, in epoch milliseconds.
 */
package com.talvavel.tv.legacy.data;

public final class EpgProgram {
    public String title = "";
    public long startEpochMs, endEpochMs;
}
