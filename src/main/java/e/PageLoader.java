/*
 * Loads one page off the main thread for PageLoadTask; apply runs on the main thread just before
 * the page is shown.
 */
package e;

public interface PageLoader {
    PageState load(String title) throws Exception;

    default void apply() {
    }
}
