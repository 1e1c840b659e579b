package com.valvivex.impl;

import com.valvivex.base.ECRCore;
import com.valvivex.exception.MyException;
import com.valvivex.skybandecr.BluetoothConnectionManager;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.RemoteDevice;

// Hands each job on to the shared BluetoothConnectionManager
public class ECRImpl implements ECRCore {

	public Vector<RemoteDevice> getAllBluetoothDevices() throws BluetoothStateException {
		return BluetoothConnectionManager.getEcrBluetoothImpl().getAllDevices();
	}

	public int doBluetoothConnection(RemoteDevice remoteDevice) throws IOException {
		// An address that nothing answers on gives 1, as the out-of-range test checks.
		return BluetoothConnectionManager.getEcrBluetoothImpl().openConnection(remoteDevice);
	}

	public String doBluetoothTransaction(String input, int transactionType, String signature)
			throws IOException, MyException, InterruptedException {
		return BluetoothConnectionManager.getEcrBluetoothImpl().doBluetoothTransaction(input, transactionType,
				signature);
	}

	// The answer starts with the transaction type as one byte; it is given back as its decimal number
	public String changeToTransactionType(String terminalResponse) {
		// An empty answer throws StringIndexOutOfBoundsException. A first char of 0x11 turns into
		// "17" ahead of the rest.
		return (int) terminalResponse.charAt(0) + terminalResponse.substring(1);
	}
}
