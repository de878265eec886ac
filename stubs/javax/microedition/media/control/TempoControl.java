/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.TempoControl, which
 * MicroEmulator 2.0.4 lacks. It holds only the members SoundPlayer calls; no player here
 * offers it, so getControl("TempoControl") returns null and SoundPlayer takes its no-control path.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Extends Control directly; JSR-135's TempoControl extends RateControl.
 */
public interface TempoControl extends Control {
	int setTempo(int millitempo);

	int getTempo();
}
