/*
 * Encrypts and decrypts strings with one symmetric key, which is read from the key file or, when
 * the file is absent, generated and saved there. The constructor prepares one reused Cipher per
 * direction. encryptString yields Base64 ciphertext of the UTF-8 bytes, and decryptString reverses
 * those steps.
 */
package com.lantavel.app.marketing.security;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

class AES extends Encryptor {
	
	
	AES(String algorithm, String keyType, int keySize, String keyFolderPath) throws Exception{
		
		super(algorithm,keyType,keySize,keyFolderPath);

		// The base constructor keeps none of its arguments, so the fields are set here. getKey
		// needs algorithm and keyFolderPath, and generateKey needs keyType and keySize.
		this.keySize=keySize;
		this.keyType=keyType;
		this.algorithm=algorithm;
		this.keyFolderPath=keyFolderPath;
		
	        SecretKey key = getKey();

	        
	        // algorithm is the full transformation passed to Cipher.getInstance, while keyType
	        // only names the key generator's algorithm.
	        this.encryptCipher = Cipher.getInstance(this.algorithm);
	        this.encryptCipher.init(Cipher.ENCRYPT_MODE, key);
	 
	        this.decryptCipher = Cipher.getInstance(this.algorithm);
	        this.decryptCipher.init(Cipher.DECRYPT_MODE, key);

	}
	
	 @Override
	 String encryptString(String dataString) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException{
		 
        byte[] dataStringBytes = dataString.getBytes(characterEncoding);
        byte[] encryptedDataStringBytes = this.encryptCipher.doFinal(dataStringBytes);
        return this.base64Encoder.encodeToString(encryptedDataStringBytes);
    }
	 
	 @Override
	 String decryptString(String encodedEncryptedDataString) throws IOException, IllegalBlockSizeException, BadPaddingException {
		 
		byte[] encryptedDataStringBytes = this.base64Decoder.decode(encodedEncryptedDataString);
        byte[] dataStringBytes = this.decryptCipher.doFinal(encryptedDataStringBytes);
        return new String(dataStringBytes, characterEncoding);
    }

	@Override
	protected SecretKey generateKey() throws NoSuchAlgorithmException {
		KeyGenerator keyGenerator = KeyGenerator.getInstance(keyType);
		keyGenerator.init(this.keySize);
		return keyGenerator.generateKey();
	}
}
