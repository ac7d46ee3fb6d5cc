/*
 * Tests the encrypt and decrypt command-line programs and the LoyaltyEncryptor library calls
 * against key files written into a temporary folder. Each test builds an EncryptionKeys folder
 * with writeKey, runs a program's main through run to capture what it prints, then checks the
 * rewritten file and the printed text. The AES tests store the key itself in hex, while the wrap
 * tests store a wrapped key. They rely on the keyEncryptionKey system property being unset except
 * inside the one try block that sets it.
 */
package com.lantavel.app.marketing.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

import com.lantavel.app.marketing.security.LoyaltyEncryptor.EncryptionAlgorithms;

class LoyaltyEncryptorTest {
	
	//Fixed key files (a wrong key passes the padding check about once in 256)
	private static final String AES_KEY = "0fabf4db4fc9e28984e52b5d08b5f9df";
	/**
	 * Serves both as a second AES key file, so decryption can be tried under the wrong key, and as
	 * a replacement key-encryption key.
	 */
	private static final String OTHER_AES_KEY = "7a90e6ae138d47be28bf5ebd06800e4c";
	/**
	 * The values test expects its cipher text to stay on one line of at least 88 characters, so no
	 * line break may be put into long cipher text.
	 */
	private static final String LONG_SECRET = "a secret longer than fifty-seven characters, whose cipher text passes 76";
	//32 to 47 bytes, so its cipher text has no '='
	private static final String UNKEYED_SECRET = "a secret that stands with no key";
	
	/**
	 * A fresh folder for each test, so no key file or key generated on first use carries over
	 * between tests.
	 */
	@TempDir
	Path keyFolder;
	
	/**
	 * Lays out folder/EncryptionKeys/<algorithm>Key.txt, the path checked after first use, and
	 * returns the folder so it can be passed straight on as the key-folder argument.
	 */
	private static Path writeKey(Path folder, String algorithm, String hex) throws Exception {
		Files.createDirectories(folder.resolve("EncryptionKeys"));
		Files.writeString(folder.resolve("EncryptionKeys").resolve(algorithm + "Key.txt"), hex);
		return folder;
	}
	
