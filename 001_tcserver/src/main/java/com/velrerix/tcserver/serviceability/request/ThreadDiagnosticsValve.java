/*
 * Times each request passing through the Tomcat valve chain and reports slow, failed or stuck ones
 * in three ways: a warning log, a JMX notification and a bounded history readable over JMX. invoke
 * gets a per-thread ThreadDiagnostics from DIAGNOSTICS via init and queues it in inflightRequests.
 * It then runs the rest of the pipeline, and complete and report decide whether to publish the
 * result before reset recycles it. backgroundProcess scans the same in-flight queue from another
 * thread to flag requests older than the threshold as stuck. Logging and notifications are
 * throttled separately through shouldReport, and JMX registration follows the container's start
 * and stop events.
 */
package com.velrerix.tcserver.serviceability.request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.servlet.ServletException;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.modeler.BaseModelMBean;
import org.apache.tomcat.util.modeler.ManagedBean;
import org.apache.tomcat.util.modeler.Registry;

/**
 * Processes the request and records timing data in a {@link ThreadDiagnostics} object.
 * If a request exceeds the <code>threshold</code>, log the data. Also, if log level
 * is debug, log data.
 * 
 */
public class ThreadDiagnosticsValve extends ValveBase implements LifecycleListener {

    private static final Log log = LogFactory.getLog(ThreadDiagnosticsValve.class); 
    /**
     * Request attribute read by report; a non-null value marks the request as failed, unless
     * report was already given a type such as stuck-request.
     */
    private static final String EXCEPTION_ATTR = "javax.servlet.error.exception";
    public static final String SLOW_REQUEST = "slow-request";
    public static final String FAILED_REQUEST = "failed-request";
    public static final String STUCK_REQUEST = "stuck-request";
    /**
     * Static, so notification sequence numbers rise across every valve instance, starting at 1.
     */
    private static final AtomicLong NOTIFY_SEQUENCE = new AtomicLong(0);
    
    /**
     * Built lazily by getCompositeType; volatile so the double-checked lock publishes a fully
     * built instance.
     */
    private static volatile CompositeType requestType = null;
    /**
     * Holds one ThreadDiagnostics per worker thread, created on first use by init and recycled
     * after each request, so one object is reused across that thread's requests.
     */
    protected static final ThreadLocal<ThreadDiagnostics> DIAGNOSTICS = new ThreadLocal<ThreadDiagnostics>() {

        protected synchronized ThreadDiagnostics initialValue() {
            return null;
        }
        
    };
    
    /** The time a request must take in milliseconds before its logged. */
    protected long threshold = 5000;
    public long getThreshold() { return threshold; }
    public void setThreshold(long threshold) { this.threshold = threshold; }
    
    /** The limit to the number of requests maintained in history. */
    protected int history = 1000;
    public int getHistory() { return history; }
    public void setHistory(int history) { this.history = history; }
    
    /**
     * Minimum gap in milliseconds between JMX notifications; zero or less turns the throttle off,
     * see shouldReport.
     */
    protected long notificationInterval = 5000;
    public void setNotificationInterval(long interval) { this.notificationInterval = interval; }
    public long getNotificationInterval() { return notificationInterval; }
    
    /**
     * Minimum gap in milliseconds between warning log entries; zero or less turns it off, and
     * debug logging bypasses it in log.
     */
    protected long loggingInterval = 5000;
    public void setLoggingInterval(long interval) { this.loggingInterval = interval; }
    public long getLoggingInterval() { return loggingInterval; }
    
    /** Whether to collect and log additional information on long running requests.
     * This may adversely affect peformance. In particular, stack traces are collected
     * which affects first responder. */
    protected boolean logExtendedData;
    public boolean getLogExtendedData() { return logExtendedData; }
    public void setLogExtendedData(boolean extendedData) { this.logExtendedData = extendedData; }
    
    
    /**
     * Times of the last throttled notification and log entry, shared by all request threads and
     * advanced only by the thread that wins the compare-and-set in shouldReport.
     */
    protected AtomicLong lastNotificationTime = new AtomicLong(0);
    protected AtomicLong lastLoggingTime = new AtomicLong(0);
    
