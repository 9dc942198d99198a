/*
 * Runs an embedded Tomcat on an ephemeral localhost port with the caller's Host valves and one
 * root web application. Its single servlet, mapped at /t, reacts to query parameters. get sends a
 * GET to it and returns the status and body as one string. stop shuts it down, and dataSource is
 * set by a test before a db=1 request.
 */
package com.velrerix.tcserver.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Valve;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;

/**
 * A Tomcat 7 on a free port of this machine, with the given Host valves and one web application
 * whose servlet <code>/t</code> sleeps, fails, sends a status, writes a body or takes a connection as asked.
 */
public class EmbeddedTomcat {

    /** The data source whose connection the servlet takes for <code>db=1</code>. */
    public static volatile javax.sql.DataSource dataSource;

    public final Tomcat tomcat = new Tomcat();

    public EmbeddedTomcat(Valve... hostValves) throws Exception {
        // A fresh temporary directory serves as both base and app base, so runs do not share work
        // files.
        File base = Files.createTempDirectory("tomcat").toFile();
        tomcat.setBaseDir(base.getAbsolutePath());
        // Port 0 lets the connector bind any free port; getPort reads back the one actually bound.
        tomcat.setPort(0);
        tomcat.getConnector().setAttribute("address", "localhost");
        StandardHost host = (StandardHost) tomcat.getHost();
        host.setAppBase(base.getAbsolutePath());
        // no error report valve of Tomcat's own, as in the examples
        host.setErrorReportValveClass("");
        for (Valve valve : hostValves) {
            // Valves join the Host pipeline in the order given.
            host.getPipeline().addValve(valve);
        }
        // The empty path makes this the root context, so the servlet answers at /t.
        Context context = tomcat.addContext("", base.getAbsolutePath());
        Tomcat.addServlet(context, "t", new TestServlet());
        context.addServletMapping("/t", "t");
        tomcat.start();
    }

    public int getPort() {
        // getLocalPort gives the bound port, not the 0 that was configured.
        return tomcat.getConnector().getLocalPort();
    }

    public String url(String query) {
        return "http://localhost:" + getPort() + "/t?" + query;
    }

    /** Sends a GET and returns the status, a new line, and the body. */
    public String get(String query) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url(query)).openConnection();
        int status = con.getResponseCode();
        // From status 400 up, HttpURLConnection puts the body in the error stream, which may be
        // null.
        InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            in.close();
        }
        // E.g. a 404 with body "Not here." gives "404\nNot here.".
        return status + "\n" + body.toString("UTF-8");
    }

    public void stop() throws Exception {
        tomcat.stop();
        // destroy follows stop so the connector and registered components are released.
        tomcat.destroy();
    }

    /**
     * Handles parameters in a fixed order: db, then sleep, then throw, then status, then body, so
     * "db=1&sleep=300" takes a connection, sleeps 300 ms and answers "ok".
     */
    static class TestServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            try {
                if (req.getParameter("db") != null) {
                    // The connection is closed at once; only obtaining it matters.
                    Connection con = dataSource.getConnection();
                    con.close();
                }
                if (req.getParameter("sleep") != null) {
                    Thread.sleep(Long.parseLong(req.getParameter("sleep")));
                }
            } catch (Exception x) {
                // A failed connection, an interrupted sleep or a sleep value that is not a number
                // all become a ServletException, which Tomcat answers with 500.
                throw new ServletException(x);
            }
            if (req.getParameter("throw") != null) {
                throw new ServletException(req.getParameter("throw"));
            }
            if (req.getParameter("status") != null) {
                // sendError lets the Host's valves supply the body; a status that is not a number
                // throws outside the try.
                resp.sendError(Integer.parseInt(req.getParameter("status")));
                return;
            }
            PrintWriter writer = resp.getWriter();
            writer.print(req.getParameter("body") != null ? req.getParameter("body") : "ok");
        }
    }
}
