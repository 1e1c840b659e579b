package terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Stand-in for the payment terminal, a device that is not rebuilt here. On BlueCove's emulated stack it
 * offers a serial port service and answers each request packet in one write: the request's type byte,
 * 0xFC, "00", then each field of the request with 0xFC before it (the closing '!' is not sent back).
 */
public class PaymentTerminal implements Runnable {
	static Logger logger = Logger.getLogger(PaymentTerminal.class.getName());

	public static void main(String[] args) {
		new PaymentTerminal().run();
	}

	// Serves one ECR connection after another until stopped
	public void run() {
		try {
			LocalDevice localDevice = LocalDevice.getLocalDevice();
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);
			StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector
					.open("btspp://localhost:" + new UUID(0x1101) + ";name=PaymentTerminal");
			logger.info("Payment terminal " + localDevice.getBluetoothAddress() + " waiting for the ECR");
			while (true) {
				serve(notifier.acceptAndOpen());
			}
		} catch (IOException e) {
			logger.info("Payment terminal stopped: " + e);
		}
	}

	// Answers each request until the ECR closes the connection
	private void serve(StreamConnection connection) throws IOException {
		try (InputStream input = connection.openInputStream(); OutputStream output = connection.openOutputStream()) {
			byte[] request = new byte[50000];
			int length;
			while ((length = input.read(request)) > 0) {
				byte[] answer = new byte[length + 3];
				answer[0] = request[0];
				answer[1] = (byte) 0xFC;
				answer[2] = '0';
				answer[3] = '0';
				answer[4] = (byte) 0xFC;
				System.arraycopy(request, 1, answer, 5, length - 2);
				output.write(answer);
				output.flush();
			}
		} finally {
			connection.close();
		}
	}
}
