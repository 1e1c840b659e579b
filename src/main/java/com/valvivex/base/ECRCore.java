package com.valvivex.base;

import com.valvivex.exception.MyException;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.RemoteDevice;

// What the cash register asks of its Bluetooth link to the payment terminal
public interface ECRCore {

	// Finds the Bluetooth devices in range
	Vector<RemoteDevice> getAllBluetoothDevices() throws BluetoothStateException;

	// Connects to the device's serial service: 0 connected, 1 not
	int doBluetoothConnection(RemoteDevice remoteDevice) throws IOException;

	// Sends one request and returns the terminal's answer
	String doBluetoothTransaction(String input, int transactionType, String signature)
			throws IOException, MyException, InterruptedException;
}
