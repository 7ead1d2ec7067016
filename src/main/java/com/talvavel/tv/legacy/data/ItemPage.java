/*
 * One page of a library listing and where the next page starts.
 */
package com.talvavel.tv.legacy.data;

import java.util.ArrayList;
import java.util.List;

public final class ItemPage {
    public List<Models.Item> items = new ArrayList<>();
    public int nextOffset, total;
    public boolean hasMore;
}
