package com.velrerix.tcserver.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.modeler.ManagedBean;
import org.apache.tomcat.util.modeler.Registry;

/**
 * This class provides similar functionality to the Tomcat built-in
 * status codes feature, specifically error page configuration, with the
 * major difference being that the content registered for responses contains
 * either a string literal or a static file.
 *
 */
public class StatusReportValve extends ValveBase implements LifecycleListener {

    // -------------------------------------------------- The Status Code Data

    // ---- Statics ------

    // Request attribute holding the exception raised while processing
    private static final String EXCEPTION_ATTR =
                                        "javax.servlet.error.exception";

    protected static final Log log = LogFactory.getLog(StatusReportValve.class);

    /**
     * The collection of status codes, and their associated data
     */
    protected HashMap<Integer,Object> statusCodes = new HashMap<Integer,Object>();

    /**
     * The cache of files, to avoid always reading from disk
     */
    protected ConcurrentHashMap<File, WeakReference<String>> fileCache =
                                new ConcurrentHashMap<File, WeakReference<String>>();

    /**
     * The file encoding for files
     */
    protected String fileEncoding = null;
    /**
     * Get the current File Encoding.
     * @return a String specifying the File Encoding
     */
    public String getFileEncoding() {
        return this.fileEncoding;
    }
    /**
     * Set the File Encoding for reading error page files.

     * @param fileEncoding The File Encoding
     */
    public void setFileEncoding(String fileEncoding) {
        // A null fileEncoding means files are read in the platform default charset.
        this.fileEncoding = fileEncoding;
    }

    /**
     * The content type for responses
     */
    protected String contentType = "text/html";
    /**
     * Get the current content type specified in the report.
     * @return a String specifying the current content type.
     */
    public String getContentType() {
        return contentType;
    }
    /**
     * Set the specified content type to be sent as part of the response.
     * If null, then any default will be used.

     * @param contentType the desired content type from the report.
     */
    public void setContentType(String contentType) {
      this.contentType = contentType;
    }

    /**
     * The character encoding for the response
     */
    protected String characterEncoding = "utf-8";
    /**
     * Get the current character encoding specified in the report.
     *
     * @return a String specifying the character encoding.
     */
    public String getCharacterEncoding() {
      return characterEncoding;
    }
    /**
     * Set the specified character encoding to be sent as part of
     * the Content-Type header.
     * 
     * @param characterEncoding the desired character encoding
     *        from the report.
     */
    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    /**
     * Whether or not to flag a response as a zero length
     * response.
     */
    protected boolean zeroLengthContent = false;
    /**
     * Whether or not to flag a response as a zero length
     * response
     * 
     * @return if true, the response will be purposely set to zero length
     */
    public boolean getZeroLengthContent() {
        return zeroLengthContent;
    }
    /**
     * Set whether or not the response should be flagged as
     * zero length.

     * @param zeroLengthContent whether or not to flag as zero length
     */
    public void setZeroLengthContent(boolean zeroLengthContent) {
        this.zeroLengthContent = zeroLengthContent;
    }

    /**
     * Whether or not to flush the response buffer
     * after the message has been written
     */
    protected boolean commitOnReport = true;
    /**
     * Whether or not to flush the response buffer
     * after the message has been written.
     * 
     * @return if true, the response will be committed to the client.
     */
    public boolean getCommitOnReport() {
        return commitOnReport;
    }
    /**
     * Set whether the response buffer should be flushed
     * after the write operation is completed.
     *
     * @param commitOnReport whether or not to flush the response buffer
     */
    public void setCommitOnReport(boolean commitOnReport) {
        this.commitOnReport = commitOnReport;
    }

    /**
     * Whether or not to cache files
     */
    protected boolean cacheFiles = false;
    /**
     * Whether or not to cache files
     * 
     * @return if true, the contents of read files are cached.
     */
    public boolean getCacheFiles() {
        return cacheFiles;
    }
    /**
     * Set whether files should be cached.
     *
     * @param cacheFiles whether or not to cache the results of reading the files.
     */
    public void setCacheFiles(boolean cacheFiles) {
        this.cacheFiles = cacheFiles;
        // Turning caching off drops every cached entry, so turning it back on reads each file from
        // disk again.
        if (!cacheFiles) { fileCache.clear(); }
    }

    /**
     * Whether or not to remove an exception if present
     */
    protected boolean removeException = true;
   /**
     * Whether or not to remove an exception if present.
     * 
     * @return if true, the exception variable will be removed after response processing.
     */
    public boolean getRemoveException() {
        return removeException;
    }
    /**
     * Set whether an exception should be removed after it is processed.
     * 
     * @param removeException whether or not to remove the exception.
     */
    public void setRemoveException(boolean removeException) {
        this.removeException = removeException;
    }


    // ---------------------- invoke ----------------------

