/*
 * One row of a page: title, subtitle, optional poster and the action that OK runs (none for an
 * inert row).
 */
package e;

public final class RowItem {
    public final String title;
    public final String subtitle;
    public final String imageUrl;
    public final Runnable action;

    public RowItem(String title, String subtitle, String imageUrl, Runnable action) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageUrl = imageUrl;
        this.action = action;
    }
}
