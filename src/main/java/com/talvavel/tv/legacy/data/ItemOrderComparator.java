/*
 * Orders folder listings: folders before files, then by name ignoring case.
 */
package com.talvavel.tv.legacy.data;

import java.util.Comparator;

final class ItemOrderComparator implements Comparator<Models.Item> {
    ItemOrderComparator(int mode) {
    }

    @Override
    public int compare(Models.Item a, Models.Item b) {
        if (a.folder != b.folder) return a.folder ? -1 : 1;
        return a.name.compareToIgnoreCase(b.name);
    }
}
