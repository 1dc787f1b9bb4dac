package com.weldedor.i2r.mimas;

/*
 * Exception for errors dealing with the libSnap2Tell.so library.
 */
public class ExSnap2TellException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by the Snap2Tell wrappers when the loaded native library reports that a numbered
	 * feature is unsupported, or that setThresholdClass found no such class.
	 */
	public ExSnap2TellException(String msg){
		super(msg);
	}
}
