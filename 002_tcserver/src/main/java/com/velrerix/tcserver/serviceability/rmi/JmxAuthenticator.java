/*
 * Authenticates remote JMX connections against a text file of username and password pairs. The
 * constructor tries to build a PropertyDecoder, and authenticate(Object) checks that the
 * credentials form a string array of at least two entries before passing user and password to
 * authenticate(String, String). That method rereads the file through getFileContents on every call
 * and compares the given password with the stored value, decoded when a decoder exists. Success
 * yields a read-only Subject holding one JMXPrincipal, and every failure ends in a
 * SecurityException.
 */
package com.velrerix.tcserver.serviceability.rmi;

import com.velrerix.tcserver.security.PropertyDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class JmxAuthenticator implements JMXAuthenticator {
    /**
     * Logger instance
     */
    private static final Log log = LogFactory.getLog(JmxAuthenticator.class);
    /**
     * JMX passwords file
     */
    private File passwords;
    /**
     * A decoder of passwords
     */
    private PropertyDecoder decoder;
    
    /**
     *  
     * @param passwordFile Password file with encrypted text passwords
     */
    public JmxAuthenticator(File passwordFile) {
        this.passwords=passwordFile;
        // When the decoder cannot be built it stays null, and authenticate(String, String) then
        // compares stored values as clear text.
        try {
			this.decoder = new PropertyDecoder();
		} catch (Exception x) {
			// The warning is always logged, but the stack trace only when debug logging is on.
			if ( log.isDebugEnabled())
				log.warn("Unable to instantiate the decoder for encrypted passwords. Will only be able to authenticate clear text passwords for JMX access.",x);
			else
				log.warn("Unable to instantiate the decoder for encrypted passwords. Will only be able to authenticate clear text passwords for JMX access.");
		}
    }
    
    //-------------------------------------------------------------------------------------------------
    // JMXAuthenticator implementation
    //-------------------------------------------------------------------------------------------------
    /**
     * @throws SecurityException
     */
    public Subject authenticate(Object credentials) {
//      empty string array type  
        Class<?> c = new String[]{}.getClass();
        if ( log.isDebugEnabled()) log.debug("JMX authentication has been initiated with credentials:"+(credentials==null?null:credentials.getClass().getName()));
        // Verify that the passed parameter is indeed a String[] 
        if ( credentials ==null ) throw new SecurityException();
        if ( !(credentials.getClass().isArray() && credentials.getClass().isAssignableFrom(c)))  throw new SecurityException();
        
        String[] cred = (String[])credentials ;

        // Verify minimum of two elements
        if ( cred.length<2) throw new SecurityException();
        
        // Any elements after the second are ignored.
        String user = cred[0];
        String password = cred[1];
        try {
            // The true flag makes the returned Subject read-only.
            if ( !authenticate(user, password) ) throw new SecurityException();
            else return new Subject(true,Collections.singleton(new JMXPrincipal(user)),Collections.EMPTY_SET,Collections.EMPTY_SET);
        }catch (IllegalArgumentException x ) {
            if ( log.isDebugEnabled() ) {
                log.warn("Decoding JMX password failed.",x);
            } else {
                log.warn("Decoding JMX password failed. Turn on debugging for "+JmxAuthenticator.class.getName()+" for detailed error information.");
            }
            throw new SecurityException();
        }
    }

    public boolean authenticate(String username, String password) {
    	// if either is null, return false
    	if ( ( username==null || password==null) ) return false;
    	// Blank or whitespace-only names and passwords are rejected before the file is read.
    	if ( username.trim().length()==0 || password.trim().length()==0) return false;
    	// now ensure that we can at least read the file
        String[][] accounts = getFileContents(passwords);
        // Null means the file could not be read or parsed, so access is denied.
        if ( accounts==null) return false;
        
        // locate the username
        for (String[] account : accounts) {
            String user = account[0];
            if ( username.equals(user)) {
                // finally validate the password, as clear text if no decoder is available
                String pass = decoder != null ? decoder.decodePropertyValue(user,account[1]) : account[1];
                if ( password.equals(pass) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null on any read or parse failure instead of an empty array, so callers can tell an
     * unreadable file from one with no accounts.
     */
    public static String[][] getFileContents(File f) {
        try {
            ArrayList<String[]> list = new ArrayList<String[]>();
            FileReader freader = null;
            BufferedReader reader = null;
            try {
                freader = new FileReader(f);
                reader = new BufferedReader(freader);
                String line = null;
                do {
                    line = reader.readLine();
                    // Only lines whose first character is # are skipped; the test runs before
                    // trimming, so an indented "#x y" is still read as an account.
                    if (line!=null && !line.startsWith("#")) {
                        line = line.trim();
                        StringTokenizer t = new StringTokenizer(line);
                        int cnt = t.countTokens();
                        // Only the first two whitespace-separated tokens are kept: "admin secret
                        // extra" becomes {"admin", "secret"}, and lines with fewer tokens are
                        // dropped.
                        if (cnt>=2) {
                            String[] acc = new String[2];
                            acc[0]=t.nextToken();
                            acc[1]=t.nextToken();
                            list.add(acc);
                        }
                    }
                }while(line!=null);
            } finally {
                if (reader!=null) try {reader.close();}catch(IOException ioe){log.warn("Failed to close reader for file ["+f+"]",ioe);}
            }
            
            // An empty file gives an empty array, which makes every login fail.
            return list.toArray(new String[][]{});
        } catch (Exception x) {
            log.error("Unable to parse file: "+f,x);
        }
        return null;
    }

}
