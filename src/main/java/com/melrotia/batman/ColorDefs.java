/*
 * Declares an empty public interface; implementing it adds no constants or methods.
 */
package com.melrotia.batman;

public interface ColorDefs {

}
