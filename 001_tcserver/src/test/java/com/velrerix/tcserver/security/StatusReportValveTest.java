/*
 * Tests StatusReportValve in an embedded Tomcat, with ExceptionProbe placed ahead of it so the
 * request's error exception can be read afterwards. Reports are set as error.N attributes whose
 * value is inline text or a file path, and are changed later through setStatus, either directly or
 * over JMX. tomcat.get yields the status code, a newline and the body. The tests cover JMX
 * control, file and http URIs, zero-length content, exception handling, refused attributes and the
 * file cache, including concurrent reads.
 */
package com.velrerix.tcserver.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;
import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.util.modeler.Registry;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velrerix.tcserver.test.EmbeddedTomcat;
import static com.velrerix.tcserver.test.TestFiles.write;

public class StatusReportValveTest {

    /**
     * The valve's JMX name for the localhost host of the Tomcat engine; the tests read and invoke
     * it through the modeler registry's MBean server.
     */
    static final String ONAME = "tcServer:type=Security,name=StatusReportValve,host=localhost,engine=Tomcat";

    /** Sees what the status report valve leaves of the exception attribute. */
    static class ExceptionProbe extends ValveBase {
        /**
         * volatile because a request thread writes it and the test thread reads it.
         */
        volatile Object exception;

        @Override
        public void invoke(Request request, Response response) throws IOException, ServletException {
            // Runs the rest of the pipeline first, so the attribute is read after the status
            // report valve has handled the request.
            getNext().invoke(request, response);
            exception = request.getAttribute("javax.servlet.error.exception");
        }
    }

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final StatusReportValve valve = new StatusReportValve();
    private final ExceptionProbe probe = new ExceptionProbe();
    private EmbeddedTomcat tomcat;
    private File file;

    @Before
    public void setUp() throws Exception {
        // A fresh temporary file serves as the 500 report body, and the cache test rewrites only
        // this copy.
        file = write(Files.createTempFile("report", ".html").toFile(), "from the file");
        // as server.xml's attributes give them
        assertTrue(valve.setProperty("error.404", "Not here."));
        // A file path as the value makes the valve serve that file's contents for status 500.
        assertTrue(valve.setProperty("error.500", file.getPath()));
        // The probe must come before the valve so that it reads the exception attribute after the
        // valve has run.
        tomcat = new EmbeddedTomcat(probe, valve);
    }

    @After
    public void tearDown() throws Exception {
        tomcat.stop();
    }

    @Test
    public void reportsTheConfiguredBodiesAndIsControlledOverJmx() throws Exception {
        assertEquals("404\nNot here.", tomcat.get("status=404"));
        assertEquals("500\nfrom the file\n", tomcat.get("throw=failed"));
        // A 200 response is left alone; only statuses with a configured report get a report body.
        assertEquals("200\nok", tomcat.get("body=ok"));

        MBeanServer server = Registry.getRegistry(null, null).getMBeanServer();
        ObjectName name = new ObjectName(ONAME);
        assertEquals("text/html", server.getAttribute(name, "contentType"));
        // setStatus over JMX takes the status and a body; the null body below leaves that status
        // with an empty report.
        server.invoke(name, "setStatus", new Object[] { 404, "Changed." }, new String[] { "int", "java.lang.String" });
        assertEquals("404\nChanged.", tomcat.get("status=404"));
        server.invoke(name, "setStatus", new Object[] { 404, null }, new String[] { "int", "java.lang.String" });
        assertEquals("404\n", tomcat.get("status=404"));
        // A file: URI that does not exist is refused; the MBean server wraps the valve's
        // IllegalArgumentException in a RuntimeOperationsException.
        try {
            server.invoke(name, "setStatus", new Object[] { 404, "file:/does/not/exist.html" }, new String[] { "int", "java.lang.String" });
            fail("took a missing file");
        } catch (RuntimeOperationsException x) {
            assertTrue(x.getCause() instanceof IllegalArgumentException);
        }
        // zeroLengthContent set over JMX drops the body even for a configured status, leaving only
        // the code.
        server.setAttribute(name, new Attribute("zeroLengthContent", Boolean.TRUE));
        assertEquals("500\n", tomcat.get("throw=failed"));
    }

