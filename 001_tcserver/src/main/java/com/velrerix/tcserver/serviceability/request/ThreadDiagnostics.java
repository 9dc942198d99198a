/*
 * Records diagnostics for one HTTP request: its URI and query string, start and stop times, the
 * thread serving it, connection-pool waits, each query run, and garbage-collection activity. The
 * record is reset by recycle, and its QueryStats objects are pooled in a shared, size-capped
 * static queue, so query entries handed out by addQuerySuccess are reused after the owning record
 * is recycled. GC figures are gathered only through getGCStats().start() and stop(), which this
 * class's own start and stop do not call. The data is read back as a text report through toString,
 * or as JMX CompositeData whose item names and types come from FIELD_NAMES and FIELD_TYPES.
 */
package com.velrerix.tcserver.serviceability.request;

import java.io.Serializable;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.tomcat.jdbc.pool.ConnectionPool;

public final class ThreadDiagnostics
	implements Serializable, Cloneable {

	private static final long serialVersionUID = -8575004486995122470L;
	/**
	 * Upper bound on pooled QueryStats entries, read once from the named system property at class
	 * load; it is 500 when the property is absent or not an integer.
	 */
	protected static final int MAX_QUERY_CACHE = Integer.getInteger("com.velrerix.tcserver.serviceability.QueryStatsCache", 500);
	/**
	 * Shared pool of spare QueryStats objects for all records in the JVM. The size is kept in a
	 * separate atomic counter because the queue's own size() walks the whole list, and the counter
	 * lets offer refuse entries once the cap is reached.
	 */
	protected static final ConcurrentLinkedQueue<QueryStats> QUERY_STATS_CACHE = new ConcurrentLinkedQueue<QueryStats>() {
		private static final long serialVersionUID = 1L;
		private AtomicInteger count = new AtomicInteger(0);
		@Override
		public boolean offer(QueryStats e) {
			// The entry is reset before it is stored, so a pooled object holds no query text or
			// throwable. Rejected entries are also reset.
			e.recycle();
			boolean result = false;
			// The counter is raised before the check so that concurrent offers cannot both slip
			// under the cap. With a cap of 500 and a count of 500, the count goes to 501, the
			// offer is refused, and the next line brings the count back to 500.
			if (count.incrementAndGet()<=MAX_QUERY_CACHE) result = super.offer(e);
			if (!result) count.decrementAndGet();
			return result;
		}
		@Override
		public QueryStats poll() {
			QueryStats result = super.poll();
			// The count drops only when an element was actually removed; polling an empty queue
			// leaves it unchanged.
			if (result!=null) count.decrementAndGet();
			return result;
		}
		@Override
		public boolean addAll(Collection<? extends QueryStats> c) {
			boolean result = false;
			Iterator<? extends QueryStats> it = c.iterator();
			while (it.hasNext()) result |= offer(it.next());
			return result;
		}
		
		
	};
	/**
	 * Fetched once at class load. Index i here matches index i in every GarbageCollectionStats
	 * array and in the per-bean lines of toString.
	 */
	protected static final List<GarbageCollectorMXBean> GCBEANS = ManagementFactory.getGarbageCollectorMXBeans();
	/**
	 * Source of record ids; each recycle takes the next value, so even a freshly built record gets
	 * an id.
	 */
	protected static final AtomicLong idcounter = new AtomicLong();
	
	/**
	 * Delegates to recycle so that a new record starts in the same reset state as a reused one,
	 * including a fresh id.
	 */
	public ThreadDiagnostics() {
		recycle();
	}
    /**
     * The request object.
     */
    private transient Request request;

    /**
     * The URI and query string are copied out at this point because the request field is transient
     * and is cleared on recycle. Passing null leaves the previously copied values untouched.
     */
    public void setRequest(Request request) {
        this.request = request;
        if (request!=null) {
            this.uri = request.getRequestURI();
            this.queryString = request.getQueryString();
        }
    }
    
    public Request getRequest() {
    	return this.request;
    }
    
    /**
     * The response object.
     */
    private transient Response response;
    
    public void setResponse(Response response) {
    	this.response = response;
    }
    
    public Response getResponse() {
    	return response;
    }
    
    /**
     * The uri for this request.
     */
    private String uri;
    /**
     * @return Returns the uri.
     */
    public String getUri() {
    	return uri;
    }
    
    /**
     * @param uri The uri to set.
     */
    public void setUri(String uri) {
    	this.uri = uri;
    }
    /**
     * The queryString for this request.
     */
    private String queryString;
    /**
     * @return Returns the queryString.
     */
    public String getQueryString() {
    	return queryString;
    }
    /**
     * @param queryString The queryString to set.
     */
    public void setQueryString(String queryString) {
    	this.queryString = queryString;
    }
    /**
     * The time when the request is processed.
     */
    private volatile long startTimeMillis = -1;
    /**
     * The time when the request processing stopped, -1 if not stopped
     */
    private volatile long stopTimeMillis = -1;
    
    /**
     * Binds the calling thread so that extend, when called from another thread, can dump this
     * thread's stack.
     */
    public long start() {
    	startTimeMillis = System.currentTimeMillis();
    	this.thread = Thread.currentThread();
    	return startTimeMillis;
    }
    
    /**
     * Unbinding the thread means a later extend call lists no stack trace.
     */
    public long stop() {
    	stopTimeMillis = System.currentTimeMillis();
    	this.thread = null;
    	return stopTimeMillis;
    }
    /**
     * A list of all the queries
     */
    private List<QueryStats> queries = new ArrayList<QueryStats>();
    /**
     * The total time waited for a connection from the pool
     */
    private long timeWaitedForDBConnections;
    /**
     * The total nr of connections successfully obtained
     */
    private int nrOfSuccessWaits;
    /**
     * The total nr of failed connection attempts
     */
    private int nrOfFailedWaits;
    /**
     * Statistics about GC and time spent in GC
     */
    private GarbageCollectionStats gcstats =
        new GarbageCollectionStats();
    /**
     * An error that occurred
     */
    private Throwable throwable;
    /**
     * The unique id for this record
     */
    private long id;
    /**
     * Flag for extended information
     */
    private boolean extended;
    /**
     * Getter for garbage collection statistics.
     * @return garbage collection statistics
     */
    public GarbageCollectionStats getGCStats() {
        return this.gcstats;
    }
    /**
     * Setter for the throwable
     * @param t The throwable
     */
    public void setThrowable(Throwable t) {
        this.throwable = t;
    }
    /**
     * Getter for the throwable
     * @return The throwable
     */
    public Throwable getThrowable() {
        return this.throwable;
    }
    /**
     * Getter for the unique id
     * @return The id
     */
    private long getId() {
        return this.id;
    }
    /**
     * Extended information
     */
    private StringBuffer extendedInfo = new StringBuffer();

    /**
     * The thread
     */
    private transient Thread thread;
    /**
     * Gets the extended information
     * @return The extended information
     */
    public StringBuffer getExtendedInfo() {
        return this.extendedInfo;
    }
    /**
     * Getter for the thread being used
     * @return The thread
     */
    public Thread getThread() {
        return this.thread;
    }
    /** flag for whether the request is deemed stuck */
    public final AtomicBoolean reportedStuck = new AtomicBoolean(false);

    /**
     * Adds Extended information
     */
    public void extend() {
        // Runs at most once per recycle cycle: the flag is set at the end and cleared only by
        // recycle. The request must have been set, because the protocol and header sections below
        // dereference it.
        if (!this.extended) {
            extendedInfo.append("\tThread Info:\n");
            extendedInfo.append("\t\tName:").append(Thread.currentThread().getName()).append("\n");
            extendedInfo.append("\t\tPriority:").append(Thread.currentThread().getPriority()).append("\n");
            extendedInfo.append("\t\tId:").append(Thread.currentThread().getId()).append("\n");
            // A stack trace is captured only when the caller is not the bound thread and start has
            // bound one without a later stop. Called from the serving thread itself, only that
            // thread's name, priority and id are written.
            if (Thread.currentThread()!=this.thread && this.thread!=null) {
                extendedInfo.append("\t\tTrace:").append("\n");
                StackTraceElement[] traces = this.thread.getStackTrace();
                for (StackTraceElement el : traces) {
                    extendedInfo.append("\t\t\t").append(el.toString()).append("\n");
                }
            }
            
            extendedInfo.append("\tProtocol Info:\n");
            extendedInfo.append("\t\tProtocol:").append(request.getProtocol()).append("\n");
            extendedInfo.append("\t\tMethod:").append(request.getMethod()).append("\n");
            extendedInfo.append("\t\tLocal Addr:").append(request.getLocalAddr()).append("\n");
            extendedInfo.append("\t\tLocal Port:").append(request.getLocalPort()).append("\n");
            extendedInfo.append("\t\tRemote Addr:").append(request.getRemoteAddr()).append("\n");
            extendedInfo.append("\t\tRemote Port:").append(request.getRemotePort()).append("\n");
            
            extendedInfo.append("\tRequest Headers:\n");
            Enumeration<String> headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String name = headerNames.nextElement();
                extendedInfo.append("\t\tName:").append(name).append("\n");
                Enumeration<String> values = request.getHeaders(name);
                while (values.hasMoreElements()) {
                    extendedInfo.append("\t\t\tValue:").append(values.nextElement()).append("\n");
                }
            }
            // Parameters are listed only once stop has recorded a completion time; for a request
            // still in progress this section is skipped.
            if (this.stopTimeMillis>0) {
            	extendedInfo.append("\tRequest Parameters:\n");
                Enumeration<String> parameterNames = request.getParameterNames();
                while (parameterNames.hasMoreElements()) {
                    String name = parameterNames.nextElement();
                    extendedInfo.append("\t\tName:").append(name).append("\n");
                    String[] values = request.getParameterValues(name);
                    for (String value : values) {
                    	extendedInfo.append("\t\t\tValue:").append(value).append("\n");
                    }
               }
            }
            this.extended = true;
        }    
    }

    /**
     * Resets the record for reuse. gcstats is not reset here, and its arrays keep their values
     * until the next start and stop overwrite them.
     */
    public void recycle() {
        this.startTimeMillis = -1;
        this.stopTimeMillis = -1;
        this.request = null;
        this.response = null;
        // Query entries move to the shared pool before the list is cleared. Any QueryStats
        // reference a caller kept from addQuerySuccess may be handed to another record afterwards.
        QUERY_STATS_CACHE.addAll(queries);
        this.queries.clear();
        this.timeWaitedForDBConnections = 0;
        this.nrOfSuccessWaits = 0;
        this.nrOfFailedWaits = 0;
        this.uri = null;
        this.queryString = null;
        this.throwable = null;
        // Each reuse gets a new id, so reports from successive requests on a pooled record can be
        // told apart.
        this.id = idcounter.incrementAndGet();
        this.extended = false;
        // The buffer is emptied in place rather than replaced, so a StringBuffer obtained earlier
        // through getExtendedInfo stays the live buffer.
        this.extendedInfo.delete(0, this.extendedInfo.length());
        this.thread = null;
        // Resetting this flag lets a watcher report the next request on this record as stuck
        // again.
        this.reportedStuck.set(false);
    }

    /**
     * Creates a copy of this record; the query statistics
     * and GC statistics are copied as well.
     *
     * @return     a clone of this instance.
     */
    @Override
    public ThreadDiagnostics clone() {
        // The constructor draws a new id from idcounter, but the line that copies id later
        // overwrites it, so the copy carries this record's id. Request, response and thread are
        // not copied, and reportedStuck stays false.
        ThreadDiagnostics result = new ThreadDiagnostics();
        result.nrOfFailedWaits = this.nrOfFailedWaits;
        result.nrOfSuccessWaits = this.nrOfSuccessWaits;
        result.startTimeMillis = this.startTimeMillis;
        Iterator<QueryStats> it = this.queries.iterator();
        while (it.hasNext()) {
            QueryStats qs = it.next();
            // Queries are copied into new QueryStats objects rather than taken from the pool, so
            // recycling the original does not change the copy.
            result.queries.add(qs.clone());
        }
        result.stopTimeMillis = this.stopTimeMillis;
        result.timeWaitedForDBConnections = this.timeWaitedForDBConnections;
        result.uri = this.uri;
        result.queryString = this.queryString;
        result.gcstats = this.gcstats.clone();
        result.throwable = this.throwable;
        result.id = this.id;
        result.extended = this.extended;
        // A new buffer is made so that later appends to either record's extended info do not show
        // up in the other.
        result.extendedInfo = new StringBuffer(this.extendedInfo);
        return result;
    }
    /**
     * Returns a readable report of the request statistics.
     *
     * @return  a string representation of the object.
     */
    @Override
    public String toString() {
        // A new formatter is built on each call because SimpleDateFormat is not safe to share
        // between threads. Times are shown in GMT with US month names.
        SimpleDateFormat sdf = new SimpleDateFormat(
                "d MMM yyyy HH:mm:ss z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append(" - Requests Statistics[").append(getId())
            .append("]:\n");
        // A null URI prints as an empty string, while the query string on the next statement
        // prints as "null" when absent.
        buf.append("\tURI:")
            .append(
                this.uri != null ?
                this.uri : "")
            .append("\n");
        buf.append("\t\tQuery String:")
            .append(getQueryString())
            .append("\n");
        buf.append("\tStart Time:")
            .append(sdf.format(new Date(startTimeMillis)))
            .append("\n");
        // A positive stop time means the request has completed. Start 1000 and stop 1250 give a
        // duration of 250 ms. Otherwise the duration is measured against the current clock and the
        // request is shown as in progress.
        if (this.stopTimeMillis>0) {
	        buf.append("\tCompletion Time:")
	            .append(sdf.format(new Date(stopTimeMillis)))
	            .append("\n");
	        buf.append("\tDuration:")
	            .append(stopTimeMillis-startTimeMillis)
	            .append(" ms.\n");
        } else {
        	buf.append("\tCompletion Time:")
            	.append("In Progress...")
            	.append("\n");
        	buf.append("\tDuration:")
	            .append(System.currentTimeMillis()-startTimeMillis)
	            .append(" ms.\n");
        }
        if (this.extended) {
            buf.append(extendedInfo);
        }
        buf.append("\tGC Collections:")
            .append(gcstats.getGCCountDiff())
            .append(" .\n");
        buf.append("\tGC Collection Times:")
            .append(gcstats.getGCTimeDiff())
            .append(" ms.\n");
        // One line per collector: the count and time differences between the stop and start
        // snapshots at the same index.
        for (int i = 0; i < GCBEANS.size(); i++) {
            buf.append("\t\tGC Bean:");
            buf.append(GCBEANS.get(i).getName());
            buf.append(" Collections:");
            buf.append(gcstats.gcCountsAfter[i]-gcstats.gcCountsBefore[i]);
            buf.append(" Collection Time:");
            buf.append(gcstats.gcTimesAfter[i]-gcstats.gcTimesBefore[i]);
            buf.append("\n");
        }
        buf.append("\tNr of Connections Acquired(success):")
            .append(nrOfSuccessWaits)
            .append("\n");
        buf.append("\tNr of Connections Acquired(failures):")
            .append(nrOfFailedWaits)
            .append("\n");
        buf.append("\tTime waiting for a connection:")
            .append(timeWaitedForDBConnections)
            .append(" ms.\n");
        // The header shows the number of queries; the footer after the loop shows their summed
        // execution time. Queries of 5 ms and 7 ms print as Queries[2] and then Queries[12 ms.].
        buf.append("\tQueries["+queries.size()+"]\n");
        Iterator<QueryStats> it = queries.iterator();
        int cnt = 1;
        long total = 0;
        while (it.hasNext()) {
            QueryStats qs = it.next();
            buf.append("\t\tQuery[")
                .append(cnt++)
                .append("]");
            buf.append(" Query:").append(qs.getQuery());
            buf.append(" Time:").append(qs.getExecTime()).append(" ms.");
            buf.append(" Success:").append((qs.getThrowable()==null));
            buf.append("\n");
            total+=qs.getExecTime();
        }
        buf.append("\tQueries["+total+" ms.]\n");
        // The full stack trace is rendered with the connection pool's helper.
        if (getThrowable()!=null) {
            buf.append("\tThrowable:")
                .append(ConnectionPool.getStackTrace(getThrowable()))
                .append("\n");
        }
        return buf.toString();
    }


    /**
     * Takes an entry from the pool, or a new one, and appends it to this record. The returned
     * object belongs to this record only until recycle returns it to the pool.
     */
    public QueryStats addQuerySuccess(String query, long execTime) {
        QueryStats stats = getQueryStats();
        stats.setQuery(query);
        stats.setExecTime(execTime);
        this.queries.add(stats);
        return stats;
    }
    
    /**
     * Recorded like a success, then marked as failed. A non-null throwable is what makes toString
     * and getCompositeData report the query as unsuccessful.
     */
    public QueryStats addQueryFailure(String query, long execTime, Throwable error) {
        QueryStats stats = this.addQuerySuccess(query, execTime);
        stats.setThrowable(error);
        return stats;
    }
    
    /**
     * A pooled entry is reset before reuse; when the pool is empty a new entry is created, so this
     * never returns null.
     */
    private QueryStats getQueryStats() {
        QueryStats stats = QUERY_STATS_CACHE.poll();
        if (stats==null) {
            stats = new QueryStats();
        } else {
        	stats.recycle();
        }
        return stats;
    }
    
    /**
     * Every wait adds to the total time, whether or not a connection was obtained, and exactly one
     * of the two counters is incremented.
     */
    public void waitedForConnection(long time, boolean success) {
        timeWaitedForDBConnections+=time;
        if (success) nrOfSuccessWaits++;
        else nrOfFailedWaits++;
    }
    
    
    /**
     * @return the startTimeMillis
     */
    public long getStartTimeMillis() {
        return startTimeMillis;
    }
    /**
     * @return the stopTimeMillis
     */
    public long getStopTimeMillis() {
        return stopTimeMillis;
    }
    /**
     * @return the queries
     */
    public List<QueryStats> getQueries() {
        // Returns the live list, not a copy, so changes made by a caller alter this record and
        // what recycle returns to the pool.
        return queries;
    }
    /**
     * @return the timeWaitedForDBConnections
     */
    public long getTimeWaitedForDBConnections() {
        return timeWaitedForDBConnections;
    }
    /**
     * @return the nrOfSuccessWaits
     */
    public int getNrOfSuccessWaits() {
        return nrOfSuccessWaits;
    }
    /**
     * @return the nrOfFailedWaits
     */
    public int getNrOfFailedWaits() {
        return nrOfFailedWaits;
    }
    /**
     * GC statistics collected before and after the request
     */
    public static final class GarbageCollectionStats
        implements Serializable, Cloneable {
        /**
         * Serial ver UID
         */
        private static final long serialVersionUID = 923973088859003942L;
        /**
         * All four arrays are sized from the collector list when the object is built and are
         * indexed the same way as GCBEANS.
         */
        private final long[] gcCountsBefore =
            new long[GCBEANS.size()];
        private final long[] gcCountsAfter =
            new long[GCBEANS.size()];
        private final long[] gcTimesBefore =
            new long[GCBEANS.size()];
        private final long[] gcTimesAfter =
            new long[GCBEANS.size()];
        /**
         * Clones this instance
         */
        @Override
        public GarbageCollectionStats clone() {
            // All four arrays share one length, so using gcTimesAfter.length as the copy count is
            // correct for each of them.
            GarbageCollectionStats result =
                new GarbageCollectionStats();

            System.arraycopy(
                gcTimesBefore, 0,
                result.gcTimesBefore, 0,
                gcTimesAfter.length);
            System.arraycopy(
                gcTimesAfter, 0,
                result.gcTimesAfter, 0,
                gcTimesAfter.length);
            System.arraycopy(
                gcCountsBefore, 0,
                result.gcCountsBefore, 0,
                gcTimesAfter.length);
            System.arraycopy(
                gcCountsAfter, 0,
                result.gcCountsAfter, 0,
                gcTimesAfter.length);
            return result;
        }
        /**
         * Collect the data before work is started
         */
        public void start() {
            // Takes the before snapshot of cumulative collection counts and times for each
            // collector.
            for (int i = 0; i < gcCountsBefore.length; i++) {
                GarbageCollectorMXBean gcbean = GCBEANS.get(i);
                gcCountsBefore[i] = gcbean.getCollectionCount();
                gcTimesBefore[i] = gcbean.getCollectionTime();
            }
        }
        /**
         * Collect the data after work is stopped
         * @return the last index where a gc change has occurred,
         * -1 if none have occurred
         */
        public int stop() {
            // Takes the after snapshot and returns the index of the last collector whose count or
            // time changed. With two collectors where only index 0 changed, it returns 0; with no
            // changes, it returns -1.
            int idx = -1;
            for (int i = 0; i < gcCountsBefore.length; i++) {
                GarbageCollectorMXBean gcbean = GCBEANS.get(i);
                gcCountsAfter[i] = gcbean.getCollectionCount();
                gcTimesAfter[i] = gcbean.getCollectionTime();
                if (gcCountsAfter[i]!=gcCountsBefore[i] ||
                    gcTimesAfter[i]!=gcTimesBefore[i]) {
                    idx = i;
                }
            }
            return idx;
        }
        /**
         * Has a change in nr of GCs occurred.
         * @return gets the first index where
         * a gc change has occurred
         * and -1 if none have occurred
         */
        public int hasChange() {
            int idx = -1;
            // The loop condition stops at the first index that differs, so this returns the lowest
            // changed index, unlike stop, which returns the highest.
            for (int i = 0; idx==-1 && i < gcCountsBefore.length; i++) {
                if (gcCountsAfter[i]!=gcCountsBefore[i] ||
                    gcTimesAfter[i]!=gcTimesBefore[i]) {
                    idx = i;
                }
            }
            return idx;
        }
        /**
         * Gets the difference in values between start and stop
         * @return the difference in nr of calls between beginning and end
         */
        public long getGCCountDiff() {
            // Sums count differences starting at the first changed collector; every earlier index
            // has a zero difference, so starting there loses nothing. With counts before {3,10}
            // and after {3,12}, the start index is 1 and the result is 2. With no change, the
            // result is 0.
            int start = hasChange();
            int result = 0;
            if (start>=0) {
                for (int i = start; i < gcCountsBefore.length; i++) {
                    if (gcCountsAfter[i]!=gcCountsBefore[i]) {
                        result+=gcCountsAfter[i]-gcCountsBefore[i];
                    }
                }
            }
            return result;
        }
        /**
         * Gets the difference in values between start and stop
         * @return the difference in nr of time spent in GC
         */
        public long getGCTimeDiff() {
            // Same scheme as the count sum, applied to collection times in milliseconds. Times
            // before {40,100} and after {55,100} start at index 0 and give 15.
            int start = hasChange();
            int result = 0;
            if (start>=0) {
                for (int i = start; i < gcTimesBefore.length; i++) {
                    if (gcTimesAfter[i]!=gcTimesBefore[i]) {
                        result+=gcTimesAfter[i]-gcTimesBefore[i];
                    }
                }
            }
            return result;
        }

    }
    /**
     * Information about a single query
     */
    public static final class QueryStats
        implements Serializable, Cloneable {
        
        /**
         * Starts in the reset state: zero time, and null query and throwable.
         */
        public QueryStats() {
            recycle();
        }

        /**
         * Called by the pool on each offer and again when an entry is taken out.
         */
        public void recycle() {
            this.execTime = 0;
            this.query = null;
            this.throwable = null;
        }

        /**
         * Serial version UID
         */
        private static final long serialVersionUID = -4381670109598315330L;
        /**
         * Execution time in ms for the query
         */
        private long execTime;
        /**
         * Query executed
         */
        private String query;
        /**
         * In the case of an error the throwable,
         * null otherwise
         */
        private Throwable throwable;
        /**
         * Getter for exec time
         * @return ms
         */
        public long getExecTime() {
            return this.execTime;
        }
        /**
         * Setter for the execution time
         * @param execTime The exec time
         */
        public void setExecTime(
            long execTime) {
            this.execTime = execTime;
        }
        /**
         * Getter for the query that was executed
         * @return The query
         */
        public String getQuery() {
            return this.query;
        }
        /**
         * Setter for the query executed
         * @param query the query
         */
        public void setQuery(String query) {
            this.query = query;
        }
        /**
         * Getter for the throwable
         * @return The thowable
         */
        public Throwable getThrowable() {
            return this.throwable;
        }
        /**
         * Setter for the throwable
         * @param throwable The throwable
         */
        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
        }
        @Override
        public QueryStats clone() {
            // A new object is built instead of calling Object.clone, and the query string and
            // throwable are shared by reference.
            QueryStats result = new QueryStats();
            result.execTime = this.execTime;
            result.query = this.query;
            result.throwable = this.throwable;
            return result;

        }


    }
    /**
     * MBean type
     * @param type The composite type
     * @return The composite type data support that
     * is returned from the MBeans.
     * @throws OpenDataException If an issue occurs
     */
    public CompositeDataSupport getCompositeData(
        CompositeType type)
        throws OpenDataException {
        // Values are put in FIELD_NAMES order by advancing pos, so this sequence must stay aligned
        // with FIELD_NAMES and FIELD_TYPES. CompositeDataSupport throws OpenDataException when the
        // keys or value types do not match the given type.
        Map<String, Object> data = new HashMap<String, Object>();
        int pos = 0;
        data.put(FIELD_NAMES[pos++],
            Long.valueOf(getId()));
        data.put(FIELD_NAMES[pos++],
            getUri());
        data.put(FIELD_NAMES[pos++],
            getQueryString());
        // Extended info is exposed only after extend has run; otherwise an empty string is used.
        data.put(FIELD_NAMES[pos++],
            extended ? extendedInfo.toString() : "");
        data.put(FIELD_NAMES[pos++],
            Long.valueOf(getStartTimeMillis()));
        data.put(FIELD_NAMES[pos++],
            Long.valueOf(getStopTimeMillis()));
        data.put(FIELD_NAMES[pos++],
            Integer.valueOf(getNrOfSuccessWaits()));
        data.put(FIELD_NAMES[pos++],
            Integer.valueOf(getNrOfFailedWaits()));
        data.put(FIELD_NAMES[pos++],
            Long.valueOf(getTimeWaitedForDBConnections()));
        data.put(FIELD_NAMES[pos++],
            Integer.valueOf(queries.size()));
        // The per-query values are flattened into four parallel strings joined by SEPARATOR. For
        // query "a" taking 5 ms with success, and query "b" taking 7 ms that failed with message
        // "boom", the strings are "a###b", "5###7", "true###false" and "###boom".
        StringBuffer querySqlList = new StringBuffer();
        StringBuffer queryTimeList = new StringBuffer();
        StringBuffer queryResultList = new StringBuffer();
        StringBuffer queryExceptionList = new StringBuffer();
        int queryCounter = 0;
        Iterator<QueryStats> iter = queries.iterator();
        while (iter.hasNext()) {
            QueryStats qs = iter.next();
            // The separator goes before every entry except the first, so with no queries all four
            // strings stay empty.
            if (++queryCounter > 1) {
                querySqlList.append(SEPARATOR);
                queryTimeList.append(SEPARATOR);
                queryResultList.append(SEPARATOR);
                queryExceptionList.append(SEPARATOR);
            }
            querySqlList.append(qs.getQuery());
            queryTimeList.append(qs.getExecTime());
            queryResultList.append(qs.getThrowable() == null ? "true" : "false");
            // A throwable whose message is null is appended as the text "null".
            queryExceptionList.append(qs.getThrowable() == null ? "" : qs.getThrowable().getMessage());
        }
        data.put(FIELD_NAMES[pos++], querySqlList.toString());
        data.put(FIELD_NAMES[pos++], queryTimeList.toString());
        data.put(FIELD_NAMES[pos++], queryResultList.toString());
        data.put(FIELD_NAMES[pos++], queryExceptionList.toString());
        
        return new CompositeDataSupport(
            type, data);
    }

    /**
     * The field names
     */
    static final String[] FIELD_NAMES = new String[] {
        "id",
        "uri",
        "queryString",
        "extendedInfo",
        "startTime",
        "stopTime",
        "nrOfConnectionsSuccess",
        "nrOfConnectionsFailure",
        "connectionAcquisitionTime",
        "nrOfQueries",
        "queries",
        "queryTimes",
        "success",
        "queryExceptions"
    };
    /**
     * The mapping of types for each field
     */
    static final OpenType<?>[] FIELD_TYPES = new OpenType[] {
        SimpleType.LONG,
        SimpleType.STRING,
        SimpleType.STRING,
        SimpleType.STRING,
        SimpleType.LONG,
        SimpleType.LONG,
        SimpleType.INTEGER,
        SimpleType.INTEGER,
        SimpleType.LONG,
        SimpleType.INTEGER,
        SimpleType.STRING,
        SimpleType.STRING,
        SimpleType.STRING,
        SimpleType.STRING
    };

    /**
     * Separator between the entries of the query lists
     */
    private static final String SEPARATOR = "###";
    /**
     * The description of the fields
     */
    static final String[] FIELD_DESCRIPTIONS = new String[] {
        "The ID for this diagnostics report, unique within a JVM",
        "The request URI",
        "The query string for the request",
        "Extended request/response information",
        "The time the request started",
        "The time the request completed",
        "Nr of connections successfully acquired",
        "Nr of connections not acquired",
        "Time spent waiting for connections",
        "Nr of queries executed",
        "All the queries executed separated by " + SEPARATOR + " ",
        "Time for each query separated by " + SEPARATOR + " ",
        "Query success or failure separated by " + SEPARATOR + " ",
        "Query exceptions separated by " + SEPARATOR + " "
    };
}
