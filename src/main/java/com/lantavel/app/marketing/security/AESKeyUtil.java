package com.lantavel.app.marketing.security;

import java.util.HexFormat;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

//Key-encryption key under which AESWrap and AESRFC3211Wrap keep their data key wrapped:
//the system property keyEncryptionKey (hex) when set, else the built-in one

class AESKeyUtil {
	
	private static final String keyEncryptionKey = "4c616e746176656c9e3b17d28560af2c";
	
	/**
	 * The property is read on every call, so setting or clearing it changes the key from the next
	 * call on.
	 */
	static SecretKey getSecretKey() {
		// The hex must have an even number of digits or parseHex throws.
		return new SecretKeySpec(HexFormat.of().parseHex(System.getProperty("keyEncryptionKey", keyEncryptionKey)), "AES");
	}
}
