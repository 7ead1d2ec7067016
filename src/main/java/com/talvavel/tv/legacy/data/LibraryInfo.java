/*
 * One library (top-level folder) of a VOD source.
 */
package com.talvavel.tv.legacy.data;

public final class LibraryInfo {
    public String id = "", name = "", displayName = "", collectionType = "";
    public String sourceId = "", sourceName = "", categoryName = "";
}
