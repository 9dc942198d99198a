/*
 * Checked exception with a message, thrown by TcDecoder when locating jars fails.
 */
package com.velrerix.tcserver.security;

public class TcDecoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public TcDecoderException(String s) {
        super(s);
    }
}
