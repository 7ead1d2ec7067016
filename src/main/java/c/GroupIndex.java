/*
 * The libraries of the selected catalog by group, the group shown in the source bar and the
 * library chosen in it.
 */
package c;

import com.talvavel.tv.legacy.data.LibraryInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class GroupIndex {
    public final LinkedHashMap<String, List<LibraryInfo>> groups = new LinkedHashMap<>();
    public final ArrayList<LibraryInfo> items = new ArrayList<>();
    public String currentGroup = "";
    public String selectedId = "";

    public boolean contains(String id) {
        for (LibraryInfo library : items) if (library.id.equals(id)) return true;
        return false;
    }

    public void rebuild() {
        items.clear();
        List<LibraryInfo> group = groups.get(currentGroup);
        if (group != null) items.addAll(group);
    }
}
