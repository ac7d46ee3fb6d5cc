package com.lantavel.app.marketing.security;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

//Built-in key-encryption key under which AESWrap and AESRFC3211Wrap keep their data key wrapped

class AESKeyUtil {
	
	private static final byte[] keyEncryptionKey = {(byte) 0x4c,(byte) 0x61,(byte) 0x6e,(byte) 0x74,(byte) 0x61,(byte) 0x76,(byte) 0x65,(byte) 0x6c,
			(byte) 0x9e,(byte) 0x3b,(byte) 0x17,(byte) 0xd2,(byte) 0x85,(byte) 0x60,(byte) 0xaf,(byte) 0x2c};
	
	static SecretKey getSecretKey() {
		return new SecretKeySpec(keyEncryptionKey, "AES");
	}
}
