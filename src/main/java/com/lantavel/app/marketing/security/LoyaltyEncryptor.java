/*
 * Encrypts and decrypts strings and text files through one Encryptor that is built reflectively
 * from the chosen algorithm, with the key type and key size listed for it and an optional key
 * folder path. Values to protect are marked ENCRYPT{...} and replaced, in order, by DECRYPT{...}
 * holding the ciphertext; whole-file mode encrypts all of the text at once and writes it back over
 * the same file. decryptFile reads such a file and returns the plain values in a map keyed by the
 * text before '=' or by a counter. Every public operation is synchronized on the instance, so
 * calls on one object share the single encryptor one at a time.
 */
package com.lantavel.app.marketing.security;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;

public final class LoyaltyEncryptor
{
    /**
     * Null unless the two-argument constructor sets it; it is passed unchanged to the algorithm
     * class's constructor.
     */
    String keyFolderPath = null;
    /**
     * FILE treats the whole file text as one value; VALUES works only on the ENCRYPT{...} or
     * DECRYPT{...} markers.
     */
    enum EncryptionMode { FILE, VALUES };

    public enum EncryptionAlgorithms
    {
        AES,
        AESWrap,
        AESRFC3211Wrap
    }

    /**
     * Both arrays are indexed by EncryptionAlgorithms ordinal, so they need one entry per constant
     * in the same order; a missing entry fails inside setAlgorithm and surfaces as its generic
     * exception.
     */
    final String[] EncryptionKeyTypes = { "AES", "AES", "AES" };
    final int[] EncryptionKeySizes = { 128, 128, 128 };

    private Encryptor encryptor = null;
    private String algorithm = null;

    public LoyaltyEncryptor(EncryptionAlgorithms Algorithm) throws Exception
    {
        setAlgorithm(Algorithm);
    }

    public LoyaltyEncryptor(EncryptionAlgorithms Algorithm, String keyFolderPath) throws Exception
    {
        this.keyFolderPath = keyFolderPath;
        setAlgorithm(Algorithm);
    }