    /**
     * Set by registerJmx and cleared by deregisterJmx; notify sends nothing while it is null.
     */
    protected DynamicMBean mbean;

    /** The name the MBean was registered under, used again when deregistering. */
    private ObjectName registeredName;
    
    /** Running tally of finished requests. Used to periodically publish timing data. */
    protected ConcurrentLinkedQueue<ThreadDiagnostics> diagnosticHistory = new ConcurrentLinkedQueue<>();

    /** Currently running requests. Used to identify requests that seem stuck. */
    protected LinkedBlockingQueue<ThreadDiagnostics> inflightRequests = new LinkedBlockingQueue<>();
    
    /**
     * The outer null test skips locking once the type exists; the inner one stops two threads that
     * both saw null from building it twice.
     */
    protected static CompositeType getCompositeType() throws OpenDataException {
        if (requestType == null) {
            synchronized (ThreadDiagnosticsValve.class) {
                if (requestType == null) {
                    requestType = new CompositeType(ThreadDiagnostics.class.getName(), 
                            "Composite data type for request statistics", ThreadDiagnostics.FIELD_NAMES, 
                            ThreadDiagnostics.FIELD_DESCRIPTIONS, ThreadDiagnostics.FIELD_TYPES);
                }
            }
        }
        
        return requestType;
    }

