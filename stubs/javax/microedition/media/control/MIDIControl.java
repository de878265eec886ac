/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.MIDIControl, which
 * MicroEmulator 2.0.4 lacks. It holds only the member SoundPlayer calls; no player here
 * offers it, so getControl("MIDIControl") returns null and SoundPlayer takes its no-control path.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
	void shortMidiEvent(int type, int data1, int data2);
}
