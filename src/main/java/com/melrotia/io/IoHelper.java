package com.melrotia.io;

public class IoHelper {

} // end class IoHelper
