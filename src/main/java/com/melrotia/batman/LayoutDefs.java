/*
 * Declares a public interface with no members, carrying neither constants nor methods.
 */
package com.melrotia.batman;

public interface LayoutDefs {

}
