/*
 * Command-line entry point that builds a LoyaltyEncryptor for the named algorithm, optionally with
 * a key folder. It decrypts the given file in FILE or VALUES mode and prints every value of the
 * returned map. Any exception, including too few arguments, ends as one "Error in Decryption"
 * line.
 */
package com.lantavel.app.marketing.security;

import java.util.Map;

public class DecryptLoyalty {

	public static void main(String[] args) {

		/*args[0] = Filename
		args[1] = Algorithm.
		args[2] = Method either file or input
		args[3] = Optional - Path to store key*/
		try {
			if(args.length > 4 || args[0] == null || args[1] == null){
				throw new Exception("Invalid Inputs.");
			}
			
			// Enum valueOf throws IllegalArgumentException for an unknown name, so that case
			// reaches the catch block.
			if(LoyaltyEncryptor.EncryptionAlgorithms.valueOf(args[1])==null){
				throw new Exception("Algorithm not supported.");
			}
			Map<String,String> decryptedValues = null;
			
			if(args[2] !=null && args[2].equalsIgnoreCase("file")){
				LoyaltyEncryptor lencryptor;
				if(args.length < 4 || args[3] == null){
					lencryptor = new LoyaltyEncryptor(LoyaltyEncryptor.EncryptionAlgorithms.valueOf(args[1]));
				}else{
					lencryptor = new LoyaltyEncryptor(LoyaltyEncryptor.EncryptionAlgorithms.valueOf(args[1]), args[3]);	
				}
				decryptedValues = lencryptor.decryptFile(args[0],LoyaltyEncryptor.EncryptionMode.FILE);
			}else{
				LoyaltyEncryptor lencryptor;
				// With exactly three arguments no key folder is given; otherwise args[3] is used.
				if(args.length == 3){
					lencryptor = new LoyaltyEncryptor(LoyaltyEncryptor.EncryptionAlgorithms.valueOf(args[1]));
				}else{
					lencryptor = new LoyaltyEncryptor(LoyaltyEncryptor.EncryptionAlgorithms.valueOf(args[1]), args[3]);	
				}
				
				decryptedValues = lencryptor.decryptFile(args[0],LoyaltyEncryptor.EncryptionMode.VALUES);
			}
			for(String value:decryptedValues.values()){
				System.out.println(value);
			}
		} catch (Exception e) {
			System.out.println("Error in Decryption " + e.getMessage());
		}
	}
}
