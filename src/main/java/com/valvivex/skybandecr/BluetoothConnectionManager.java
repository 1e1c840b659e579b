/*
 * Finds nearby Bluetooth devices, connects to one and exchanges one request and reply over the
 * connection. getEcrBluetoothImpl keeps one shared instance, and the expected order on it is
 * getAllDevices, then openConnection, then doBluetoothTransaction, then disconnect. Discovery and
 * service search run in the background with this object as listener. The calling thread waits on
 * the static lock until a completion callback notifies it, and servicesDiscovered records the URL
 * that openConnection then opens. The device list, URL, agent and connection are static, but the
 * input and output streams belong to the instance that opened them.
 */
package com.valvivex.skybandecr;

import com.valvivex.base.ECRCore;
import com.valvivex.exception.MyException;
import com.valvivex.impl.ECRImpl;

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

public class BluetoothConnectionManager implements DiscoveryListener {
	static Logger logger = Logger.getLogger(BluetoothConnectionManager.class.getName());
	private static Vector<RemoteDevice> vecDevices = new Vector<>();
	/**
	 * Shared monitor: the two search methods wait on it and the completion callbacks notify it.
	 */
	private static Object lock = new Object();
	static String connectionURL = null;
	/**
	 * Replaced by every constructor call, so all instances use the agent fetched last.
	 */
	static DiscoveryAgent agent;
	static StreamConnection streamConnection;

	public static BluetoothConnectionManager getBluetoothConnectionManager() {
		return bluetoothConnectionManager;
	}

	public static void setBluetoothConnectionManager(BluetoothConnectionManager bluetoothConnectionManager) {
		BluetoothConnectionManager.bluetoothConnectionManager = bluetoothConnectionManager;
	}

	/**
	 * Stays null until getEcrBluetoothImpl creates an instance or the setter stores one.
	 */
	private static BluetoothConnectionManager bluetoothConnectionManager = null;
	/**
	 * Per-instance streams, set only by openConnection on this same object, so sendData and
	 * receiveData must be called on that instance.
	 */
	private InputStream input;
	private OutputStream output;

