/*
 * Declares an empty interface, so implementing it requires no methods at all.
 */
package com.melrotia.batman.model;

public interface Visible {
	
}
