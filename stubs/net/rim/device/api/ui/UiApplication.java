/*
 * Stand-in for the BlackBerry device API (net.rim.device.api.ui), which no MIDP host or package
 * registry provides. It has only what GameApp calls: the active screen, whose trackball
 * sensitivity GameApp sets.
 */
package net.rim.device.api.ui;

public class UiApplication {
    private static final UiApplication application = new UiApplication();
    private final Screen activeScreen = new Screen();

    public static UiApplication getUiApplication() {
        return application;
    }

    public Screen getActiveScreen() {
        return activeScreen;
    }
}
