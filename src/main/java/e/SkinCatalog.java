/*
 * The skins offered in the skin dialog: id, name, and the background, panel and accent colours
 * that Styles applies.
 */
package e;

public final class SkinCatalog {
    public static final String[] ids = {"classic", "ocean", "forest", "sunset", "night"};
    public static final String[] names = {"经典", "海洋", "森林", "暮色", "夜间"};
    public static final int[] backgrounds = {0xFF101820, 0xFF0B1E33, 0xFF0F2418, 0xFF2A1512, 0xFF000000};
    public static final int[] panels = {0xCC1B2636, 0xCC12304F, 0xCC1B3A26, 0xCC40221C, 0xCC161616};
    public static final int[] accents = {0xFF4ADE80, 0xFF38BDF8, 0xFFA3E635, 0xFFFB923C, 0xFFE2E8F0};

    private SkinCatalog() {
    }

    public static int index(String id) {
        for (int i = 0; i < ids.length; i++) if (ids[i].equals(id)) return i;
        return 0;
    }
}
