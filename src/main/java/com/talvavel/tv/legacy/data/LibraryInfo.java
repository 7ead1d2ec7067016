/*
 * One library (top-level folder) of a VOD source.
 */
package com.talvavel.tv.legacy.data;

public final class LibraryInfo {
    public String id = "", name = "", title = "", collectionType = "";
    public String sourceId = "", sourceName = "", group = "";
}
