/*
 * Declares an empty public interface, so implementers gain no members from it.
 */
package com.melrotia.batman;

public interface GameDefs {

}