	/**
	 * Restores System.out in finally even when the program throws, so a failing run can't swallow
	 * later tests' output.
	 */
	private static String run(Consumer<String[]> program, String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			program.accept(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}
	
	@Test
	void valuesModeEncryptsEachMarkedValueInPlaceAndALaterRunPrintsThem() throws Exception {
		writeKey(keyFolder, "AES", AES_KEY);
		Path file = Files.writeString(keyFolder.resolve("db.properties"),
				"db.user=admin\ndb.password=ENCRYPT{secret}\nENCRYPT{" + UNKEYED_SECRET + "}\nlong=ENCRYPT{" + LONG_SECRET + "}\n");
		
		run(EncryptLoyalty::main, file.toString(), "AES", "values", keyFolder.toString());
		
		List<String> lines = Files.readAllLines(file);
		assertEquals(4, lines.size());
		assertEquals("db.user=admin", lines.get(0));
		// The value after the key keeps its prefix and gets DECRYPT{...} in place of ENCRYPT{...}.
		assertTrue(lines.get(1).matches("db\\.password=DECRYPT\\{[A-Za-z0-9+/=]+\\}"), lines.get(1));
		// A marker that fills the whole line is converted too.
		assertTrue(lines.get(2).matches("DECRYPT\\{[A-Za-z0-9+/]+\\}"), lines.get(2));
		assertTrue(lines.get(3).matches("long=DECRYPT\\{[A-Za-z0-9+/=]{88,}\\}"), lines.get(3));
		assertFalse(lines.get(1).contains("secret"));
		
		String printed = run(DecryptLoyalty::main, file.toString(), "AES", "values", keyFolder.toString());
		// Decryption in values mode prints each plain value on its own line, in file order.
		assertEquals(List.of("secret", UNKEYED_SECRET, LONG_SECRET), printed.lines().toList());
	}
	
	@Test
	void fileModeTurnsTheWholeFileIntoOneCipherTextAndBack() throws Exception {
		writeKey(keyFolder, "AES", AES_KEY);
		String content = "first line\ndb.password=secret\n" + LONG_SECRET + "\n";
		Path file = Files.writeString(keyFolder.resolve("notes.txt"), content);
		
		run(EncryptLoyalty::main, file.toString(), "AES", "file", keyFolder.toString());
		assertTrue(Files.readString(file).matches("[A-Za-z0-9+/=]+"));
		
		// The printed text is the file content plus one extra line break after it.
		assertEquals(content + "\n", run(DecryptLoyalty::main, file.toString(), "AES", "file", keyFolder.toString()));
	}
	
	//Each key file holds the data key 0415263748596a7b8c9daebfd0e1f203, kept wrapped under AESKeyUtil's key
	@ParameterizedTest
	@CsvSource({
		"AESWrap, 2b10c31c8bed40aed3b7473e927d85cf7e38e3b0f28615d9",
		"AESRFC3211Wrap, 22c9ca142f7157c9243a9758e5f0cd1b837b740012a2c9bb499ae8bc4c8da8a4"})
	void wrapAlgorithmsUnwrapTheStoredKeyInEachRun(String algorithm, String wrappedKey) throws Exception {
		writeKey(keyFolder, algorithm, wrappedKey);
		Path file = Files.writeString(keyFolder.resolve("db.properties"), "db.password=ENCRYPT{secret}\n");
		
		run(EncryptLoyalty::main, file.toString(), algorithm, "values", keyFolder.toString());
		//The cipher text of "secret" under that data key
		assertEquals("db.password=DECRYPT{BEFwj6JUhfSRBHfvbmn0UQ==}", Files.readString(file).trim());
		
		List<String> printed = run(DecryptLoyalty::main, file.toString(), algorithm, "values", keyFolder.toString()).lines().toList();
		// Only the last printed line is checked, since decryption may print other lines before the
		// value.
		assertEquals("secret", printed.get(printed.size() - 1));
		
		System.setProperty("keyEncryptionKey", OTHER_AES_KEY);
		try {
			// With a different key-encryption key the stored wrapped key can't be unwrapped, so
			// building the encryptor must fail.
			assertThrows(Exception.class, () -> new LoyaltyEncryptor(EncryptionAlgorithms.valueOf(algorithm), keyFolder.toString()));
		} finally {
			// Cleared here because every later wrap test, and AESKeyUtil, falls back to the
			// built-in key only when the property is unset.
			System.clearProperty("keyEncryptionKey");
		}
	}
	
	//Key files as the program writes them for keys 007f2233..eeff and ff802233..eeff, and "secret" under each
	@ParameterizedTest
	@CsvSource({
		"7f2233445566778899aabbccddeeff, 4njIDrYbMzlFLCnXuYkfkQ==",
		"-7fddccbbaa99887766554433221101, 9uiSs++btSdiWMtJa9V7wg=="})
	void keyFilesReadBackWholeWhenTheHexDropsLeadingBytes(String keyFile, String cipherText) throws Exception {
		// The first key file has 30 hex digits (15 bytes), and the second has a minus sign. The
		// fixed cipher texts prove that both still read back as the full 16-byte keys named above.
		assertEquals(cipherText, new LoyaltyEncryptor(EncryptionAlgorithms.AES, writeKey(keyFolder, "AES", keyFile).toString()).encryptString("secret"));
	}
	
	@ParameterizedTest
	@EnumSource(EncryptionAlgorithms.class)
	void libraryCallsRoundTripUnderAKeyGeneratedAndKeptOnFirstUse(EncryptionAlgorithms algorithm) throws Exception {
		LoyaltyEncryptor encryptor = new LoyaltyEncryptor(algorithm, keyFolder.toString());
		// No key file existed, so the constructor generated and wrote one. The pattern allows the
		// same signed hex form as the files above.
		assertTrue(Files.readString(keyFolder.resolve("EncryptionKeys").resolve(algorithm + "Key.txt")).matches("-?[0-9a-f]+"));
		
		assertEquals(LONG_SECRET, encryptor.decryptString(encryptor.encryptString(LONG_SECRET)));
		
		String bracketed = encryptor.encryptStringsWithBracket("db.password=ENCRYPT{secret}");
		assertTrue(bracketed.matches("db\\.password=DECRYPT\\{[A-Za-z0-9+/=]+\\}"), bracketed);
		// Only the plain value comes back, without the "db.password=" prefix.
		assertEquals("secret", encryptor.decryptStringsWithBracket(bracketed));
	}
	
	@Test
	void errorAnswers() throws Exception {
		String folder = writeKey(keyFolder, "AES", AES_KEY).toString();
		Path file = Files.writeString(keyFolder.resolve("plain.properties"), "db.user=admin\n");
		
		// Five arguments instead of four are refused before any file is touched.
		assertEquals("Error in Encryption Invalid Inputs.", run(EncryptLoyalty::main, file.toString(), "AES", "values", folder, "extra").trim());
		// An unknown algorithm name is reported with the enum lookup's own message.
		assertTrue(run(EncryptLoyalty::main, file.toString(), "DES", "values", folder).startsWith("Error in Encryption No enum constant"));
		assertTrue(run(EncryptLoyalty::main, file + ".missing", "AES", "values", folder).contains("Missing specified file."));
		String nothingToEncrypt = run(EncryptLoyalty::main, file.toString(), "AES", "values", folder).trim();
		assertTrue(nothingToEncrypt.startsWith("Error in Encryption") && nothingToEncrypt.endsWith("Nothing to encrypt."), nothingToEncrypt);
		// A file with no marker is left exactly as it was.
		assertEquals("db.user=admin\n", Files.readString(file));
		assertTrue(run(DecryptLoyalty::main, file.toString(), "AES", "values", folder).contains("Nothing to decrypt."));
		
		Files.writeString(file, "db.password=ENCRYPT{secret}\n");
		run(EncryptLoyalty::main, file.toString(), "AES", "values", folder);
		String otherFolder = writeKey(Files.createDirectory(keyFolder.resolve("other")), "AES", OTHER_AES_KEY).toString();
		// The fixed key pair makes this a certain failure rather than depending on chance.
		assertEquals("Error in Decryption Wrong algorithm key used", run(DecryptLoyalty::main, file.toString(), "AES", "values", otherFolder).trim());
	}
}
