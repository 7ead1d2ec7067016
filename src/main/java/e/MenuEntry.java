/*
 * One entry of the settings panel: its text, whether it is the current choice, and its action.
 */
package e;

public final class MenuEntry {
    public final String title;
    public final boolean checked;
    public final Runnable action;

    public MenuEntry(String title, boolean checked, Runnable action) {
        this.title = title;
        this.checked = checked;
        this.action = action;
    }
}
