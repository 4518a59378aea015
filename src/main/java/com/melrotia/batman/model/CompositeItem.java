/*
 * Joins eight interfaces into one type and declares no members of its own.
 */
package com.melrotia.batman.model;

public interface CompositeItem extends
	Named,
	Identifiable,
	Visible,
	Bounded,
	Touchable,
	Focusable,
	Scrollable,
	Sized{

	
}
