package com.velrerix.tcserver.security;

import java.util.Locale;

import org.apache.tomcat.util.IntrospectionUtils;

/**
 * A property source that decodes the values stored encrypted as <code>tcEnc://&lt;ciphertext&gt;</code>
 * or, deprecated, <code>s2enc://&lt;ciphertext&gt;</code>. Any other value comes back unchanged.
 * The passphrase is read from the system property <code>com.velrerix.tcserver.security.PropertyDecoder.passphrase</code>.
 */
public class PropertyDecoder implements IntrospectionUtils.PropertySource {

    /** The prefix of an encrypted value, lower-cased. */
    public static final String ENC_PREFIX = "tcenc://";

    /** The deprecated prefix of an encrypted value, lower-cased. */
    public static final String ENC_PREFIX_DEPRECATED = "s2enc://";

    /** Property name of the passphrase used to decrypt values. */
    protected static final String PASSPHRASE_PROPERTY = PropertyDecoder.class.getName() + ".passphrase";

    private final Decoder decoder;

    /**
     * Fails when built, not on first lookup, if the passphrase property is absent.
     */
    public PropertyDecoder() throws Exception {
        String passphrase = System.getProperty(PASSPHRASE_PROPERTY);
        if (passphrase == null) {
            throw new TcDecoderException("System property " + PASSPHRASE_PROPERTY + " is not set");
        }
        decoder = new TcDecoder(passphrase);
    }

    @Override
    public String getProperty(String key) {
        return decodePropertyValue(key, System.getProperty(key));
    }

    /**
     * Decodes a value that carries an encryption prefix.
     *
     * @param name the name of the property, for the error message
     * @param value the value, encrypted or not
     * @return the plain value
     * @throws IllegalArgumentException if an encrypted value can't be decoded
     */
    public String decodePropertyValue(String name, String value) {
        if (value == null) {
            return null;
        }
        String lower = value.toLowerCase(Locale.ENGLISH);
        // Only the prefix is compared without regard to case; the ciphertext is cut from the
        // original value, so its case is kept.
        String prefix = lower.startsWith(ENC_PREFIX) ? ENC_PREFIX : lower.startsWith(ENC_PREFIX_DEPRECATED) ? ENC_PREFIX_DEPRECATED : null;
        if (prefix == null) {
            return value;
        }
        // Every decryption failure, checked or not, becomes an IllegalArgumentException that names
        // the property but not its value.
        try {
            return decoder.decrypt(value.substring(prefix.length()));
        } catch (Exception x) {
            throw new IllegalArgumentException("Unable to decode the value of property[" + name + "]", x);
        }
    }

}
