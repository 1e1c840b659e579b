package com.valvivex.skybandecr;

import java.nio.charset.StandardCharsets;

// Packs the ECR's requests for the payment terminal
public class CLibraryLoad {

	// The byte that stands for ';' between the fields of a packet
	private static final char SEPARATOR = '\u00fc';

	private static final CLibraryLoad instance = new CLibraryLoad();

	public static CLibraryLoad getInstance() {
		return instance;
	}

	// Type byte, the fields with their separators, the signature where there is one, then '!'
	public byte[] getPackData(String input, int transactionType, String signature) {
		// A request that is empty or not closed by '!' packs to nothing
		if (!input.endsWith("!")) {
			return new byte[0];
		}
		// For example, "100;7!" becomes "100", 0xFC, "7".
		String fields = input.substring(0, input.length() - 1).replace(';', SEPARATOR);
		if (!signature.isEmpty()) {
			fields += SEPARATOR + signature;
		}
		// Type 2 with "SIGNED" gives 0x02 "100" 0xFC "7" 0xFC "SIGNED!". A type above 255 has no
		// ISO-8859-1 byte and is sent as '?'.
		return ((char) transactionType + fields + "!").getBytes(StandardCharsets.ISO_8859_1);
	}
}
