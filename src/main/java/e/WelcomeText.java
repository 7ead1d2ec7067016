/*
 * The splash's two welcome lines.
 */
package e;

/**
 * An immutable pair of strings that SplashView.setWelcome puts into its title and subtitle.
 */
public final class WelcomeText {
    public final String title;
    public final String subtitle;

    public WelcomeText(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
