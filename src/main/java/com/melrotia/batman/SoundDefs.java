/*
 * Declares an empty public interface; classes implementing it need not implement anything.
 */
package com.melrotia.batman;

public interface SoundDefs {

}
