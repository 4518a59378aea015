package com.melrotia.io;

public final class IoUtils {
	
} // end class IoUtils
