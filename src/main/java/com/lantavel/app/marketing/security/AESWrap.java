/*
 * Encrypts and decrypts strings with a data key that is stored on disk only in wrapped form,
 * wrapped by the algorithm argument's cipher under the key from AESKeyUtil. The constructor
 * prepares wrap and unwrap ciphers, lets getKey read or create the wrapped bytes, unwraps them
 * into a keyType key and builds the two data ciphers from it.
 */
package com.lantavel.app.marketing.security;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class AESWrap extends Encryptor {
	
	private Cipher wrapCipher = null;
	private Cipher unwrapCipher = null;
	private SecretKey keyToWrap;
	private Key unwrappedKey;
	private byte[] wrappedKey;
	
	AESWrap(String algorithm, String keyType, int keySize, String keyFolderPath) throws Exception{
		
		super(algorithm,keyType,keySize,keyFolderPath);
		
		// Set before getKey, because the base constructor stores nothing and both getKey and
		// generateKey read these fields.
		this.keySize=keySize;
		this.keyType=keyType;
		this.algorithm=algorithm;
		this.keyFolderPath=keyFolderPath;

		SecretKey key = AESKeyUtil.getSecretKey();
		
		this.wrapCipher = Cipher.getInstance(this.algorithm);
		// The wrap cipher must be ready before getKey, since generateKey uses it when the key file
		// is absent.
		this.wrapCipher.init(Cipher.WRAP_MODE, key);
		
		this.unwrapCipher = Cipher.getInstance(this.algorithm);
		this.unwrapCipher.init(Cipher.UNWRAP_MODE, key);
		
		SecretKey wrapped = getKey();
		// getKey returns the stored wrapped bytes, not a usable key; only this unwrap yields the
		// data key.
		this.unwrappedKey = this.unwrapCipher.unwrap(wrapped.getEncoded(),this.keyType, Cipher.SECRET_KEY);

        this.encryptCipher = Cipher.getInstance(this.keyType);
        this.encryptCipher.init(Cipher.ENCRYPT_MODE, unwrappedKey);

        this.decryptCipher = Cipher.getInstance(this.keyType);
        this.decryptCipher.init(Cipher.DECRYPT_MODE, unwrappedKey);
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
	protected SecretKey generateKey() throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException  {
		KeyGenerator keyGenerator = KeyGenerator.getInstance(keyType);
		keyGenerator.init(this.keySize);
		// With AESWrap as algorithm and a 128-bit key, the wrapped result is 24 bytes, eight more
		// than the key.
		keyToWrap  = keyGenerator.generateKey();
		wrappedKey = this.wrapCipher.wrap(keyToWrap);
		return new SecretKeySpec(wrappedKey, 0, wrappedKey.length, keyType);
	}
}
