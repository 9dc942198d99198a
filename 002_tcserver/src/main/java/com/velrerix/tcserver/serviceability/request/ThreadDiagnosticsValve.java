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
import org.apache.catalina.Lifecycle;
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
 * Tracks every request through this valve, reports slow, failed and stuck ones by log and JMX
 * notification, and keeps the last `history` reported ones for JMX.
 */
public class ThreadDiagnosticsValve extends ValveBase implements LifecycleListener {
	private static final Log log = LogFactory.getLog(ThreadDiagnosticsValve.class);
	private static final String EXCEPTION_ATTR = "javax.servlet.error.exception";
	public static final String SLOW_REQUEST="slow-request";
	public static final String FAILED_REQUEST="failed-request";
	public static final String STUCK_REQUEST="stuck-request";
    private static final AtomicLong notifySequence = new AtomicLong(0);
	/**
	 * Volatile so the double-checked creation in getCompositeType publishes a fully built type to
	 * other threads.
	 */
	private static volatile CompositeType REQUEST_TYPE = null;
	
	/**
	 * A ThreadLocal which is used to collect the diagnostics of a thread
	 */
	protected static final ThreadLocal<ThreadDiagnostics> diagnostics =
	    new ThreadLocal<ThreadDiagnostics>() {
        // One instance per worker thread, reused across requests, so anything kept beyond the
        // request must be a clone.
        protected ThreadDiagnostics initialValue() {
            return new ThreadDiagnostics();
        }
	};
	
	/**
	 * Threshold at which a request must be considered slow.
	 * The default is 5 seconds.
	 */
	protected long threshold = 5000;
	public long getThreshold() {return threshold;}
	public void setThreshold(long threshold) {this.threshold=threshold;}

	/**
	 * The number of requests which are to be saved in the history.
	 * The default is 1000 requests.
	 */
	protected int history = 1000;
	/**
	 * The number of requests which are to be saved in the history.
	 * The default is 1000 requests.
	 */
    public int getHistory() {return history;}
    public void setHistory(int history) {this.history = history;}

    /**
     * Interval in milliseconds for sending notifications to listeners.
     */
    protected long notificationInterval = 5000;
    public void setNotificationInterval(long n){notificationInterval=n;}
    public long getNotificationInterval(){return notificationInterval;}
    
    
    protected long loggingInterval = 5000;
    public void setLoggingInterval(long l){loggingInterval=l;}
    public long getLoggingInterval(){return loggingInterval;}
    
    /**
     * A flag indicating whether the service should log extended data
     */
    protected boolean logExtendedData = false;
    public boolean getLogExtendedData() {return logExtendedData;}
    public void setLogExtendedData(boolean extendedData) {this.logExtendedData=extendedData;}

    /**
     * Internal variable, not to be set from config
     */
    protected AtomicLong lastNotificationTime = new AtomicLong(0);
    protected AtomicLong lastLoggingTime = new AtomicLong(0);

	/**
	 * The MBean presented for notifications to go through it
	 */
	protected DynamicMBean mbean = null;

	/**
	 * The object name under which the MBean was registered
	 */
	private ObjectName registeredName = null;

	/**
	 * A list of diagnostics representing the history of this valve.
	 * Its growth is limited by the history setting.
	 */
	protected ConcurrentLinkedQueue<ThreadDiagnostics> diagnosticHistory = new ConcurrentLinkedQueue<ThreadDiagnostics>();
	
	/**
	 * The list of inflight requests (beginning processing but haven't completed yet).
	 */
	protected LinkedBlockingQueue<ThreadDiagnostics> inflightRequests = new LinkedBlockingQueue<ThreadDiagnostics>();
	/**
	 * Double-checked locking: the type is built at most once, and later calls skip the lock.
	 */
	protected static CompositeType getCompositeType() throws OpenDataException {
	    if (REQUEST_TYPE==null) {
            synchronized(ThreadDiagnosticsValve.class) {
                if (REQUEST_TYPE==null) {
                    REQUEST_TYPE = new CompositeType(ThreadDiagnostics.class.getName(), 
                            "Composite data type for request statistics",
                            ThreadDiagnostics.FIELD_NAMES,
                            ThreadDiagnostics.FIELD_DESCRIPTIONS,
                            ThreadDiagnostics.FIELD_TYPES);
                }
            }
        }
        return REQUEST_TYPE;
	}
	
	/**
	 * Run through the in flight requests and figure out if something hasn't completed within an appropriate threshold of time.
	 */
	public void checkInflightRequests() {
	    long now = System.currentTimeMillis();
	    ThreadDiagnostics td = inflightRequests.peek();
	    if (td==null) {
	        // no in flight requests
	        return;
	    }
	    // The queue holds requests in arrival order, so if the oldest is younger than the
	    // threshold, every other one is too.
	    if (td.getStartTimeMillis()>0 && ((now-td.getStartTimeMillis())<threshold)) {
	        // If the first request has an age which is less than the threshold, then no need to iterate
	        return;
	    }
	    
	    // Now we know we have something that's older than a threshold in inflight requests
	    Iterator<ThreadDiagnostics> reqs = inflightRequests.iterator();
	    // Stops at the first entry that is not over the threshold or has no positive start time.
	    while (reqs.hasNext()) {
	        td = reqs.next();
	        if (td.getStartTimeMillis()>0 && ((now-td.getStartTimeMillis())>threshold)) {
	            // we only report stuck once
	            if (td.reportedStuck.compareAndSet(false, true)) {
        	        if (getLogExtendedData()) {
        	            td.extend();
        	        }
        	        td.getGCStats().stop();
        	        report(td,td.getStartTimeMillis(),now,STUCK_REQUEST);
	            }
	        } else {
	            // it's not worth checking anymore than this
	            break;
	        }
	    }
	}
	
