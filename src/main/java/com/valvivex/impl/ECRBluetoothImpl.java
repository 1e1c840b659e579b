/*
 * Finds nearby Bluetooth devices, opens a stream connection to one of them, sends one packed
 * request and reads one reply. getAllDevices and openConnection each start a background search
 * with the static listener bl, then block on a shared lock until a completion callback notifies
 * it. servicesDiscovered writes the connection URL that openConnection reads. The device list,
 * URL, agent and streams are all static, so every instance shares them. doBluetoothTransaction
 * relies on an earlier openConnection that returned 0, and disconnect closes what that call
 * opened.
 */
package com.valvivex.impl;

import com.valvivex.skybandecr.CLibraryLoad;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.logging.Logger;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class ECRBluetoothImpl implements DiscoveryListener {
	
	Logger logger = Logger.getLogger(ECRBluetoothImpl.class.getName());
	/**
	 * Filled by deviceDiscovered and cleared when each inquiry starts; getAllDevices returns this
	 * same object, so a later inquiry empties what callers hold.
	 */
	private static Vector<RemoteDevice> vecDevices = new Vector<>();
	/**
	 * Monitor that getAllDevices and openConnection wait on and that inquiryCompleted and
	 * serviceSearchCompleted notify.
	 */
	private static Object lock = new Object();
	static String connectionURL = null;
	static DiscoveryAgent agent;
	static StreamConnection streamConnection;
	/**
	 * Built during class initialisation, which runs the constructor and sets agent; it is the
	 * listener handed to startInquiry and searchServices.
	 */
	static ECRBluetoothImpl bl=new ECRBluetoothImpl();
	private static InputStream input;
	private static OutputStream output;

	// Constructor
	public ECRBluetoothImpl() {
		// Every construction fetches the local device again and overwrites the shared static
		// agent; if that fails, agent keeps its previous value.
		try {
			LocalDevice localDevice = LocalDevice.getLocalDevice();
			logger.info("Address: " + localDevice.getBluetoothAddress());
			logger.info("Name: " + localDevice.getFriendlyName());
			agent = localDevice.getDiscoveryAgent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new instance on each call, but it still works on the same static state.
	 */
	public static ECRBluetoothImpl getEcrBluetoothImpl() {
		return new ECRBluetoothImpl();
	}
	// Collects each remote Bluetooth device found during the inquiry
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// contains compares with equals, so a device reported twice is kept only once.
		if (!vecDevices.contains(btDevice)) {
			vecDevices.addElement(btDevice);
		}
	}

	public void inquiryCompleted(int discType) {
		logger.info("Inquiry Completed");
		synchronized (lock) {
			// Wakes the waiter in getAllDevices whatever discType says, so an inquiry that ends in
			// error or is cancelled still returns.
			lock.notify();
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		synchronized (lock) {
			// Wakes openConnection whatever respCode is; a search that found nothing leaves
			// connectionURL null, which openConnection reports as 1.
			lock.notify();
		}
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		for (int i = 0; i < servRecord.length; i++) {
			// The last record with a URL wins; records with no URL leave it as it is.
			String url = servRecord[i].getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
			logger.info("URL:" + url);
			if (url == null) {
				continue;
			}
			connectionURL = url;
			// Reads the same attribute id that openConnection asks for in attrIds; the value is
			// only logged.
			DataElement serviceName = servRecord[i].getAttributeValue(0x0100);
			if (serviceName != null) {
				logger.info("service " + serviceName.getValue() + " found " + connectionURL);
			} else {
				logger.info("service found " + connectionURL);
			}
		}
	}

	public Vector<RemoteDevice> getAllDevices() throws BluetoothStateException {
		logger.info("Starting device inquiry...");
		// The inquiry runs in the background and starts from an empty list; it is started under the
		// lock, so the wait below cannot miss inquiryCompleted's notify.
		vecDevices.clear();
		try {
			synchronized (lock) {
				agent.startInquiry(DiscoveryAgent.GIAC, bl);
				lock.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		logger.info("Device Inquiry Completed. ");
		// If the wait is interrupted, the devices collected so far are returned.
		return vecDevices;
	}

	// Open A Connection
	public int openConnection(RemoteDevice remoteDevice) throws IOException {
		// Returns 0 once both streams are open. It returns 1 if the wait is interrupted or no
		// record gave a URL, and IOException from Connector.open goes to the caller.
		UUID[] uuidSet = new UUID[1];
		uuidSet[0] = new UUID(0x0100);
		int[] attrIds = new int[] { 0x0100 };
		logger.info("\nSearching for service...");
		// The URL is static, so one left from an earlier search is cleared first
		connectionURL = null;
		try {
			synchronized (lock) {
				agent.searchServices(attrIds, uuidSet, remoteDevice, bl);
				lock.wait();
			}
		} catch (InterruptedException e) {
			return 1;
		}
		if (connectionURL == null) {
			logger.info("Device does not support Simple SPP Service.");
			return 1;
		}

		// Uses the URL from the last record that had one; the new streams replace any earlier
		// connection's streams in the static fields.
		streamConnection = (StreamConnection) Connector.open(connectionURL);
		output = streamConnection.openOutputStream();
		input = streamConnection.openInputStream();
		return 0;
	}

	// Do bluetooth Transaction
	public String doBluetoothTransaction(String input, int transactionType, String signature) throws IOException {
		String terminalResponse = "";
		// An empty packed array gives the fixed string "RequestPacketError" and sends nothing.
		byte[] packData = CLibraryLoad.getInstance().getPackData(input, transactionType, signature);
		if (packData.length == 0) {
			return "RequestPacketError";
		}

		// A fresh instance is used here, but it reads the static streams, so openConnection
		// must have succeeded first.
		terminalResponse = new ECRBluetoothImpl().sendData(packData);
		// sendData decodes with the platform default charset, so os.name decides which character
		// becomes ";"; on other systems the text is left unchanged.
		String osType = System.getProperty("os.name");
		if(osType.contains("Linux")) {
			terminalResponse=  terminalResponse.replace("\ufffd", ";");
		}else if(osType.contains("Windows")) {
			terminalResponse=  terminalResponse.replace("\u00fc", ";");
		}
		terminalResponse=new ECRImpl().changeToTransactionType(terminalResponse);
		logger.info("TerminalResponse:" + terminalResponse);
		return terminalResponse;

	}
	/**
	 * Makes a single read of at most 50000 bytes, so only what arrives in that first read is
	 * returned; for example, 120 bytes read gives a 120-byte copy decoded to text.
	 */
	private String sendData(byte[] in)throws IOException {
		
		output.write(in);
		output.flush();
		int noOfBytesRead = 0;
		byte[] responseBytes = new byte[50000];
		noOfBytesRead = input.read(responseBytes, 0, responseBytes.length);
		// read gives -1 at end of stream, which becomes an IOException with no message.
		if (noOfBytesRead <= 0) {
			
			throw new IOException();
		}
		byte[] finalResponse = new byte[noOfBytesRead];
		System.arraycopy(responseBytes, 0, finalResponse, 0, noOfBytesRead);
		return new String(finalResponse);
	}

	// Do Bluetooth Disconnection
	public void disconnect() throws IOException {
		// Only streamConnection is checked; the fields keep their references after closing, so a
		// second call closes the same objects again.
		if (streamConnection != null) {
			input.close();
			output.close();
			streamConnection.close();
		}
	}
}
