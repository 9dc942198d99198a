/*
 * Replaces the body of responses whose final HTTP status has a configured report, after the rest
 * of the pipeline has run. Reports are registered per status through setProperty or setStatus,
 * which sort each value into a readable file, an http URI or a literal body and store it in
 * statusCodes. invoke looks up the final status and hands the entry to the matching report method.
 * File bodies go through readFile, which keeps a weakly referenced cache keyed by File when
 * cacheFiles is on. Attaching the valve to a container ties JMX registration to that container's
 * start and stop.
 */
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
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;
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
 * This valve will intercept certain HTTP status codes and will report an alternate representation to the client.
 */
public class StatusReportValve extends ValveBase implements LifecycleListener {

    /**
     * Request attribute naming the exception behind an error; when it is present, invoke turns the
     * report into a 500.
     */
    private static final String EXCEPTION_ATTR = "javax.servlet.error.exception";

    protected static final Log log = LogFactory.getLog(StatusReportValve.class);

    /**
     * Maps a status code to its report: a String literal body, a File whose text is sent, or a URI
     * fetched on each report. Entries are added only by addStatus and removed per code by
     * setStatus with a null value.
     */
    protected HashMap<Integer, Object> statusCodes = new HashMap<Integer, Object>();
    /**
     * Cached file text keyed by File. Weak references let the garbage collector drop a body, in
     * which case readFile reads the file again; the cache is consulted only while cacheFiles is
     * true.
     */
    protected ConcurrentHashMap<File, WeakReference<String>> fileCache = new ConcurrentHashMap<File, WeakReference<String>>();

    /**
     * Charset for reading report files; null means UTF-8 in readFile.
     */
    protected String fileEncoding;

    /**
     * @return the fileEncoding
     */
    public String getFileEncoding() {
        return fileEncoding;
    }

    /**
     * @param fileEncoding the fileEncoding to set
     */
    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    /**
     * Content type that setContentType applies to each written report.
     */
    protected String contentType = "text/html";

    /**
     * @return the contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @param contentType the contentType to set
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Charset set on written reports and also used to decode pages fetched for URI entries.
     */
    protected String characterEncoding = "utf-8";

    /**
     * @return the characterEncoding
     */
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    /**
     * @param characterEncoding the characterEncoding to set
     */
    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    /**
     * When true, a matched status is sent with an empty body instead of its report.
     */
    protected boolean zeroLengthContent;

    /**
     * @return the zeroLengthContent
     */
    public boolean getZeroLengthContent() {
        return zeroLengthContent;
    }

    /**
     * @param zeroLengthContent the zeroLengthContent to set
     */
    public void setZeroLengthContent(boolean zeroLengthContent) {
        this.zeroLengthContent = zeroLengthContent;
    }

    /**
     * When true, each report path flushes the buffer, which commits the response.
     */
    protected boolean commitOnReport = true;

    /**
     * @return the commitOnReport
     */
    public boolean getCommitOnReport() {
        return commitOnReport;
    }

    /**
     * @param commitOnReport the commitOnReport to set
     */
    public void setCommitOnReport(boolean commitOnReport) {
        this.commitOnReport = commitOnReport;
    }

    protected boolean cacheFiles;

    /**
     * @return the cacheFiles
     */
    public boolean getCacheFiles() {
        return cacheFiles;
    }

    /**
     * @param cacheFiles the cacheFiles to set
     */
    public void setCacheFiles(boolean cacheFiles) {
        this.cacheFiles = cacheFiles;
        // Clearing on disable means re-enabling starts from an empty cache, so files edited in the
        // meantime are read fresh instead of served from old entries.
        if (!cacheFiles) {
            fileCache.clear();
        }
    }

    /**
     * When true, invoke strips the exception attribute after turning the response into a 500.
     */
    protected boolean removeException = true;

    /**
     * @return the removeException
     */
    public boolean getRemoveException() {
        return removeException;
    }

    /**
     * @param removeException the removeException to set
     */
    public void setRemoveException(boolean removeException) {
        this.removeException = removeException;
    }

