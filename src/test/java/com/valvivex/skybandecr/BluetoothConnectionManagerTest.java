/*
 * Drives the Bluetooth path end to end: the ECR finds the terminal, connects, sends packed
 * requests and checks the decoded answers, then tries a bad request, a disconnect, an unknown
 * device and a second connection. Each test relies on the state the one before it leaves.
 */
package com.valvivex.skybandecr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.valvivex.impl.ECRBluetoothImpl;
import com.valvivex.impl.ECRImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import javax.bluetooth.RemoteDevice;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import terminal.PaymentTerminal;

// The ECR's jobs against the payment terminal stand-in, on BlueCove's emulated stack. The manager's
// state is static, so the tests share one connection and run in order.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BluetoothConnectionManagerTest {

	private final ECRImpl ecr = new ECRImpl();

	@BeforeAll
	static void startTerminal() throws Exception {
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		// The terminal runs on its own emulated stack, so the test's stack sees it as a remote
		// device.
		EmulatorTestsHelper.runNewEmulatorStack(new PaymentTerminal());
	}

	@AfterAll
	static void stopEmulator() {
		EmulatorTestsHelper.stopInProcessServer();
	}

	@Test
	@Order(1)
	void mainFindsConnectsAndPrintsTheAnswer() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is put back in finally, so a failing main cannot leave later tests writing into
		// this buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			BluetoothConnectionManager.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Log lines may go to the same output, so only main's own lines are looked for
		List<String> lines = printed.toString().lines().toList();
		assertTrue(lines.contains("1"));
		// The terminal echoes type byte 0x11, then 0xFC, "00" and the fields; the expected answer
		// shows 0x11 as 17 and each 0xFC as ';'.
		assertEquals("17;00;080921122113;32423423", lines.get(lines.size() - 1));
	}

	@Test
	@Order(2)
	void signatureComesBackAsTheLastField() throws Exception {
		assertEquals("17;00;080921122113;32423423;SIGNED", ecr.doBluetoothTransaction("080921122113;32423423!", 17, "SIGNED"));
	}

	@Test
	@Order(3)
	void unclosedRequestIsNotSent() throws Exception {
		// Without the closing '!' the packer yields zero bytes, and this string must come back
		// instead of an answer.
		assertEquals("RequestPacketError", ecr.doBluetoothTransaction("080921122113;32423423", 17, ""));
	}

	@Test
	@Order(4)
	void noTransactionAfterDisconnect() throws Exception {
		// The terminal accepts its next connection only after this one closes, which test 6
		// depends on.
		BluetoothConnectionManager.getEcrBluetoothImpl().disconnect();
		assertThrows(IOException.class, () -> ecr.doBluetoothTransaction("080921122113;32423423!", 17, ""));
	}

	@Test
	@Order(5)
	void deviceOutOfRangeIsNotConnected() throws Exception {
		// RemoteDevice's address constructor is protected, hence the empty subclass; no emulated
		// device has this address, so 1 means not connected.
		assertEquals(1, ecr.doBluetoothConnection(new RemoteDevice("0B1000000099") {}));
	}

	@Test
	@Order(6)
	void otherBluetoothClassRunsTwoTransactionsAndDisconnects() throws Exception {
		ECRBluetoothImpl bluetooth = ECRBluetoothImpl.getEcrBluetoothImpl();
		assertEquals(0, bluetooth.openConnection(bluetooth.getAllDevices().firstElement()));
		for (int i = 0; i < 2; i++) {
			assertEquals("17;00;080921122113;32423423", bluetooth.doBluetoothTransaction("080921122113;32423423!", 17, ""));
		}
		bluetooth.disconnect();
	}
}
