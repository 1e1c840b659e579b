package com.valvivex.skybandecr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valvivex.impl.ECRImpl;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

// The request packet that the ECR sends, and the type byte of the answer it reads
class PacketRulesTest {

	private static byte[] bytes(String packet) {
		return packet.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void packsTypeByteFieldsWithSeparatorsAndSignature() {
		CLibraryLoad packer = CLibraryLoad.getInstance();
		assertArrayEquals(bytes("\u0011080921122113\u00fc32423423!"), packer.getPackData("080921122113;32423423!", 17, ""));
		assertArrayEquals(bytes("\u0002100\u00fc7\u00fcSIGNED!"), packer.getPackData("100;7!", 2, "SIGNED"));
	}

	@Test
	void packsNothingForAnEmptyOrUnclosedRequest() {
		assertEquals(0, CLibraryLoad.getInstance().getPackData("", 17, "").length);
		assertEquals(0, CLibraryLoad.getInstance().getPackData("080921122113;32423423", 17, "").length);
	}

	@Test
	void answerStartsWithTheTransactionTypeNumber() {
		assertEquals("17;00;080921122113", new ECRImpl().changeToTransactionType("\u0011;00;080921122113"));
	}
}
