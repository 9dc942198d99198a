/*
 * Authenticates remote JMX clients by checking a user name and password against a text file of
 * whitespace separated entries. authenticate(Object) unpacks the credentials array and delegates
 * to authenticate(String, String). That method rereads the file through getFileContents on every
 * attempt and compares the supplied password with each entry for the user, decoded by
 * PropertyDecoder when one could be created. Success yields a read-only Subject holding a
 * JMXPrincipal; every rejection is a SecurityException.
 */
package com.velrerix.tcserver.serviceability.rmi;

import com.velrerix.tcserver.security.PropertyDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Assists with simple JMX password authentication against a simple
 * password file of whitespace separated username and password entries.
 *
 */
public class JmxAuthenticator implements JMXAuthenticator{

    private static final Log log = LogFactory.getLog(JmxAuthenticator.class); 

    private File passwords;
    /**
     * Null when PropertyDecoder construction failed; stored passwords are then compared as
     * written.
     */
    private PropertyDecoder decoder;
    
    public JmxAuthenticator(File passwordFile) {
        this.passwords = passwordFile;
        try {
            this.decoder = new PropertyDecoder();
        } catch (Exception x) {
            // The stack trace is logged only when debug is on; either way the authenticator stays
            // usable.
            if (log.isDebugEnabled()) log.warn("Unable to instantiate the decoder for encrypted passwords. Will only be able to authenticate clear text passwords for JMX access.", x);
            else log.warn("Unable to instantiate the decoder for encrypted passwords. Will only be able to authenticate clear text passwords for JMX access.");
        }
    }

    /* (non-Javadoc)
     * @see javax.management.remote.JMXAuthenticator#authenticate(java.lang.Object)
     */
    public Subject authenticate(Object credentials) {
        // Expects a String array with the user at index 0 and the password at index 1; null,
        // non-array input or fewer than two elements is rejected, and further elements are
        // ignored.
        Class<?> clazz = new String[0].getClass();
        if (log.isDebugEnabled()) log.debug("JMX authentication has been initiated with credentials:" + (credentials==null?null:credentials.getClass().getName()));
        if (credentials == null) {
            throw new SecurityException();
        } else if (credentials.getClass().isArray() && credentials.getClass().isAssignableFrom(clazz)) {
            String[] cred = (String[])credentials;
            if (cred.length<2) {
                throw new SecurityException();
            }
            String user = cred[0];
            String pass = cred[1];
            try {
                // A failed match and a decoding error reported as IllegalArgumentException both
                // end in the same SecurityException with no message.
                if (!authenticate(user,pass)) throw new SecurityException();
                // The Subject is read-only and carries only the user principal, with empty
                // credential sets.
                return new Subject(true, 
                                   Collections.singleton(new JMXPrincipal(user)),
                                   Collections.EMPTY_SET,
                                   Collections.EMPTY_SET);
            }catch ( IllegalArgumentException x ) {
                if (log.isDebugEnabled()) log.warn("Decoding JMX password failed.",x);
                else log.warn("Decoding JMX password failed. Turn on debugging for "+JmxAuthenticator.class.getName()+" for detailed error information.");
                throw new SecurityException();
            }
        } else {
            throw new SecurityException();
        }
    }

    /**
     * Determins if the user/password provided can be found in the passwords file
     * @param user The user name to be tested
     * @param password The password that the user provided
     * @return true if the password from the file, after being decoded, matches the provided password
     */
    public boolean authenticate(String user, String password) {
        // A null or blank user or password fails before the file is read. The file is reread on
        // each call, so edits apply to the next attempt; if it cannot be parsed, no one is
        // authenticated.
        if (user==null ||
            password==null ||
            user.trim().length()==0 ||
            password.trim().length()==0) return false;
        
        String[][] accounts = JmxAuthenticator.getFileContents(passwords);
        if ( accounts == null ) return false;
        // Every entry for the user is tried, so with duplicate names any one matching password
        // succeeds.
        for (String[] account : accounts) {
            String u = account[0];
            if (user.equals(u)) {
                // without a decoder only clear text passwords can be matched
                String p = decoder != null ? decoder.decodePropertyValue(u, account[1]) : account[1];
                if (password.equals(p)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Returns each usable line as a two-element user and password array, or null after logging if
     * opening or reading the file fails.
     */
    public static String[][] getFileContents(File file) {
        try {
            ArrayList<String[]> list = new ArrayList<>();
            BufferedReader reader = null;
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                reader = new BufferedReader(inputStreamReader);
                String line = null;
                do
                {
                    line = reader.readLine();
                    // Only a # in the first column marks a comment, since this test runs before
                    // trimming; an indented # line is tokenized like any other.
                    if(line != null && !line.startsWith("#"))
                    {
                        line = line.trim();
                        StringTokenizer t = new StringTokenizer(line);
                        int cnt = t.countTokens();
                        // Lines with fewer than two tokens are dropped and tokens after the second
                        // ignored, e.g. "admin  pw  extra" gives {admin, pw}.
                        if(cnt >= 2)
                        {
                            String acc[] = new String[2];
                            acc[0] = t.nextToken();
                            acc[1] = t.nextToken();
                            list.add(acc);
                        }
                    }
                } while(line != null);
            } finally {
                // A close failure is only logged, so the entries already read are still returned.
                if ( reader != null ) {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                        log.warn("Failed to close reader for file ["+file+"]",ioe);
                    }
                }
            }
            return list.toArray(new String[0][]);
        } catch (Exception x) {
            log.error("Unable to parse file: "+file, x);
        }
        return null;
    }
    
}