    // ------------------------------------------------------------------------------------
    public void invoke(Request request, Response response) throws IOException, ServletException {
        // let the chain process
        getNext().invoke(request, response);

        if (response.isCommitted()) {
            // message already processed
            return;
        }

        int status = response.getStatus();
        // The lookup runs after the downstream valves, so it uses the status they finally set; for
        // example, a servlet calling sendError(404) is matched against the entry for 404.
        Object respData = statusCodes.get(status);

        if (respData == null) {
            // no message specified, bail
            return;
        }

        Throwable respException = (Throwable) request.getAttribute(EXCEPTION_ATTR);

        if (respException != null) {
            if (getRemoveException()) {
                request.removeAttribute(EXCEPTION_ATTR);
            }

            // An exception makes this a 500 whatever status was mapped. reset drops buffered
            // headers and body, and an IllegalStateException from it is ignored so that sendError
            // still runs.
            response.setError();     
            try {
                response.reset();
            } catch (IllegalStateException x) {
                // Ignore
            }

            // status and respData keep the original code, so the body reported below is still the
            // one mapped to that code, not to 500.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        if (getZeroLengthContent()) {
            try {
                // With an exception the reset is skipped so the 500 set above survives; otherwise
                // the buffer is cleared and the original status restored, because reset clears it
                // too.
                if (respException == null) {
                    response.reset();
                    response.setStatus(status);
                }
            } catch (IllegalStateException x) {
                // Ignore
            }
            if (getCommitOnReport()) {
                response.flushBuffer();
            }
            return;
        }

        // this will prevent the container from re-setting the data
        response.setSuspended(false);

        // Dispatches on the type that addStatus chose when storing the value.
        if (respData instanceof String) {
            reportStringMessage(request, response, (String) respData);
        } else if (respData instanceof File) {
            reportFileMessage(request, response, (File) respData);
        } else if (respData instanceof URI) {
            reportHttpMessage(request, response, (URI) respData);
        }
    }

