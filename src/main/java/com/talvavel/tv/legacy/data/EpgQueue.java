/*
 * Channels waiting for their EPG: pending in fetch order (priority ones in front), and the ids
 * now loading.
 */
package com.talvavel.tv.legacy.data;

import java.util.HashSet;
import java.util.LinkedList;

public final class EpgQueue {
    public final LinkedList<Channel> pending = new LinkedList<>();
    public final HashSet<String> priority = new HashSet<>();
    public final HashSet<String> loading = new HashSet<>();
    public final int capacity = 24;
}
