/*
 * Loads native library bacaabi on class load; both checks are native.
 */
package com.prirovio.serverweb.utils;

public class Abi {

	static {
		System.loadLibrary("bacaabi");
	}
	public native boolean isARM();
	public native boolean isARMOrIntel();

}