    /**
     * Relies on inflightRequests keeping arrival order, so the head is the oldest entry; if even
     * the head is younger than the threshold the scan is skipped. Example: threshold 5000, head
     * started at 10000, now 14000 gives 4000, so nothing is checked.
     */
    public void checkInflightRequests() {
        long now = System.currentTimeMillis();
        ThreadDiagnostics first = inflightRequests.peek();
        if (first == null) return;
        if (first.getStartTimeMillis() > 0 && now - first.getStartTimeMillis() < threshold) return;
        Iterator<ThreadDiagnostics> it = inflightRequests.iterator();
        while (it.hasNext()) {
            first = it.next();
            // The scan ends at the first entry that is not over the threshold or has a
            // non-positive start time, since later entries were queued after it.
            if (first.getStartTimeMillis() > 0 && now - first.getStartTimeMillis() > threshold) {
                // The compare-and-set lets only one scan report a given request while the flag
                // stays set, even if scans overlap.
                if (first.reportedStuck.compareAndSet(false, true)) {
                    //There is a potential race condition here if the request completes at approximately
                    //the same time, as the completing request uses the same data, and we have also issued
                    //a slow request report. In this case, we will report twice.
                    if (getLogExtendedData()) first.extend();
                    // Ends the GC measurement before reporting, as complete does for finished
                    // requests.
                    first.getGCStats().stop();
                    report(first, first.getStartTimeMillis(), now, STUCK_REQUEST);
                }
            } else {
                //no reason to continue checking
                return;
            }
        }
    }
    
    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        // Saved because init appends the request URI to the thread name; the finally block puts
        // the original back.
        String name = Thread.currentThread().getName(); 
        ThreadDiagnostics diag = init(request, response);
        inflightRequests.add(diag);
        try {
            getNext().invoke(request, response);
            // Only reached if the downstream pipeline returns normally; if it throws, the request
            // is still removed and recycled but not reported.
            long stop = complete(diag);
            report(diag, diag.getStartTimeMillis(), stop, null);
        } finally {
            Thread.currentThread().setName(name);
            // Removing before reset keeps the in-flight queue from holding an object that is about
            // to be recycled for this thread's next request.
            inflightRequests.remove(diag);
            reset(diag);
        }
        
    }
    
    /**
     * A recorded exception takes precedence, then elapsed time over the threshold, otherwise only
     * a debug line is written. A non-null type such as stuck-request replaces the derived label.
     * Returns false when the request was reported, true otherwise. Example: threshold 5000, start
     * 1000, stop 7500 and no exception gives 6500 > 5000, so slow-request.
     */
    protected boolean report(ThreadDiagnostics diag, long start, long stop, String type) {
        
        Throwable throwable = (Throwable) diag.getRequest().getAttribute(EXCEPTION_ATTR);
        diag.setThrowable(throwable);
        if (throwable != null) {
            log(type != null ? type : FAILED_REQUEST, diag);
            notify(type != null ? type : FAILED_REQUEST, diag);
            // A clone is stored because the live object belongs to the worker thread and gets
            // recycled. The loop then drops the oldest entries until at most history remain, e.g.
            // with history 1000 the 1001st addition evicts the first.
            diagnosticHistory.add(diag.clone());
            while (diagnosticHistory.size() > history) {
                diagnosticHistory.poll();
            }
            return false;
        } else if (stop - start > getThreshold()) {
            log(type != null ? type : SLOW_REQUEST, diag);
            notify(type != null ? type : SLOW_REQUEST, diag);
            diagnosticHistory.add(diag.clone());
            while (diagnosticHistory.size() > history) {
                diagnosticHistory.poll();
            }
            return false;
        } else if (log.isDebugEnabled()) {
            log.debug(diag);
        }
        return true;
    }
    
    /**
     * Reuses this thread's diagnostics object, creating it on first use, binds the request and
     * response, then starts the GC and elapsed-time measurements.
     */
    protected ThreadDiagnostics init(Request request, Response response) {
        ThreadDiagnostics diag = DIAGNOSTICS.get();
        if (diag == null) {
            diag = new ThreadDiagnostics();
            DIAGNOSTICS.set(diag);
        }
        
        diag.setRequest(request);
        diag.setResponse(response);
        
        // Appending the URI lets thread dumps show which request each worker is serving; invoke
        // restores the name afterwards.
        Thread.currentThread().setName(
                Thread.currentThread().getName() + request.getRequestURI());
        
        diag.getGCStats().start();
        diag.start();
        return diag;
    }
    
    /**
     * Ends the timing and GC measurement and, when logExtendedData is set, gathers the extra data;
     * returns the stop time that report compares with the start time.
     */
    protected long complete(ThreadDiagnostics diag) {
        long stop = diag.stop();
        diag.getGCStats().stop();
        if (logExtendedData) diag.extend();
        return stop;
    }
    
    protected void reset(ThreadDiagnostics diag) {
        diag.recycle();
    }
    
    /**
     * Allows scheduled tasks to perform housekeeping of suspected stuck
     * requests.
     */
    public void backgroundProcess() {
        // Exceptions are logged and swallowed, so a failing scan does not propagate to the caller.
        try {
            checkInflightRequests();
        } catch (Exception x) {
            log.warn("Unable to check inflight requests, not a fatal error.", x);
        }
    }
    
    @Override
    public void setContainer(Container container) {
        // A null container is ignored; otherwise the valve listens to its lifecycle, which drives
        // JMX registration in lifecycleEvent.
        if (container != null) {
            super.setContainer(container);
            container.addLifecycleListener(this);
        }
    }

    public void lifecycleEvent(LifecycleEvent event) {
        // Matches the literal event types start and stop; all other lifecycle events are ignored.
        if ("start".equals(event.getType())) {
            registerJmx();
            log.info("Thread diagnostics valve started.");
        } else if ("stop".equals(event.getType())) {
            deregisterJmx();
            log.info("Thread diagnostics valve stopped.");
        }
    }
    
    protected void registerJmx() {
        //register with JMX
        ObjectName oname;
        try {
            // Appends a key property for each enclosing Context, Host and Engine, walking up
            // through getParent, so valves on different containers get distinct names. Example: a
            // Context named app under Host localhost under Engine main yields
            // tcServer:type=Serviceability,name=DiagnosticsValve,context=app,host=localhost,engine=main.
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
                    
            oname = new ObjectName("tcServer:type=Serviceability,name=DiagnosticsValve" + system.toString());
        } catch (MalformedObjectNameException e) {
            log.error("Unable to create object name:tcServer:type=Serviceability,name=DiagnosticsValve", e);
            return;
        }
        // Loads the modeler descriptors from this class's package and wraps the valve in a model
        // MBean; any failure, including no descriptor for this class, is logged rather than thrown
        // and leaves registeredName unchanged.
        try {
            Registry registry = Registry.getRegistry(null, null);
            registry.loadDescriptors(this.getClass().getPackage().getName(), this.getClass().getClassLoader());
            ManagedBean managed = registry.findManagedBean(this.getClass().getName());
            mbean = managed.createMBean(this);
            registry.getMBeanServer().registerMBean(mbean, oname);
            // Stored so deregisterJmx removes exactly the name registered here.
            registeredName = oname;
        } catch (Exception e) {
            log.error("Unable to register diagnostics valve with JMX", e);
        }
    }

    /**
     * Returns true without throttling when the interval is zero or negative or the request was
     * flagged stuck. Otherwise at most one caller per interval gets true: the thread whose
     * compare-and-set moves lastReport from the value it read to now. Example: interval 5000, last
     * 10000, now 16000 gives 6000 > 5000, so one thread succeeds and the others see false.
     */
    protected boolean shouldReport(AtomicLong lastReport, long reportInterval, ThreadDiagnostics threadDiagnostics) {
        if (reportInterval <= 0 || threadDiagnostics.reportedStuck.get()) return true;
        long now = System.currentTimeMillis();
        long last = lastReport.get();
        if (now - last > reportInterval) {
            return lastReport.compareAndSet(last, now);
        }
        return false;
    }
    
    protected boolean notify(String type, ThreadDiagnostics diagnostics) {
        try {
            if (shouldReport(lastNotificationTime, notificationInterval, diagnostics)) {
                DynamicMBean mbean = this.mbean;
                // Needs the BaseModelMBean made by registerJmx; the local copy guards against
                // deregisterJmx nulling the field between the check and the send.
                if (mbean != null && mbean instanceof BaseModelMBean) {
                    String message = diagnostics.toString();
                    Notification notification = new Notification(type, mbean, 
                            NOTIFY_SEQUENCE.incrementAndGet(), System.currentTimeMillis(),
                            message);
                    ((BaseModelMBean)mbean).sendNotification(notification);
                    return true;
                }
            }
        } catch (RuntimeOperationsException x) {
            // Send failures are logged only at debug level and the method returns false.
            log.debug(x);
        } catch (MBeanException x) {
            log.debug(x);
        }
        return false;
    }
    
    protected boolean log(String type, ThreadDiagnostics diagnostics) {
        // Debug logging forces the warning out even when the throttle refuses, but shouldReport is
        // evaluated first and may still advance lastLoggingTime.
        if ((shouldReport(lastLoggingTime, loggingInterval, diagnostics) || log.isDebugEnabled())) {
            log.warn("RequestDiagnostics[" + type + "]\n" + diagnostics.toString());
            return true;
        }
        return false;
    }
    
    /**
     * Clears mbean first so notify stops sending, then unregisters the stored name, falling back
     * to the base name without container keys when none was stored.
     */
    protected void deregisterJmx() {
        mbean = null;
        ObjectName oname = registeredName;
        registeredName = null;
        if (oname == null) {
            try {
                oname = new ObjectName("tcServer:type=Serviceability,name=DiagnosticsValve");
            } catch (MalformedObjectNameException e) {
                log.error("Unable to create object name:tcServer:type=Serviceability,name=DiagnosticsValve", e);
                return;
            }
        }
        try {
            Registry registry = Registry.getRegistry(null, null);
            registry.unregisterComponent(oname);
        } catch (Exception e) {
            log.error("Unable to deregister diagnostics valve with JMX", e);
        }
        
    }
    
    /**
     * Converts the current history into open data for JMX clients using the shared composite type;
     * entries added during iteration may or may not appear.
     */
    public CompositeData[] getRequestDiagnosticsCD() throws OpenDataException {
        Iterator<ThreadDiagnostics> it = diagnosticHistory.iterator();
        ArrayList<CompositeData> list = new ArrayList<>();
        while (it.hasNext()) {
            ThreadDiagnostics td = it.next();
            list.add(td.getCompositeData(getCompositeType()));
        }
        
        return list.toArray(new CompositeData[list.size()]);
    }
    
}
