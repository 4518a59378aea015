/*
 * Final class with no fields or methods; it can be created but not subclassed.
 */
package com.melrotia.batman.model;

public final class Rect {

}