    @Test
    public void takesFileUrisAndFetchesHttpUris() throws Exception {
        assertTrue(valve.setStatus(403, file.toURI().toString()));
        assertEquals("403\nfrom the file\n", tomcat.get("status=403"));
        // An http URI is fetched. Here it points at this same embedded server, whose 200 body
        // becomes the 410 report.
        assertTrue(valve.setStatus(410, tomcat.url("body=fetched")));
        assertEquals("410\nfetched", tomcat.get("status=410"));
        // a directory is no body
        File dir = Files.createTempDirectory("dir").toFile();
        // A directory, given as a path or as a file URI, is no readable body, so setProperty
        // returns false.
        assertFalse(valve.setProperty("error.411", dir.getPath()));
        assertFalse(valve.setProperty("error.411", dir.toURI().toString()));
    }

    @Test
    public void zeroLengthContentKeepsTheStatusOnly() throws Exception {
        valve.setZeroLengthContent(true);
        assertEquals("404\n", tomcat.get("status=404"));
    }

    @Test
    public void anExceptionIsSentAs500AndRemovedWhenAsked() throws Exception {
        assertTrue(valve.setStatus(503, "Unavailable."));
        // the servlet's exception becomes a 500 with the 500 report
        assertEquals("500\nfrom the file\n", tomcat.get("throw=failed"));
        // By default the valve removes the exception attribute, so the probe sees null; after
        // setRemoveException(false), the attribute stays.
        assertNull(probe.exception);
        valve.setRemoveException(false);
        tomcat.get("throw=failed");
        assertNotNull(probe.exception);
    }

    @Test
    public void setPropertyRefusesWhatIsNoStatusReport() {
        // Each case breaks a different rule: a wrong prefix, a non-numeric status, a zero status,
        // a negative status, a null value, and a null name.
        assertFalse(valve.setProperty("other.404", "x"));
        assertFalse(valve.setProperty("error.abc", "x"));
        assertFalse(valve.setProperty("error.0", "x"));
        assertFalse(valve.setProperty("error.-1", "x"));
        assertFalse(valve.setProperty("error.404", null));
        assertFalse(valve.setProperty(null, "x"));
    }

    @Test
    public void cachedFilesAreReadOnce() throws Exception {
        // With caching on, the first read of the 500 file is kept and served even after the file
        // changes; turning caching off reads the file anew.
        valve.setCacheFiles(true);
        assertEquals("500\nfrom the file\n", tomcat.get("throw=failed"));
        write(file, "changed");
        assertEquals("500\nfrom the file\n", tomcat.get("throw=failed"));
        valve.setCacheFiles(false);
        assertEquals("500\nchanged\n", tomcat.get("throw=failed"));
    }

    @Test
    public void cachesTheFilesOfConcurrentRequests() throws Exception {
        // request threads that read their status files at once lose no entry of the cache
        valve.setCacheFiles(true);
        // Ten thousand files are split over eight threads, each reading every eighth file from its
        // own offset, so each file is read exactly once. The cache must then hold all of them.
        final File[] files = new File[10000];
        File dir = folder.newFolder();
        for (int i = 0; i < files.length; i++) {
            files[i] = write(new File(dir, i + ".html"), "report " + i);
        }
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            final int first = t;
            threads[t] = new Thread() {
                public void run() {
                    try {
                        for (int i = first; i < files.length; i += threads.length) {
                            valve.readFile(files[i]);
                        }
                    } catch (IOException x) {
                        throw new IllegalStateException(x);
                    }
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // fileCache is reached directly from the test. Its size equals the file count only if no
        // concurrent insert was lost.
        assertEquals(files.length, valve.fileCache.size());
    }
}