	/**
	 * Tracks the request while it is in flight and reports it once it has completed.
	 */
    public void invoke(Request request, Response response)
            throws IOException, ServletException {
        // The URI is appended to the thread name in init; the finally block restores this name
        // even if the next valve throws.
        String originalName = Thread.currentThread().getName();
        ThreadDiagnostics td = init(request,response);
        inflightRequests.add(td);
        try {
            // make the next call
            getNext().invoke(request, response);
            // Reached only when the next valve returns normally; if it throws, the request is
            // dropped from the in-flight queue without a report.
            long stop = complete(td);
            report(td,td.getStartTimeMillis(),stop,null);
        } finally {
            Thread.currentThread().setName(originalName);            
            inflightRequests.remove(td);
            reset(td);
        }
    }
    
    /**
     * Returns true only when the request had no error attribute and took no longer than the
     * threshold. A null reason becomes FAILED_REQUEST or SLOW_REQUEST.
     */
    protected boolean report(ThreadDiagnostics diag, long start, long stop, String reason) {
        Throwable t = (Throwable)diag.getRequest().getAttribute(EXCEPTION_ATTR);
        diag.setThrowable(t);
        if (t!=null) {
            log((reason!=null ? reason:FAILED_REQUEST),diag);
            notify((reason!=null ? reason: FAILED_REQUEST),diag);
            // Stores a clone because reset recycles the per-thread instance. The oldest entries
            // are then dropped until at most `history` remain; with history 0, nothing is kept.
            diagnosticHistory.add(diag.clone());
            while (diagnosticHistory.size()>history) diagnosticHistory.poll();
            return false;
        } else {
            // consider it slow if it's over the threshold
            if ((stop-start)>getThreshold()) {
                log((reason!=null ? reason:SLOW_REQUEST),diag);
                notify((reason!=null ? reason:SLOW_REQUEST),diag);
                diagnosticHistory.add(diag.clone());
                while (diagnosticHistory.size()>history) diagnosticHistory.poll();
                return false;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(diag);
                }
                return true;
            }
        }
    }
    
    protected ThreadDiagnostics init(Request request, Response response) {
        ThreadDiagnostics td = diagnostics.get();
        td.setRequest(request);
        td.setResponse(response);
        // For example, "exec-1" serving "/app/x" becomes "exec-1/app/x" until invoke restores it.
        Thread.currentThread().setName(Thread.currentThread().getName() + request.getRequestURI());
        td.getGCStats().start();
        td.start();
        return td;
    }
    
    protected long complete(ThreadDiagnostics td) {
        long stop = td.stop();
        td.getGCStats().stop();
        if (logExtendedData) {
            td.extend();
        }
        return stop;
    }
    
    protected void reset(ThreadDiagnostics td) {
        td.recycle();
    }
    
	@Override
	public void backgroundProcess() {
	    // Exceptions are logged and swallowed so one failed check does not stop later background
	    // passes.
	    try {
	        checkInflightRequests();
	    }catch (Exception x) {
	        log.warn("Unable to check inflight requests, not a fatal error.",x);
	    }
	}
	
	@Override
	public void setContainer(Container container) {
		super.setContainer(container);
		// Without a Lifecycle container, no start event arrives, so the MBean is never registered.
		if ( container instanceof Lifecycle )
			((Lifecycle)container).addLifecycleListener(this);
		else
			log.error("Unable to start Status Report Valve as container does not implement Lifecycle");
		
	}

	/* (non-Javadoc)
	 * @see org.apache.catalina.LifecycleListener#lifecycleEvent(org.apache.catalina.LifecycleEvent)
	 */
	public void lifecycleEvent(LifecycleEvent event) {
		if ( "start".equals(event.getType()) )  {
			registerJmx();
			log.info("Thread diagnostics valve started.");
		} else if ( "stop".equals(event.getType())) {
			deregisterJmx();
			log.info("Thread diagnostics valve stopped.");
		} 
	}

	protected void registerJmx() {
		ObjectName oname ;
		
		try {
			// tcServer:type=Serviceability,name=DiagnosticsValve[,context=<name>][,host=<name>][,engine=<name>]
			StringBuffer system = new StringBuffer();
			// Name parts go from innermost to outermost, e.g. a valve on context "app" in host
			// "localhost" gives ",context=app,host=localhost" plus any engine part.
			Container parent = getContainer();
			if ( parent instanceof Context ){
				system.append(",context=");
				system.append(parent.getName());
				parent = parent.getParent();
			}
			if ( parent instanceof Host ) {
				system.append(",host=");
				system.append(parent.getName());
				parent = parent.getParent();
			}
			if ( parent instanceof Engine){
				system.append(",engine=");
				system.append(parent.getName());
				parent = parent.getParent();
			}
			oname = new ObjectName("tcServer:type=Serviceability,name=DiagnosticsValve"+system.toString());
		} catch ( MalformedObjectNameException e) {
			log.error("Unable to create object name:tcServer:type=Serviceability,name=DiagnosticsValve", e);
			return;
		}
		
		try {
			Registry r = Registry.getRegistry(null, null);
			r.loadDescriptors(this.getClass().getPackage().getName(), this.getClass().getClassLoader());
			ManagedBean bean = r.findManagedBean(this.getClass().getName());
			// Needs a descriptor for this class in the loaded package descriptors; any failure
			// here leaves mbean unset and only logs an error.
			mbean = bean.createMBean(this);
			r.getMBeanServer().registerMBean(mbean,oname);
			// Set only after a successful registration; deregisterJmx falls back to the base name
			// otherwise.
			registeredName = oname;
		}catch ( Exception x) {
			log.error("Unable to register diagnostics valve with JMX",x);
		}
			
	}
	
	/**
	 * Helper method to see if something should be logged or not
	 * @param lastReport time of the last report
	 * @param reportInterval minimum interval between reports, no throttling if not positive
	 * @param threadDiagnostics the diagnostics to report
	 * @return true if the report should be made
	 */
	protected boolean shouldReport(AtomicLong lastReport, long reportInterval, ThreadDiagnostics threadDiagnostics) {
        // Stuck reports bypass throttling. Otherwise, with interval 5000 and last 1000, a call at
        // now 6500 passes (5500 > 5000). The first report always passes because the last time
        // starts at 0.
        if (reportInterval<=0 || threadDiagnostics.reportedStuck.get()) {
            // no throttling
            return true;
        } else {
            // throttle
            long now = System.currentTimeMillis();
            long last = lastReport.get();
            if ((now-last)>reportInterval) {
                // ok, let's see if we can beat the other thread to it
                return lastReport.compareAndSet(last, now);
                
            }
        }
        return false;
	}
	
	protected boolean notify(String reason, ThreadDiagnostics diagnostics) {
	    // check if we have an mbean, and if the mbean can send out notifications
        try {
            if (shouldReport(lastNotificationTime,notificationInterval,diagnostics)) {
                // Read once into a local so a concurrent deregisterJmx clearing the field cannot
                // change it between the check and the send.
                DynamicMBean mbean = this.mbean;
                //only send in case we have an mbean, and it implements notifications
                // that way users that only do logging, will safe the strings from
                // being made.
                if ( mbean !=null && mbean instanceof BaseModelMBean ) {
                    String message = diagnostics.toString();
                    Notification notification = new Notification(reason, mbean, notifySequence.incrementAndGet(), System.currentTimeMillis(),message);
                    ((BaseModelMBean)mbean).sendNotification(notification);
                    return true;
                }
            }
        }catch (RuntimeOperationsException x) {
            log.debug(x);
        }catch ( MBeanException x) {
            log.debug(x);
        }
        return false;
	}

	protected boolean log(String reason, ThreadDiagnostics diagnostics) {
	    // shouldReport runs first, so with debug logging on every report is written and still
	    // advances the throttle time.
	    if (shouldReport(lastLoggingTime,loggingInterval,diagnostics) || log.isDebugEnabled()) {
        	log.warn(new StringBuilder("RequestDiagnostics[").
        	        append(reason).
        	        append("]\n").
        	        append(diagnostics.toString()).
        	        toString());
        	return true;
	    }
	    return false;
	}
	
	protected void deregisterJmx() {
		// Cleared first so notify stops sending before the name is unregistered.
		this.mbean = null;
		ObjectName oname = registeredName;
		registeredName = null;
		
		if (oname == null) {
			try {
				oname = new ObjectName("tcServer:type=Serviceability,name=DiagnosticsValve");
			} catch ( MalformedObjectNameException e) {
				log.error("Unable to create object name:tcServer:type=Serviceability,name=DiagnosticsValve", e);
				return;
			}
		}
		
		try {
			Registry.getRegistry(null, null).unregisterComponent(oname);
		}catch ( Exception x) {
			log.error("Unable to deregister diagnostics valve with JMX",x);
		}
	}
	

	
	public CompositeData[] getRequestDiagnosticsCD() throws OpenDataException {
	    // The queue iterator is weakly consistent, so entries added or trimmed during the walk may
	    // or may not appear.
	    Iterator<ThreadDiagnostics> it = diagnosticHistory.iterator();
	    ArrayList<CompositeData> list = new ArrayList<CompositeData>();
	    while(it.hasNext()) {
	        ThreadDiagnostics td = it.next();
	        list.add(td.getCompositeData(getCompositeType()));
	    }
	    return list.toArray(new CompositeData[list.size()]);
	}
	
}
