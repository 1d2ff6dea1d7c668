/*
 * Declares an empty marker interface with no methods for implementers.
 */
package co.uk.meldatec.wakeonlan.common;

public interface Refreshable {

}
