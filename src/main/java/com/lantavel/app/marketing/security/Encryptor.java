/*
 * Base for the string encryptors: subclasses prepare encryptCipher and decryptCipher and supply
 * generateKey. getKey keeps one key per algorithm in a hex text file under an EncryptionKeys
 * folder, reading the file if it exists and otherwise generating a key and writing it. A subclass
 * must assign algorithm, keyType, keySize and keyFolderPath, and set up anything generateKey
 * relies on, before it calls getKey.
 */
package com.lantavel.app.marketing.security;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import java.util.Arrays;
import java.util.Base64;

abstract class Encryptor{
	
	protected final byte[] salt           	= {0x00,0x00,0x00,0x00,0x00, 0x00,0x00,0x00};
	protected final String characterEncoding = "UTF-8";
	
	private String fileSeparator = System.getProperty("file.separator");
	protected String keyFolderPath;
	
	protected String keyType			= null;
	protected int keySize;
	protected String algorithm			= null;
	
	protected Cipher encryptCipher 		= null;
	protected Cipher decryptCipher 		= null;
	protected Base64.Encoder base64Encoder = Base64.getEncoder();
	/**
	 * The MIME decoder skips line separators and other characters outside the Base64 alphabet, so
	 * line-wrapped ciphertext still decodes.
	 */
	protected Base64.Decoder base64Decoder = Base64.getMimeDecoder();
	
	Encryptor(String algorithm,String keyType, int keySize, String keyFolderPath) {}
	
	abstract String encryptString(String dataString) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException;

	abstract String decryptString(String encodedEncryptedDataString) throws IOException, IllegalBlockSizeException, BadPaddingException;

	protected abstract SecretKey generateKey() throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException ;
	
	protected SecretKey getKey() throws Exception{
		SecretKey key=null;
		String filepath=null;
		try{
			checkForEncryptionFolder();
			filepath = keyFolderPath+fileSeparator+algorithm+"Key.txt";
			File file = new File(filepath);
			
			if (file.exists()){
				key = readFromEncryptionKeyFile(filepath);
			}else
				key = createEncryptionKeyToFile(filepath);
			
		} catch (Exception ex) {
			throw new Exception("Error in Encrypter getKey :"+ex.getMessage());
		}

		return key;
	}

	/**
	 * Rewrites keyFolderPath in place to the EncryptionKeys subfolder and creates that folder if
	 * needed. mkdir creates only the last level, so the parent must already exist.
	 */
	private void  checkForEncryptionFolder() throws Exception{
		
		// Without a folder, the prefix of java.home before its first separator is used. For
		// example, C:\Java\jre gives C:, so keys go to C:\EncryptionKeys.
		if (keyFolderPath == null)
			keyFolderPath = System.getProperty("java.home").substring(0,System.getProperty("java.home").indexOf(fileSeparator));
		
		if (keyFolderPath.endsWith(fileSeparator))
			keyFolderPath = keyFolderPath.substring(0,keyFolderPath.length()-1);
		
			keyFolderPath = keyFolderPath + fileSeparator + "EncryptionKeys";
			
			File keyFolder = new File(keyFolderPath);

		if (!keyFolder.exists()){
			boolean result = keyFolder.mkdir();
			if(!result){
				throw new Exception(
						"Failed to create EncryptionKeys directory. "+ keyFolder.getAbsolutePath());
			}
		}
	}
	
	private SecretKey readFromEncryptionKeyFile(String filepath)  throws Exception{
		
		SecretKey key=null;
		BufferedReader br = new BufferedReader(new FileReader(filepath));
		
		try {
		    StringBuilder sb = new StringBuilder();
		    String line = br.readLine();

		    while (line != null) {
		        sb.append(line);
		        line = br.readLine();
		    }
		    // The lines are joined and parsed as one signed hex number, the form that
		    // createEncryptionKeyToFile writes.
		    byte[] keyBytes = new BigInteger(sb.toString(),16).toByteArray();
		    //The hex is signed, so a key's leading zero or sign bytes may be missing: restore them, key lengths being multiples of 8 bytes
		    byte[] fullKeyBytes = new byte[(keyBytes.length + 7) / 8 * 8];
		    // Pad bytes copy the sign. A stored key starting FF 80 comes back as 15 bytes starting
		    // 80, so the fill restores FF and the copy fills the last 15 of the 16 bytes.
		    Arrays.fill(fullKeyBytes, keyBytes[0] < 0 ? (byte) -1 : (byte) 0);
		    System.arraycopy(keyBytes, 0, fullKeyBytes, fullKeyBytes.length - keyBytes.length, keyBytes.length);
		    // The spec is labelled with algorithm, not keyType; the subclasses only use its
		    // encoded bytes.
		    key = new SecretKeySpec(fullKeyBytes, algorithm);
		    
		} finally {
		    br.close();
		}

		return key;
	}
	
	private SecretKey createEncryptionKeyToFile(String filepath){
		Writer output = null;
		
		SecretKey key=null;
		try {
			output = new BufferedWriter(new FileWriter(filepath));
			// Failures are printed, not thrown, so the result is null when generateKey fails.
			key = this.generateKey();
			output.write(new BigInteger(key.getEncoded()).toString(16));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if(output!=null){
					output.close();
					if(!System.getProperty("os.name").startsWith("Windows")){
						//Its a Unix System
						Runtime.getRuntime().exec(new String[] {"chmod", "400", filepath});
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	    }

		return key;
	}
}
