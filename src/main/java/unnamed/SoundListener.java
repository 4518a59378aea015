/*
 * Declares a public interface with no methods, so implementers receive no callbacks.
 */
package unnamed;

public interface SoundListener {

}