    /**
     * Resolves the class whose simple name equals the constant name, e.g. AESWrap becomes
     * com.lantavel.app.marketing.security.AESWrap, and builds it with (algorithm name, key type,
     * key size, key folder path); the class must implement Encryptor. Any failure, including a
     * null Algorithm, is printed and rethrown as a new Exception whose message does not carry the
     * original one.
     */
    private void setAlgorithm(EncryptionAlgorithms Algorithm) throws Exception
    {
        try
        {
            algorithm = Algorithm.toString();
            // The implementation class is named after the algorithm and lives in this package
            Class<?> algorithmClass = Class.forName("com.lantavel.app.marketing.security." + algorithm);
            Constructor<?> constructor = algorithmClass.getDeclaredConstructor(
                    new Class[] { String.class, String.class, int.class, String.class });
            // Example: AESRFC3211Wrap has ordinal 2, so it gets EncryptionKeyTypes[2] and
            // EncryptionKeySizes[2].
            encryptor = (Encryptor) constructor.newInstance(algorithm, EncryptionKeyTypes[Algorithm.ordinal()],
                    EncryptionKeySizes[Algorithm.ordinal()], keyFolderPath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception("Failed to create instance of algorithm class");
        }

    }

    public synchronized String encryptString(String plainString) throws Exception
    {
        return encryptor.encryptString(plainString);
    }

    /**
     * Throws when no ENCRYPT{...} marker yields a match; otherwise returns the string with each
     * marker replaced.
     */
    public synchronized String encryptStringsWithBracket(String bracketString) throws Exception
    {
        String content = bracketString;
        // The lookbehind and lookahead keep the braces out of the match, and the trailing '.'
        // makes every match at least one character long.
        Pattern regex = Pattern.compile("(?<=ENCRYPT\\{).*?.(?=\\})");
        List<String> matchList = new ArrayList<String>();

        Matcher regexMatcher = regex.matcher(content);
        while (regexMatcher.find())
        {
            matchList.add(regexMatcher.group());
        }

        if (matchList.size() == 0)
        {
            throw new Exception("Nothing to encrypt.");
        }

        for (Iterator<String> iterator = matchList.iterator(); iterator.hasNext();)
        {
            // Each pass replaces the first marker still in the text; replaced markers start with
            // DECRYPT and no longer match, which keeps the ciphertexts in matchList order.
            // Example: "a=ENCRYPT{x};b=ENCRYPT{y}" becomes "a=DECRYPT{E(x)};b=DECRYPT{E(y)}".
            content = content.replaceFirst("ENCRYPT\\{([^}]*)\\}", "DECRYPT{" + encryptor.encryptString(iterator.next()) + "}");
        }

        return content;
    }

    /**
     * Rewrites the file at filepath in place: in VALUES mode only the marked values change, and in
     * FILE mode the whole text is replaced by its ciphertext.
     */
    public synchronized void encryptFile(String filepath, EncryptionMode mode) throws Exception
    {
        File file = new File(filepath);
        String newFilepath = filepath;
        List<String> matchList = new ArrayList<String>();

        String content = null;
        Pattern regex = Pattern.compile("(?<=ENCRYPT\\{).*?.(?=\\})");

        try
        {
            if (!file.exists())
            {
                throw new Exception("Missing specified file.");
            }

            BufferedReader reader = new BufferedReader(new FileReader(filepath));
            try
            {
                StringBuilder sb = new StringBuilder();
                String line = reader.readLine();

                // Each line is re-ended with "\n", so the rewritten text has "\n" line endings and
                // a final newline even if the original lacked one.
                while (line != null)
                {
                    sb.append(line + "\n");
                    line = reader.readLine();
                }
                content = sb.toString();

                if (mode == EncryptionMode.VALUES)
                {
                    Matcher regexMatcher = regex.matcher(content);
                    while (regexMatcher.find())
                    {
                        matchList.add(regexMatcher.group());
                    }

                    if (matchList.size() == 0)
                        throw new Exception("Nothing to encrypt.");
                }
            }
            catch (Exception e)
            {
                throw new Exception(
                        "Error in LoyaltyEncryptor.encryptFile - getting file content/regexmatches - " + e.getMessage());
            }
            finally
            {
                reader.close();
            }
        }
        catch (Exception e)
        {
            // Also catches the missing-file case and the inner wrapped errors, so an empty VALUES
            // file reaches the caller with both message prefixes.
            throw new Exception("Error in LoyaltyEncryptor.encryptFile - BufferedReader - " + e.getMessage());
        }

        // When reached, content is set and VALUES mode has matches; a null mode fails both tests,
        // so nothing is written.
        if (content != null && (mode == EncryptionMode.FILE || matchList.size() != 0))
        {
            Writer writer = null;

            try
            {
                if (mode == EncryptionMode.VALUES)
                {
                    for (Iterator<String> iterator = matchList.iterator(); iterator.hasNext();)
                    {
                        content = content.replaceFirst("ENCRYPT\\{([^}]*)\\}",
                                "DECRYPT{" + encryptor.encryptString(iterator.next()) + "}");
                    }
                }
                else
                {
                    content = encryptor.encryptString(content);
                }
                // newFilepath equals filepath, so the FileWriter truncates the original before the
                // new content is written.
                writer = new BufferedWriter(new FileWriter(new File(newFilepath)));
                writer.write(content);

            }
            catch (BadPaddingException e)
            {
                // A BadPaddingException from the encryptor is reported as a key mismatch; other
                // failures keep their message under the prefix below.
                throw new Exception("Wrong algorithm key used");
            }
            catch (Exception e)
            {
                throw new Exception(
                        "Error in LoyaltyEncryptor.encryptFile - writing file content/regexmatches - " + e.getMessage());
            }
            finally
            {
                try
                {
                    if (writer != null)
                        writer.close();
                }
                catch (Exception e)
                {
                    throw new Exception("Error in LoyaltyEncryptor.encryptFile - closing BufferedWriter -  "
                            + e.getMessage());
                }
            }
        }

        // Printed on every normal return, including the null-mode case in which nothing was
        // written.
        System.out.println("LoyaltyEncryptor.encryptFile - output - " + newFilepath);
    }

    public synchronized String decryptString(String encryptedString) throws Exception
    {
        return encryptor.decryptString(encryptedString);
    }

    public synchronized String decryptStringsWithBracket(String encryptedString) throws Exception
    {
        // Checks only that both tokens occur somewhere, then cuts up to the first "}" in the whole
        // string; 8 is the length of "DECRYPT{", so "DECRYPT{abc}" passes "abc" to the encryptor.
        // Only the first marker is decrypted.
        if (encryptedString.indexOf("DECRYPT{") != -1 && encryptedString.indexOf("}") != -1)
        {
            return encryptor.decryptString(
                    encryptedString.substring(encryptedString.indexOf("DECRYPT{") + 8, encryptedString.indexOf("}")));
        }
        else
        {
            throw new Exception("Nothing to decrypt.");
        }
    }

    /**
     * Returns the decrypted values in file order; FILE mode gives a single entry under the key
     * "file".
     */
    public synchronized LinkedHashMap<String, String> decryptFile(String filepath,
            EncryptionMode mode) throws Exception
    {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        List<String> decryptedStringKeys = new ArrayList<String>();
        List<String> decryptedStringValues = new ArrayList<String>();

        File file = new File(filepath);
        List<String> matchList = new ArrayList<String>();

        String content = null;
        Pattern regex = Pattern.compile("(?<=DECRYPT\\{).*?.(?=\\})");

        if (file.exists())
        {
            BufferedReader reader = new BufferedReader(new FileReader(filepath));

            try
            {
                StringBuilder sb = new StringBuilder();
                String line = reader.readLine();

                while (line != null)
                {
                    // Break after each closing brace so every "key=DECRYPT{...}" entry is on its own line
                    line = line.replaceAll("}", "}\n");
                    String[] splitLines = line.split(String.valueOf('\n'));

                    if (mode == EncryptionMode.VALUES)
                    {
                        for (int i = 0; i < splitLines.length; i++)
                        {
                            // A key is taken only when '=' comes before DECRYPT in the segment,
                            // and it is all text up to the first '=', including any space left
                            // after the previous brace: "p=DECRYPT{x} q=DECRYPT{y}" gives the keys
                            // "p" and " q".
                            if (splitLines[i].contains("DECRYPT") && splitLines[i].indexOf('=') != -1 && splitLines[i].indexOf('=') < splitLines[i].indexOf("DECRYPT"))
                            {
                                decryptedStringKeys.add(splitLines[i].substring(0, splitLines[i].indexOf('=')));
                            }
                            else if (splitLines[i].contains("DECRYPT"))
                            {
                                // An entry with no "key=" before it is numbered below, and the entries after it keep their keys
                                decryptedStringKeys.add(null);
                            }
                        }
                    }

                    // The line with the inserted breaks is what gets stored, so content holds them
                    // too, in both modes.
                    sb.append(line + "\n");
                    line = reader.readLine();
                }
                content = sb.toString();

                if (mode == EncryptionMode.VALUES)
                {
                    Matcher regexMatcher = regex.matcher(content);
                    while (regexMatcher.find())
                    {
                        matchList.add(regexMatcher.group());
                    }

                    if (matchList.size() == 0)
                        throw new Exception("Nothing to decrypt.");

                    for (Iterator<String> iterator = matchList.iterator(); iterator.hasNext();)
                    {
                        // Values are decrypted in match order, which the key list must follow for
                        // the pairing below to line up.
                        decryptedStringValues.add(encryptor.decryptString(iterator.next()));
                    }
                }
                else if (mode == EncryptionMode.FILE)
                {
                    decryptedStringKeys.add("file");
                    decryptedStringValues.add(encryptor.decryptString(content));
                }

            }
            catch (BadPaddingException e)
            {
                throw new Exception("Wrong algorithm key used");
            }
            catch (Exception e)
            {
                // Also wraps the "Nothing to decrypt." case above and any decryption failure that
                // is not a BadPaddingException.
                throw new Exception("Error in LoyaltyEncryptor.decryptFile - " + e.getMessage());
            }
            finally
            {
                reader.close();
            }

            Iterator<String> keyIterator = decryptedStringKeys.iterator();
            Iterator<String> valueIterator = decryptedStringValues.iterator();
            String decryptedStringKey = null;
            int keyIndex = 0;

            // The loop is driven by the values; once the keys run out, the last key stays in
            // place, so a final named key is reused while a final null key keeps numbering.
            // Example: keys [a, null, b] and values [1, 2, 3] give {a=1, 0=2, b=3}.
            while (valueIterator.hasNext())
            {
                if (keyIterator.hasNext())
                    decryptedStringKey = keyIterator.next();

                // A repeated key overwrites the earlier value but keeps its first position in the
                // LinkedHashMap.
                map.put(decryptedStringKey != null ? decryptedStringKey : String.valueOf(keyIndex++), valueIterator.next());
            }

            return map;
        }
        else
        {
            throw new Exception("Missing specified file.");
        }
    }

}
