package com.valvivex.exception;

// Checked exception of the ECR's Bluetooth jobs
public class MyException extends Exception {

	/**
	 * The serial version is fixed, so a serialized instance still reads back after a recompile.
	 */
	private static final long serialVersionUID = 1L;
}
