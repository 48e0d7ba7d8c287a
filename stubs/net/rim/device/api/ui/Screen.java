/*
 * Stand-in for the BlackBerry device API (see UiApplication): the trackball sensitivity a screen
 * is given has no effect on a MIDP host.
 */
package net.rim.device.api.ui;

public class Screen {
    public void setTrackballSensitivityXOffset(int offset) {
    }

    public void setTrackballSensitivityYOffset(int offset) {
    }
}