	// Constructor
	public BluetoothConnectionManager() {
		// Failures are printed and swallowed; agent then keeps whatever an earlier construction
		// set.
		try {
			logger.info("ObjectCreation");
			LocalDevice localDevice = LocalDevice.getLocalDevice();
			logger.info("Address: " + localDevice.getBluetoothAddress());
			logger.info("Name: " + localDevice.getFriendlyName());
			agent = localDevice.getDiscoveryAgent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Collects each remote Bluetooth device found during the inquiry

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// equals-based check keeps one entry per device even if discovery reports it again.
		if (!vecDevices.contains(btDevice)) {
			vecDevices.addElement(btDevice);
		}
	}

	public void inquiryCompleted(int discType) {
		logger.info("Inquiry Completed");
		synchronized (lock) {
			// Notifies regardless of discType, so getAllDevices also returns after an inquiry that
			// ended in error or was cancelled.
			lock.notify();
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		synchronized (lock) {
			// Notifies regardless of respCode; a search with no match leaves connectionURL null.
			lock.notify();
		}
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		// When several records carry a URL, the last one wins; records without one leave the URL
		// unchanged.
		for (int i = 0; i < servRecord.length; i++) {
			String url = servRecord[i].getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
			logger.info("URL:" + url);
			if (url == null) {
				continue;
			}
			connectionURL = url;
			// The attribute id requested in openConnection's attrIds; its value is used only in
			// the log line.
			DataElement serviceName = servRecord[i].getAttributeValue(0x0100);
			if (serviceName != null) {
				logger.info("service " + serviceName.getValue() + " found " + connectionURL);
			} else {
				logger.info("service found " + connectionURL);
			}
		}
	}

	public static BluetoothConnectionManager getEcrBluetoothImpl() {
		// The first call creates and stores the instance; later calls return that stored object
		// unless the setter has replaced it.
		if (bluetoothConnectionManager == null) {
			setBluetoothConnectionManager(new BluetoothConnectionManager());
			return getBluetoothConnectionManager();
		}

		return getBluetoothConnectionManager();
	}

	public Vector<RemoteDevice> getAllDevices() throws BluetoothStateException {
		logger.info("Starting device inquiry...");
		// Each inquiry starts from an empty list; callbacks go to this instance, whose state is static.
		vecDevices.clear();
		try {
			synchronized (lock) {
				// Started under the lock, so inquiryCompleted cannot notify before the wait begins
				agent.startInquiry(DiscoveryAgent.GIAC, this);
				lock.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		logger.info("Device Inquiry Completed. ");
		// Returns the live static Vector; after an interrupted wait it holds only the devices
		// found so far.
		return vecDevices;
	}

	// Open A Connection
	public int openConnection(RemoteDevice remoteDevice) throws IOException {
		// Returns 0 when the streams are open and 1 when the wait is interrupted or no URL was
		// found; Connector.open errors are thrown as IOException.
		UUID[] uuidSet = new UUID[1];
		uuidSet[0] = new UUID(0x0100);
		int[] attrIds = new int[] { 0x0100 };
		logger.info("\nSearching for service...");
		// The URL is static, so one from an earlier search is cleared before this device's search
		connectionURL = null;
		try {
			synchronized (lock) {
				// Started under the lock, so the completion callback cannot notify before this wait
				agent.searchServices(attrIds, uuidSet, remoteDevice, this);
				lock.wait();
			}
		} catch (InterruptedException e) {
			return 1;
		}
		if (connectionURL == null) {
			logger.info("Device does not support Simple SPP Service.");
			return 1;
		}

		// Any previous static connection is overwritten without being closed here.
		streamConnection = (StreamConnection) Connector.open(connectionURL);
		this.output = streamConnection.openOutputStream();
		this.input = streamConnection.openInputStream();
		return 0;
	}

	// Do bluetooth Transaction
	public String doBluetoothTransaction(String input, int transactionType, String signature)
			throws IOException, MyException, InterruptedException {
		logger.info("-->Enter ECRBluetooth:: doBluetoothTransaction method: ");
		String terminalResponse = "";

		// The request is packed by CLibraryLoad; an empty result returns "RequestPacketError"
		// before anything is written.
		byte[] packData = CLibraryLoad.getInstance().getPackData(input, transactionType, signature);
		if (packData.length == 0) {
			return "RequestPacketError";
		}
		sendData(packData);
		// Blocks until the terminal sends something back on the same connection.
		terminalResponse = receiveData();

		// The reply was decoded with the platform default charset, so os.name decides which
		// character is mapped to ";"; other systems leave the text as it is.
		String osType = System.getProperty("os.name");

		if (osType.contains("Linux")) {
			terminalResponse = terminalResponse.replace("\ufffd", ";");
		} else if (osType.contains("Windows")) {
			terminalResponse = terminalResponse.replace("\u00fc", ";");
		}

		terminalResponse = new ECRImpl().changeToTransactionType(terminalResponse);
		logger.info("TerminalResponse:" + terminalResponse);
		logger.info("<--Exit ECRBluetooth :: doBluetoothTransaction method: ");
		return terminalResponse;
	}

	// Send Data
	public void sendData(byte[] packData) throws IOException {
		logger.info("BluetoothConnectionManager | SendData | Entering");
		logger.info("OutStream: " + output);
		// output is null until openConnection has succeeded on this instance.
		output.write(packData);
		output.flush();
		logger.info("BluetoothConnectionManager | SendData | Exiting");
	}

	// Receive Data
	public String receiveData() throws IOException, InterruptedException, MyException {
		logger.info("BluetoothConnectionManager | Receive | Entering");
		logger.info("InputStream: " + input);
		logger.info("AfterInput" + input);
		int noOfBytesRead = 0;
		byte[] responseBytes = new byte[50000];
		// One read call of up to 50000 bytes; a reply that arrives in several chunks is cut to the
		// first one. For example, 64 bytes read yields a 64-character-or-fewer string.
		noOfBytesRead = input.read(responseBytes, 0, responseBytes.length);
		logger.info("NoOfBytesRead:" + noOfBytesRead);
		// A return of -1 means end of stream and is reported as an IOException without a message.
		if (noOfBytesRead <= 0) {
			logger.info("IOException:" + noOfBytesRead);
			throw new IOException();
		}

		byte[] finalResponse = new byte[noOfBytesRead];
		System.arraycopy(responseBytes, 0, finalResponse, 0, noOfBytesRead);
		String terminalResponse = new String(finalResponse);
		logger.info("BluetoothConnectionManager | Receive | Exiting");
		return terminalResponse;
	}

	/**
	 * Demo run: lists devices through ECRImpl, connects to the first one and sends a sample
	 * request of type 17 with an empty signature. With no devices, elementAt(0) throws and the
	 * catch prints it.
	 */
	public static void main(String[] args) {
		try {
			ECRCore ecr = new ECRImpl();
			Vector<RemoteDevice> vc = ecr.getAllBluetoothDevices();
			System.out.println(vc.size());
			for (int i = 0; i < vc.size(); i++) {
				RemoteDevice remoteDevice = vc.elementAt(i);
				logger.info(remoteDevice.getBluetoothAddress() + "----" + remoteDevice.getFriendlyName(true));
			}
			RemoteDevice remoteDevice = vc.elementAt(0);
			ecr.doBluetoothConnection(remoteDevice);
			String response = ecr
					.doBluetoothTransaction("080921122113;32423423!", 17, "");
			System.out.println(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Do Bluetooth Disconnection
	public void disconnect() throws IOException {
		// Guarded only by the static streamConnection, while input and output are this instance's
		// fields.
		if (streamConnection != null) {
			input.close();
			output.close();
			streamConnection.close();

		}
	}
}
