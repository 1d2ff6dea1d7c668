/*
 * Holds a public enabled flag and timestamp for subclasses to share.
 */
package co.uk.meldatec.wakeonlan.common;

public abstract class TimerState {

	public boolean enabled;
	public long timestamp;

}
