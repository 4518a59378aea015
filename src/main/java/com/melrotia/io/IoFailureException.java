package com.melrotia.io;

public class IoFailureException extends Exception {
	
} // end class IoFailureException
