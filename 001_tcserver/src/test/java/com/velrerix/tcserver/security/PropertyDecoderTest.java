/*
 * Tests PropertyDecoder against ciphertext made by TcDecoder. Both prefixes decode in any letter
 * case, other values pass through, and null stays null. An undecodable value becomes
 * IllegalArgumentException, and a missing passphrase stops construction. tearDown clears the
 * passphrase and the test value.
 */
package com.velrerix.tcserver.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class PropertyDecoderTest {

    @After
    public void tearDown() {
        System.clearProperty(PropertyDecoder.PASSPHRASE_PROPERTY);
        System.clearProperty("pd.value");
    }

    @Test
    public void decodesBothPrefixesInAnyCaseAndPassesOtherValues() throws Exception {
        System.setProperty(PropertyDecoder.PASSPHRASE_PROPERTY, "pass");
        // The passphrase property is set before the decoder is built, because the constructor
        // reads it there.
        String cipher = new TcDecoder("pass").encrypt("plain");
        PropertyDecoder decoder = new PropertyDecoder();
        for (String prefix : new String[] { "tcEnc://", "TCENC://", "tcenc://", "s2enc://", "S2Enc://" }) {
            assertEquals(prefix, "plain", decoder.decodePropertyValue("name", prefix + cipher));
        }
        assertEquals(cipher, decoder.decodePropertyValue("name", cipher));
        assertEquals("enc://" + cipher, decoder.decodePropertyValue("name", "enc://" + cipher));
        assertNull(decoder.decodePropertyValue("name", null));

        System.setProperty("pd.value", "tcEnc://" + cipher);
        assertEquals("plain", decoder.getProperty("pd.value"));
        assertNull(decoder.getProperty("pd.missing"));
    }

    @Test
    public void anUndecodableValueIsAnIllegalArgument() throws Exception {
        System.setProperty(PropertyDecoder.PASSPHRASE_PROPERTY, "pass");
        // Ciphertext made under another passphrase, and text that is no ciphertext at all, both
        // fail inside decrypt; the decoder turns either failure into IllegalArgumentException.
        String cipher = new TcDecoder("other").encrypt("plain");
        PropertyDecoder decoder = new PropertyDecoder();
        for (String value : new String[] { "tcEnc://" + cipher, "s2enc://not a ciphertext" }) {
            try {
                decoder.decodePropertyValue("name", value);
                fail("decoded " + value);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test(expected = TcDecoderException.class)
    public void noPassphraseNoDecoder() throws Exception {
        new PropertyDecoder();
    }
}
