/*
 * Extends Identifiable without adding members, so it adds only the Identifiable type.
 */
package com.melrotia.batman.model;

public interface Scrollable extends Identifiable{
	
}
