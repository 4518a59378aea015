/*
 * Declares an empty public interface in the defs package, holding no members.
 */
package com.melrotia.batman.defs;

public interface StateDefs {

}