    /**
     * Accepts only names of the form error.<code>. For example, error.404 parses to 404 and
     * delegates to addStatus, while error.abc or error.0 leave status at or below zero and return
     * false. Null arguments and other names also return false.
     */
    public boolean setProperty(String name, String value) {

        String prefix = "error.";
        if (name != null && value != null) {
            if (name.startsWith(prefix)) {
                String code = name.substring(prefix.length());
                int status = -1;
                try {
                    status = Integer.parseInt(code.trim());
                }catch (NumberFormatException x){
                    //ignore
                }
                if (status > 0) {
                    return addStatus(status, value);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sets the report for a status code, or removes it when value is null.
     *
     * @param status the HTTP status code
     * @param value a file location, an http URI or the literal body; null removes the entry
     * @return true on success
     */
    public boolean setStatus(int status , String value ) {
        // A null value unregisters the code and evicts the file's cached text, and returns true
        // even when nothing was mapped.
        if  ( value == null ) {
            Object respData = statusCodes.get(status);
            statusCodes.remove(status);
            if  ( respData != null && (respData instanceof File) ) {
                fileCache.remove(respData);
            }
            
            return true;
        }
        
        
        // After a successful add, any cached text for the newly mapped file is evicted, so the
        // next report reads it from disk. Unlike setProperty, a failed add throws instead of
        // returning false.
        if ( addStatus(status,value) ) {
            Object respData = statusCodes.get(status);
            if  ( respData != null && (respData instanceof File) ) {
                fileCache.remove(respData);
            }
            return true;
        }else {
            throw new IllegalArgumentException("Invalid arguments, check the log file.");
        }
    }
    /**
     * Sorts the value in order. A file: URI must name an existing readable file, and any value
     * starting with http, https included, is kept as a URI without being checked. Any other value
     * is a path if such a file exists and is otherwise the literal body: "Not found" is stored as
     * text, while an existing directory path returns false. Parse errors are logged and return
     * false.
     */
    protected boolean addStatus(Integer status, String value) {
        try {
            if (value.startsWith("file:")) {
                URI uri = new URI(value);
                File f = new File(uri);
                if (f.exists() && f.isFile() && f.canRead()) {
                    log.info("Adding status code directive[status=" + status + "; file=" + f.getName());
                    statusCodes.put(status, f);
                    return true;
                } else {
                    log.warn("Status file does not exist or is not readable[status=" + status + "; file=" + f.getName());
                    return false;
                }
            } else if (value.startsWith("http")) {
                URI uri = new URI(value);
                log.info("Adding status code directive[status=" + status + "; uri=" + uri.toString());
                statusCodes.put(status, uri);
                return true;
            } else {
                File f = new File(value);
                if (f.exists()) {
                    if (f.isFile() && f.canRead()) {
                        log.info("Adding status code directive[status=" + status + "; file=" + f.getName());
                        statusCodes.put(status, f);
                        return true;
                    } else {
                        log.warn("Status file is not readable[status=" + status + "; file=" + f.getName());
                        return false;
                    }
                } else {
                    log.info("Adding status code directive[status=" + status + "; body=" + value);
                    statusCodes.put(status, value);
                    return true;
                }
            }
        } catch (Exception x) {
            log.warn("Unable to process status code[" + status + ":" + value + "]", x);
            return false;
        }
    }

    /**
     * Headers are set before the reporter is fetched. A null reporter leaves the body empty, but
     * the buffer is still flushed when commitOnReport is set. Write and commit failures are
     * swallowed so the report never fails the request.
     */
    protected void reportStringMessage(Request request, Response response, String respData) {
        try {
            // set the headers
            setContentType(response);
            Writer writer = response.getReporter();
            if (writer != null) {
                writer.write(respData);
            }
            // This will commit the response and causes the response details to
            // be recomputed for the JSP error pages
            if (getCommitOnReport()) {
                response.flushBuffer();
            }
        } catch (IOException x) {
            // ignore message report
        } catch (IllegalStateException x) {
            // ignore
        }

    }

    protected void reportFileMessage(Request request, Response response, File respData) {
        try {
            // If reading fails, the exception skips both header setting and writing, so the
            // response keeps its existing headers and body, and the failure is logged only at
            // debug.
            String data = readFile(respData);
            // set the headers
            setContentType(response);
            // report the data
            Writer writer = response.getReporter();
            if (writer != null && data != null) {
                writer.write(data);
            }
            // This will commit the response and causes the response details to
            // be recomputed for the JSP error pages
            if (getCommitOnReport()) {
                response.flushBuffer();
            }

        } catch (IOException x) {
            // ignore message report
            if (log.isDebugEnabled()) {
                log.debug("StatusReportValve.ReportFileMessage", x);
            }

        } catch (IllegalStateException x) {
            // ignore
            if (log.isDebugEnabled()) {
                log.debug("StatusReportValve.ReportFileMessage", x);
            }

        }

    }

    protected void reportHttpMessage(Request request, Response response, URI respURI) {
        Scanner scanner = null;
        try {
            // The page is fetched anew on every report and decoded with characterEncoding. An
            // unreachable URI lands in the IOException branch and leaves the body unwritten.
            scanner = new Scanner(new URL(respURI.toASCIIString()).openStream(), this.getCharacterEncoding());
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            scanner.useDelimiter("\\A");
            // an empty page is reported as an empty body
            String data = scanner.hasNext() ? scanner.next() : "";
            // set the headers
            setContentType(response);
            // output the data
            Writer writer = response.getReporter();
            if (writer != null && data != null) {
                writer.write(data);
            }
            // This will commit the response and causes the response details to
            // be recomputed for the JSP error pages
            if (getCommitOnReport()) {
                response.flushBuffer();
            }
        } catch (IOException x) {
            // ignore message report
            if (log.isDebugEnabled()) {
                log.debug("StatusReportValve.ReportHttpMessage", x);
            }

        } catch (IllegalStateException x) {
            // ignore
            if (log.isDebugEnabled()) {
                log.debug("StatusReportValve.ReportHttpMessage", x);
            }

        } finally {
            if (scanner != null) {
                // Closing the scanner also closes the URL stream it wraps.
                scanner.close();
            }
        }
    }

    /**
     * Any failure, even an Error, is logged and swallowed so the report continues with the
     * response's existing headers.
     */
    protected void setContentType(Response response) {
        try {
            response.setContentType(this.getContentType());
            response.setCharacterEncoding(this.getCharacterEncoding());
        } catch (Throwable x) {
            String message = "Unable to set content type for error report[ct=" + this.getContentType() + "; ce=" + this.getCharacterEncoding()
                    + "]";
            if (log.isDebugEnabled()) {
                log.debug(message, x);
            } else {
                log.info(message + " Enable debug for full trace, enable warn to skip this message.");
            }

        }
    }

    protected String readFile(File f) throws FileNotFoundException, IOException {
        String s = null;
        // Cached text is returned only while caching is on and the weak reference still holds it;
        // otherwise the file is read line by line.
        if (getCacheFiles()) {
            WeakReference<String> ref = fileCache.get(f);
            s = ref != null ? ref.get() : null;
            if (s != null) {
                return s;
            }
        }
        // read the file if needed
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            fis = new FileInputStream(f);
            if (getFileEncoding() == null) {
                isr = new InputStreamReader(fis, "UTF-8");
            } else {
                isr = new InputStreamReader(fis, getFileEncoding());
            }
            reader = new BufferedReader(isr);
            StringBuffer result = new StringBuffer((int) f.length());
            String rs = reader.readLine();
            while (rs != null) {
                // Every line gets a newline appended, so CRLF endings become LF and a final
                // newline is always present. A file holding a, CRLF, b yields "a\nb\n", and an
                // empty file yields an empty string.
                result.append(rs).append("\n");
                rs = reader.readLine();
            }
            rs = result.toString();
            if (getCacheFiles()) {
                fileCache.put(f, new WeakReference<String>(rs));
            }
            return rs;

        } finally {
            // Closing the reader also closes the streams it wraps. The fis branch covers a failure
            // before the reader exists, such as an unsupported fileEncoding.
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

    /**
     * Rebuilds the name that registerJmx used, so unregistering finds the bean only if the valve
     * still has the same container; failures are only logged.
     */
    protected void deregisterJmx() {
        String prefix = "tcServer:type=Security";
        try {
            ObjectName oname = getObjectName(prefix);
            Registry registry = Registry.getRegistry(null, null);
            registry.getMBeanServer().unregisterMBean(oname);
        } catch (Exception e) {
            log.error("Unable to unregister status report valve with JMX", e);
        }
    }

    protected void registerJmx() {
        String prefix = "tcServer:type=Security";
        try {
            ObjectName oname = getObjectName(prefix);
            Registry registry = Registry.getRegistry(null, null);
            // Descriptors are loaded from this class's package and looked up by its class name.
            // Any failure, such as a missing descriptor, is logged rather than thrown.
            registry.loadDescriptors(this.getClass().getPackage().getName(), this.getClass().getClassLoader());
            ManagedBean managed = registry.findManagedBean(this.getClass().getName());
            registry.getMBeanServer().registerMBean(managed.createMBean(this), oname);
        } catch (Exception e) {
            log.error("Unable to register status report valve with JMX", e);
        }
    }

    /**
     * Appends a key for each Context, Host and Engine met walking up from the container, skipping
     * absent levels. For example, a valve on host localhost in engine Catalina gets
     * tcServer:type=Security,name=StatusReportValve,host=localhost,engine=Catalina.
     */
    protected ObjectName getObjectName(String prefix) throws MalformedObjectNameException {
        StringBuffer system = new StringBuffer();
        Container parent = getContainer();
        if (parent instanceof Context) {
            system.append(",context=").append(parent.getName());
            parent = parent.getParent();
        }

        if (parent instanceof Host) {
            system.append(",host=").append(parent.getName());
            parent = parent.getParent();
        }

        if (parent instanceof Engine) {
            system.append(",engine=").append(parent.getName());
            parent = parent.getParent();
        }
        return new ObjectName(prefix + ",name=StatusReportValve" + system.toString());
    }

    @Override
    public void setContainer(Container container) {
        super.setContainer(container);
        // Subscribing here ties JMX registration to the container's start and stop; a null
        // container leaves the valve unsubscribed.
        if (container != null) {
            container.addLifecycleListener(this);
        }
    }

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        // Event types other than start and stop are ignored.
        if (Lifecycle.START_EVENT.equals(event.getType())) {
            registerJmx();
            log.info("Status report valve started.");
        } else if (Lifecycle.STOP_EVENT.equals(event.getType())) {
            deregisterJmx();
            log.info("Status report valve stopped.");
        }

    }

}