    /**
     * Process the request, then replace the response body with the
     * content configured for the response status code, if any.
     *
     * @param request The request being processed
     * @param response The response being processed
     * 
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet error occurs
     */
    public void invoke(Request request, Response response)
      throws IOException, ServletException {

        // Pass this request on to the next valve in our pipeline
        getNext().invoke(request, response);

        // Once the downstream chain has committed the response, its headers and body are already
        // sent, so no configured content can replace them.
        if (response.isCommitted()) {
            return;
        }

        // Grab the status code for the response
        int status = response.getStatus();

        // Get the status code value configured for this response
        Object respData = statusCodes.get(status);

        // If we have no response data, nothing needs to be done here
        if (respData == null) {
            // A status with no configured entry passes through unchanged; only codes added through
            // addStatus are acted on.
            return;
        }

        // Get the exception from the request
        Throwable respException = 
                (Throwable) request.getAttribute(EXCEPTION_ATTR);

        // If we have an exception, we should mark it as an error, and 
        // reset the response, then send a server error back to the client
        if (respException != null) {
            // The exception attribute is cleared only when removeException is set; otherwise later
            // error handling on this request can still read it.
            if (getRemoveException()) {
                request.removeAttribute(EXCEPTION_ATTR);
            }
            // setError runs first, then reset clears buffered output. Reset throws
            // IllegalStateException on a committed response, which is ignored so sendError still
            // runs. The status becomes 500, but the body written below is still the one configured
            // for the original status.
            response.setError();
            try { response.reset(); }
            catch (IllegalStateException isx) { /* no-op */ }
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        // If we are supposed to have no content, there's not really anything
        // more to do here.
        if (getZeroLengthContent()) {
            // With no exception, reset drops any body the chain buffered and also clears the
            // status, so the original status is set again. With an exception, the 500 from
            // sendError is kept.
            try {
                if (respException == null) {
                    response.reset();
                    response.setStatus(status);
                }
            } catch (IllegalStateException isx) { /* No-op */ }
            // Flushing commits the empty response at this point instead of leaving it to the
            // container.
            if (getCommitOnReport()) {
                response.flushBuffer();
            }
            return;
        }

        // Set the suspended flag to false, since we are essentially
        // overriding the report by direct writes to the output of the
        // servlet response (reporter).
        response.setSuspended(false);

        // Report the message by whatever method is configured
        if (respData instanceof String) {
            // addStatus stores only a String or a File. A String is sent as the body text and a
            // File is read and its contents sent.
            reportStringMessage(request, response, (String)respData);
        } else if (respData instanceof File) {
            reportFileMessage(request, response, (File)respData);
        }
    }


    /**
     * Interceptor for the status code body. If the property matches
     * what we expect, then we break off the final part of the name
     * and parse it as an integer value, with the value being a 
     * direct message text body, a pathname to a file, or a file: URI.
     * Bad settings of an individual status code (values not greater
     * than zero for instance) result in that value being ignored.
     *
     * @param name The name of the property being configured
     * @param value The value of the property being configured
     *
     * @return true if the property was actually accepted.
     */
    public boolean setProperty(String name, String value) {
    
        // A null name or value is declined by returning false rather than by throwing.
        if (name == null || value == null) {
            return false;
        }
    
        // Only names of the form "error.<code>" are handled. For example, "error.404" maps 404,
        // and "error. 503 " trims to 503. Both "error.abc" and "error.0" leave status at -1 or 0
        // and return false.
        if (name.startsWith("error.")) {
            String code = name.substring("error.".length());
            int status = -1;
            try {
                status = Integer.parseInt(code.trim());
            } catch (NumberFormatException nfx) {
                // Ignore this, we'll deal just below.
            }
            if (status > 0) {
                return addStatus(Integer.valueOf(status), value);
            }
        }
    
        return false;
    
    }


    /**
     * Set the status code, body/file to be reported.
     *
     * @param status The status code being expected
     * @param value The message to be reported
     *
     * @return true if the property was actually accepted.
     */
    public boolean setStatus(int status, String value) {

        // A null value removes the mapping and returns true even if no mapping existed. Any cached
        // text for a file entry is dropped so a later re-add reads it again.
        if (value == null) {

            // We were basically asked to remove the value from
            // the status codes map.
            Object respData = statusCodes.get(Integer.valueOf(status));
            statusCodes.remove(Integer.valueOf(status));
            if (respData != null && respData instanceof File) {
                fileCache.remove(respData);
            }

            return true;
    
        } else if (addStatus(Integer.valueOf(status), value)) {

            // A file may need to be removed from the cache
            // if we were able to process the new value for
            // this status code
            Object respData = statusCodes.get(Integer.valueOf(status));
            // After a successful add, cached text for the new file is dropped, so contents changed
            // on disk are read again.
            if (respData != null && respData instanceof File) {
                fileCache.remove(respData);
            }

            return true;

        }

        // Unlike setProperty, a rejected value throws here; addStatus has already logged why.
        throw new IllegalArgumentException("Invalid arguments, check the log file.");
    
    }


    /**
     * Add the value to the status codes map.
     *
     * @param status The status code being expected
     * @param value The message to be reported
     *
     * @return true if the property was actually accepted.
     */
    protected boolean addStatus(Integer status, String value) {
        // Values resolve in order. A "file:" URI must name a readable regular file or it is
        // rejected. Any other value that exists on disk must be a readable file. A value naming no
        // existing path is stored as literal body text.
        try {
            // Determine if we have a file:URI or just a filename
            if (value.startsWith("file:")) {
                // URI syntax errors and URIs that java.io.File cannot accept land in the catch
                // below and return false.
                URI uri = new URI(value);
                File f = new File(uri);
                if (f.exists() && f.isFile() && f.canRead()) {
                    log.info("Adding status code directive[status=" + status +
                            "; file=" + f.getName());
                    statusCodes.put(status, f);
                    return true;
                } else {
                    log.warn("Status file does not exist or is not readable[" +
                            "status=" + status + "; file="  +
                            f.getName());
                    return false;
                }
            } else {
                File f = new File(value);
                // An existing directory or unreadable file is rejected rather than used as body
                // text.
                if (f.exists()) {
                    if (f.isFile() && f.canRead()) {
                        log.info("Adding status code directive[status=" +
                                status + "; file=" + f.getName());
                        statusCodes.put(status, f);
                        return true;
                    } else {
                        log.warn("Status file is not readable[status=" + status +
                                "; file="  + f.getName());
                        return false;
                    }
                } else {
                    log.info("Adding status code directive[status=" +
                            status + "; body=" + value);
                    statusCodes.put(status,value);
                    return true;
                }
            }
        } catch (Exception x) {
            log.warn("Unable to process status code[" + status
                        + ":" + value + "]", x);
            return false;
        }
    }


    // -------------------------------------------------------- Report Methods

    /**
     * Report the string literal to the response body.
     *
     * @param request The request being processed
     * @param response The response being processed
     * @param respData The message to be rendered
     */
    protected void reportStringMessage(Request request,
            Response response, String respData) {
        // Write and commit failures are ignored; the response keeps whatever reached it.
        try {
            setContentType(response);
            Writer writer = response.getReporter();
            // When getReporter returns null nothing is written, but the commit below still
            // applies.
            if (writer != null) {
                writer.write(respData);
            }
            if (getCommitOnReport()) {
                response.flushBuffer();
            }
        } catch (IOException x) {
            // Nothing to do
        } catch (IllegalStateException x) {
            // Nothing to do
        }
    }


    /**
     * Read the file and report it's contents to the response body.
     *
     * @param request The request being processed
     * @param response The response being processed
     * @param respData The file to be rendered
     */
    protected void reportFileMessage(Request request,
            Response response, File respData) {
        try {
            // The file is read before any header is touched, so a read failure leaves the content
            // type as it was and is logged only at debug level.
            String data = readFile(respData);
            setContentType(response);
            Writer writer = response.getReporter();
            // A null reporter or null text skips the write; the commit setting is still honoured.
            if (writer != null && data != null) {
                writer.write(data);
            }
            if (getCommitOnReport()) {
                response.flushBuffer();
            }
        } catch (IOException x) {
            if (log.isDebugEnabled()) {
                log.debug("StatusReportValve.ReportFileMessage", x);
            }
        } catch (IllegalStateException x) {
            if (log.isDebugEnabled()) {
                log.debug("StatusReportValve.ReportFileMessage", x);
            }
        }
    }


    /**
     * Sets the content type header for the response.
     * 
     * @param response The response being processed
     */
    protected void setContentType(Response response) {
        // Throwable is caught so that failing to set headers never stops the body from being
        // written. The full trace is logged only at debug level, a short note otherwise.
        try {
            response.setContentType(getContentType());
            response.setCharacterEncoding(getCharacterEncoding());
        } catch (Throwable x) {
            String message =
                    "Unable to set content type for error report[ct="
                    + getContentType()
                    + "; ce="
                    + getCharacterEncoding() + "]";
            if (log.isDebugEnabled()) {
                log.debug(message, x);
            } else {
                log.info(message 
                        + " Enable debug for full trace, enable warn to skip this message.");
            }
        }
    }


    /**
     * Read the file and return it as a string.
     * 
     * @param f The file
     * @return the content of the file
     * @exception FileNotFoundException if the file does not exist
     * @exception IOException if an input/output error occurs
     */
    protected String readFile(File f)
      throws FileNotFoundException, IOException {

        // Cached text is weakly held, so the garbage collector may clear it between requests. A
        // cleared or missing entry falls through to a read from disk.
        if (getCacheFiles()) {
            WeakReference<String> ref = fileCache.get(f);
            String s = (ref!=null?ref.get():null);
            if (s != null) {
                return s;
            }
        }

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        try {
            // A null fileEncoding makes InputStreamReader use the platform default charset.
            if (getFileEncoding() == null) {
                fis = new FileInputStream(f);
                isr = new InputStreamReader(fis);
                reader = new BufferedReader(isr);
            } else {
                fis = new FileInputStream(f);
                isr = new InputStreamReader(fis, getFileEncoding());
                reader = new BufferedReader(isr);
            }

            // Assume the status code file includes its basic HTML
            // formatting for now
            StringBuffer result = new StringBuffer((int)f.length());
            // Lines are joined with "\n", so CRLF endings become LF and a trailing "\n" is always
            // present. For example, "a\r\nb" is returned as "a\nb\n". An empty file returns an
            // empty string.
            String s = reader.readLine();
            while (s != null) {
                result.append(s).append("\n");
                s = reader.readLine();
            }
            String rs = result.toString();

            // The cache is keyed by File, so the same file reached through two different paths is
            // cached twice.
            if (getCacheFiles()) {
                fileCache.put(f, new WeakReference<String>(rs));
            }

            return rs;
        } finally {
            // Closing the reader also closes the wrapped stream reader and file stream. The file
            // stream is closed directly only when the reader was never built.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    log.warn("Failed to close reader for file [" + f + "]", ioe);
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    log.warn("Failed to close reader for file [" + f + "]", ioe);
                }
            }
        }
    }


    // ---------------------------------------------------- JMX Manageable type

    /**
     * Deregister service with JMX
     */
    protected void deregisterJmx() {
        try {
            // The name must be built exactly as in registerJmx, or the bean registered at start is
            // not found here.
            ObjectName oname = getObjectName("tcServer:type=Security");
            Registry registry = Registry.getRegistry(null, null);
            registry.getMBeanServer().unregisterMBean(oname);
        } catch (Exception e) {
            log.error("Unable to unregister status report valve with JMX", e);
        }
    }


    /**
     * Register service with JMX
     */
    protected void registerJmx() {
        try {
            ObjectName oname = getObjectName("tcServer:type=Security");
            Registry registry = Registry.getRegistry(null, null);
            // The MBean descriptors are loaded from this class's package and looked up by its
            // class name.
            registry.loadDescriptors(this.getClass().getPackage().getName(),
                                     this.getClass().getClassLoader());
            ManagedBean managed = registry.findManagedBean(this.getClass().getName());
            registry.getMBeanServer().registerMBean(managed.createMBean(this), oname);
        } catch (Exception e) {
            log.error("Unable to register status report valve with JMX", e);
        }
    }


    protected ObjectName getObjectName(String prefix)
      throws MalformedObjectNameException {

        // The name gets one key per enclosing container, innermost first. A valve on context
        // "/app" in host "localhost" of engine "Catalina" gives
        // "tcServer:type=Security,name=StatusReportValve,context=/app,host=localhost,engine=Catalina".
        StringBuffer system = new StringBuffer();
        Container parent = getContainer();

        if (parent instanceof Context) {
            system.append(",context=");
            system.append(parent.getName());
            parent = parent.getParent();
        }

        if (parent instanceof Host) {
            system.append(",host=");
            system.append(parent.getName());
            parent = parent.getParent();
        }

        if (parent instanceof Engine) {
            system.append(",engine=");
            system.append(parent.getName());
            parent = parent.getParent();
        }

        return new ObjectName(prefix + ",name=StatusReportValve" + system.toString());
    }


    /* (non-Javadoc)
     * @see org.apache.catalina.Contained#setContainer(org.apache.catalina.Container)
     */
    @Override
    public void setContainer(Container container) {
        super.setContainer(container);

        // JMX registration follows the container's start and stop events. If the container is not
        // a Lifecycle, the valve never registers with JMX.
        if (container instanceof Lifecycle) {
            ((Lifecycle)container).addLifecycleListener(this);
        } else {
            log.error("Unable to start Status Report Valve as container does not implement Lifecycle");
        }
    }


    /* (non-Javadoc)
     * @see org.apache.catalina.LifecycleListener#lifecycleEvent(org.apache.catalina.LifecycleEvent)
     */
    public void lifecycleEvent(LifecycleEvent event) {
        // Only start and stop events are handled; all other lifecycle events are ignored.
        if (Lifecycle.START_EVENT.equals(event.getType())) {
            registerJmx();
            log.info("Status report valve started.");
        } else if (Lifecycle.STOP_EVENT.equals(event.getType())) {
            deregisterJmx();
            log.info("Status report valve stopped.");
        }
    }


}
