/*
 * Stand-in for the phone's media API (JSR-135), which MicroEmulator does not have: only the
 * methods MediaPlayerCanvas calls. A phone supplies the real interface.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {
    int getRate();

    int setRate(int millirate);
}
