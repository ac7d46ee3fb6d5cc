/*
 * Encrypts and decrypts strings with a data key that is kept on disk only in doubly wrapped form.
 * It is wrapped first with AESWrap under the AESKeyUtil key, then by an RFC 3211 wrap engine
 * running AES under that same key. The constructor builds both layers, lets getKey read or create
 * the stored form, then removes the layers in reverse order to get the data key for the two data
 * ciphers.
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

import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.engines.RFC3211WrapEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

//Wrap the key using RFC 3211 Wrap

class AESRFC3211Wrap extends Encryptor {
	
	private Cipher wrapCipher					= null;
	private Cipher unwrapCipher					= null;
	private RFC3211WrapEngine engine			= null;
	
	/**
	 * Intermediate values from generateKey; they are filled only when this instance had to create
	 * the key file.
	 */
	private SecretKey keyToWrap;
	private Key unwrappedKey;
	private byte[] wrappedKey;
	private byte[] engineWrappedKey;
	private byte[] engineUnwrappedKey;
	
	AESRFC3211Wrap(String algorithm, String keyType, int keySize, String keyFolderPath) throws Exception{
		
		super(algorithm,keyType,keySize,keyFolderPath);

		this.keySize=keySize;
		this.keyType=keyType;
		this.algorithm=algorithm;
		this.keyFolderPath=keyFolderPath;
		
		SecretKey key = AESKeyUtil.getSecretKey();
		
		// The engine gets the raw bytes of the AESKeyUtil key together with a 16-byte IV array,
		// which is the AES block size.
		ParametersWithIV engineParameters = new ParametersWithIV(new KeyParameter(key.getEncoded()), new byte[16]);
		this.engine = new RFC3211WrapEngine(new AESFastEngine());
		// The engine is put in wrap mode before getKey, because generateKey calls engine.wrap when
		// no key file exists yet.
		this.engine.init(true, engineParameters);
		
		this.wrapCipher = Cipher.getInstance("AESWrap");
		this.wrapCipher.init(Cipher.WRAP_MODE, key);
		
		this.unwrapCipher = Cipher.getInstance("AESWrap");
		this.unwrapCipher.init(Cipher.UNWRAP_MODE, key);
		
		SecretKey wrapped = getKey();
		
		// The engine is switched to unwrap mode only after getKey has finished. The outer RFC 3211
		// layer is then removed first and the inner AESWrap layer second, the reverse of
		// generateKey.
		this.engine.init(false, engineParameters);
		this.engineUnwrappedKey = this.engine.unwrap(wrapped.getEncoded(), 0,wrapped.getEncoded().length);
		this.unwrappedKey = this.unwrapCipher.unwrap(this.engineUnwrappedKey,this.keyType, Cipher.SECRET_KEY);
		
		// Here keyType, not algorithm, is the data transformation; algorithm only shapes the key
		// file name through getKey.
		this.encryptCipher = Cipher.getInstance(this.keyType);
		this.encryptCipher.init(Cipher.ENCRYPT_MODE, this.unwrappedKey);

		this.decryptCipher = Cipher.getInstance(this.keyType);
		this.decryptCipher.init(Cipher.DECRYPT_MODE, this.unwrappedKey);
	}
	
	@Override
    String encryptString(String dataString) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException{
       byte[] dataStringBytes = dataString.getBytes(characterEncoding);
       byte[] encryptedDataStringBytes = this.encryptCipher.doFinal(dataStringBytes);
       String encodedEncryptedDataString = this.base64Encoder.encodeToString(encryptedDataStringBytes);
       System.out.println("Encoded encrypted data string ..["+encodedEncryptedDataString+"]");
       return encodedEncryptedDataString;
    }
 
    @Override
    String decryptString(String encodedEncryptedDataString) throws IOException, IllegalBlockSizeException, BadPaddingException {
    	byte[] encryptedDataStringBytes = this.base64Decoder.decode(encodedEncryptedDataString);
        byte[] dataStringBytes = this.decryptCipher.doFinal(encryptedDataStringBytes);
        
        String recoveredDataString = new String(dataStringBytes, characterEncoding);
        System.out.println("Encoded decrypted data string ..["+recoveredDataString+"]");
        
        return recoveredDataString;
    }

	@Override
	protected SecretKey generateKey() throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException  {
		KeyGenerator keyGenerator = KeyGenerator.getInstance(keyType);
		keyGenerator.init(this.keySize);
		// With keyType AES and keySize 128, the 16-byte key becomes 24 bytes after AESWrap and is
		// then wrapped again by the engine. The SecretKeySpec only carries those bytes so that
		// getKey can write them as hex.
		keyToWrap  = keyGenerator.generateKey();
		wrappedKey = this.wrapCipher.wrap(keyToWrap);
		engineWrappedKey = this.engine.wrap(wrappedKey,0,wrappedKey.length);
		return new SecretKeySpec(engineWrappedKey, 0, engineWrappedKey.length, keyType);
	}
}
