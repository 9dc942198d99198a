/*
 * Declares the two-way transform for configuration values: encrypt turns plain text into
 * ciphertext text, and decrypt reverses it. Both may throw checked crypto, I/O and reflection
 * exceptions, which PropertyDecoder catches and rethrows as one IllegalArgumentException.
 */
package com.velrerix.tcserver.security;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Encrypts and decrypts configuration values.
 */
public interface Decoder {

    String encrypt(String s) throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException;

    /**
     * Must reverse what encrypt produced under the same passphrase; PropertyDecoder passes only
     * the text after its prefix.
     */
    String decrypt(String s) throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, IOException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException;

}
