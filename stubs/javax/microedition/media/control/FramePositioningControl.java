/*
 * Stand-in for the phone's media API (JSR-135), which MicroEmulator does not have: only the
 * method MediaPlayerCanvas calls. A phone supplies the real interface.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface FramePositioningControl extends Control {
    int skip(int framesToSkip);
}
