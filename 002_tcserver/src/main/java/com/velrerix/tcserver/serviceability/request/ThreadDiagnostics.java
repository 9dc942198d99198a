/*
 * Records diagnostics for one request on a servlet container's processing thread: timing, garbage
 * collection activity, database connection waits and each query run. It renders them as text
 * through toString or as JMX open data through getCompositeData. A caller uses start to stamp the
 * start time and bind the current thread, then stop to stamp the end; the GarbageCollectionStats
 * snapshot is exposed through getGCStats for its own start and stop calls. QueryStats objects come
 * from and return to a static bounded queue shared by every instance, so recycle hands this
 * instance's queries back before clearing its list. FIELD_NAMES, FIELD_TYPES and
 * FIELD_DESCRIPTIONS run in parallel and must match the order in which getCompositeData fills its
 * map.
 */
package com.velrerix.tcserver.serviceability.request;

import java.io.Serializable;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

/**
 * Diagnostics collected for a single request on its processing thread.
 */
public final class ThreadDiagnostics implements Serializable, Cloneable {
	/**
	 * Holds before and after snapshots of each collector's count and accumulated time, one slot
	 * per bean, so index i in all four arrays always refers to gcbeans.get(i).
	 */
	public static final class GarbageCollectionStats implements Serializable,Cloneable {

		private static final long serialVersionUID = 923973088859003942L;

		private final long[] gcCountsBefore;

		private final long[] gcCountsAfter;

		private final long[] gcTimesBefore;

		private final long[] gcTimesAfter;

		public GarbageCollectionStats() {

			gcCountsBefore = new long[ThreadDiagnostics.gcbeans.size()];
			gcCountsAfter = new long[ThreadDiagnostics.gcbeans.size()];
			gcTimesBefore = new long[ThreadDiagnostics.gcbeans.size()];
			gcTimesAfter = new long[ThreadDiagnostics.gcbeans.size()];

		}
		
		/**
		 * Copies all four arrays into a fresh instance, so the copy keeps its numbers when start
		 * or stop later rewrite the original's arrays; every array has the same length, so the
		 * length of one serves for all.
		 */
		public GarbageCollectionStats clone() {
			GarbageCollectionStats result = new GarbageCollectionStats();
			int length = this.gcTimesAfter.length;
			System.arraycopy(this.gcTimesBefore, 0, result.gcTimesBefore, 0, length);
			System.arraycopy(this.gcTimesAfter, 0, result.gcTimesAfter, 0, length);
			System.arraycopy(this.gcCountsBefore, 0, result.gcCountsBefore, 0, length);
			System.arraycopy(this.gcCountsAfter, 0, result.gcCountsAfter, 0, length);
			
			return result;
		}

		/**
		 * Takes the baseline. Without a prior call the before arrays stay zero, and the diffs
		 * become each collector's lifetime totals.
		 */
		public void start() {
			for (int i = 0; i < gcCountsBefore.length; i++) {
				GarbageCollectorMXBean gcbean = ThreadDiagnostics.gcbeans.get(i);
				gcCountsBefore[i] = gcbean.getCollectionCount();
				gcTimesBefore[i] = gcbean.getCollectionTime();
			}
		}

		/**
		 * Reads the after values and returns the index of the last collector whose count or time
		 * moved, or -1 if none did; with two beans where only bean 0 ran it returns 0, and if both
		 * ran it returns 1.
		 */
		public int stop() {
			int idx = -1;
			for (int i = 0; i < gcCountsBefore.length; i++) {
				GarbageCollectorMXBean gcbean = ThreadDiagnostics.gcbeans.get(i);
				gcCountsAfter[i] = gcbean.getCollectionCount();
				gcTimesAfter[i] = gcbean.getCollectionTime();
				if ((gcCountsAfter[i] != gcCountsBefore[i]) || (gcTimesAfter[i] != gcTimesBefore[i])) {
					idx = i;
				}
			}
			return idx;
		}

		/**
		 * Compares only the stored snapshots without reading any bean, and returns the first
		 * changed index, since the loop condition stops at the first hit.
		 */
		public int hasChange() {
			int idx = -1;
			for (int i = 0; idx == -1 && i < gcCountsBefore.length; i++) {
				if ((gcCountsAfter[i] != gcCountsBefore[i]) || (gcTimesAfter[i] != gcTimesBefore[i])) {
					idx = i;
				}
			}
			return idx;
		}

		/**
		 * Starts summing at the first changed index because every earlier slot has zero
		 * difference; with counts before {3,10} and after {3,12}, start is 1 and the result is 2.
		 */
		public long getGCCountDiff() {
			int result = 0;
			int start = hasChange();
			if (start >= 0) {
				for (int i = start; i < gcCountsBefore.length; i++) {
					if (gcCountsAfter[i] != gcCountsBefore[i]) {
						result += (gcCountsAfter[i] - gcCountsBefore[i]);
					}
				}
			}
			return result;
		}

		/**
		 * Same walk as getGCCountDiff over collection times, which the management beans report in
		 * milliseconds; times before {40,90} and after {55,90} give start 0 and a result of 15.
		 */
		public long getGCTimeDiff() {
			int result = 0;
			int start = hasChange();
			if (start >= 0) {
				for (int i = start; i < gcTimesBefore.length; i++) {
					if (gcTimesAfter[i] != gcTimesBefore[i]) {
						result += (gcTimesAfter[i] - gcTimesBefore[i]);
					}
				}
			}
			return result;
		}

	}

	/**
	 * One executed query's text, its execution time and its error; a null throwable is what
	 * toString and getCompositeData read as success.
	 */
	public static final class QueryStats implements Serializable,Cloneable {
		private static final long serialVersionUID = -4381670109598315330L;

		private long execTime;

		private String query;

		private Throwable throwable;

		public QueryStats() {
			recycle();
		}

		public void recycle() {
			execTime = 0l;
			query = null;
			throwable = null;
		}

		public long getExecTime() {
			return execTime;
		}

		public void setExecTime(long execTime) {
			this.execTime = execTime;
		}

		public String getQuery() {
			return query;
		}

		public void setQuery(String query) {
			this.query = query;
		}

		public Throwable getThrowable() {
			return throwable;
		}

		public void setThrowable(Throwable throwable) {
			this.throwable = throwable;
		}
		
		/**
		 * Copies the query string and throwable references, so the copy stays valid after the
		 * original is recycled into the shared cache.
		 */
		public QueryStats clone() {
			QueryStats result = new QueryStats();
			result.execTime = this.execTime;
			result.query = this.query;
			result.throwable = this.throwable;
			return result;
		}

	}

	/**
	 * Max pool size for the query diagnostics stats cache
	 */
	protected static final int maxQueryCache = Integer.getInteger(
			"com.velrerix.tcserver.serviceability.QueryStatsCache", 500);

	/**
	 * Cache of query stats objects, shared by all instances.
	 */
	protected static final ConcurrentLinkedQueue<QueryStats> queryStatsCache = new ConcurrentLinkedQueue<QueryStats>() {

		// Tracks the queue size itself, because size() on a ConcurrentLinkedQueue walks every
		// node.
		private AtomicInteger count = new AtomicInteger(0);

		// Resets the element first, so cached objects hold no query text or throwable. The count
		// is raised before inserting to reserve a slot and lowered again if the limit is passed or
		// the insert fails; with the default limit of 500 and 500 queued, 501 exceeds the limit
		// and the element is dropped.
		public boolean offer(QueryStats e) {
			e.recycle();
			boolean result = false;
			if (count.incrementAndGet() <= maxQueryCache) {
				result = super.offer(e);
			}
			if (!result)
				count.decrementAndGet();
			return result;
		}

		// The count drops only when an element was actually removed; an empty queue returns null
		// and leaves the count unchanged.
		public QueryStats poll() {
			QueryStats result = super.poll();
			if (result != null)
				count.decrementAndGet();
			return result;
		}

		// Routes every element through offer so the size limit and the reset apply to bulk
		// returns; returns true if at least one element was accepted.
		@Override
		public boolean addAll(Collection<? extends QueryStats> c) {
			boolean result = false;
			Iterator<? extends QueryStats> it = c.iterator();
			while (it.hasNext()) {
				result |= offer(it.next());
			}
			return result;
		}

	};

	/**
	 * Cache all the gc beans so that we don't use the management factory all the
	 * time
	 */
	protected static final List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();

	private static final long serialVersionUID = -8575004486995122470l;

	/**
	 * Source of report ids; it advances on every recycle, including the one in the constructor.
	 */
	protected static AtomicLong idcounter = new AtomicLong();

	/**
	 * Instance field initializers run before this body, so queries and extendedInfo already exist
	 * when recycle uses them, and each new object gets a fresh id.
	 */
	public ThreadDiagnostics() {
		recycle();
	}

	private transient Request request = null;

	/**
	 * Copies the URI and query string out of the request, because the request reference is
	 * transient, is dropped by recycle and is not copied by clone; a null request leaves the
	 * previous values in place.
	 */
	public void setRequest(Request request) {
		this.request = request;
		if (request != null) {
			uri = request.getRequestURI();
			queryString = request.getQueryString();
		}
	}

	public Request getRequest() {
		return request;
	}

	private transient Response response = null;

	public void setResponse(Response response) {
		this.response = response;
	}

	public Response getResponse() {
		return response;
	}

	private String uri = null;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	private String queryString = null;

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	/**
	 * Both times hold -1 until set, and a stop time above zero is the test extend and toString use
	 * for a finished request.
	 */
	private volatile long startTimeMillis = -1l;

	private volatile long stopTimeMillis = -1l;

	/**
	 * Binds the calling thread so that extend, when run from another thread, can dump that
	 * thread's stack.
	 */
	public long start() {
		startTimeMillis = System.currentTimeMillis();
		thread = Thread.currentThread();
		return startTimeMillis;
	}

	public long stop() {
		stopTimeMillis = System.currentTimeMillis();
		thread = null;
		return stopTimeMillis;
	}

	/**
	 * Entries belong to this instance until recycle returns them to the shared cache; getQueries
	 * exposes this live list.
	 */
	private List<QueryStats> queries = new ArrayList<QueryStats>();

	private long timeWaitedForDBConnections = 0l;

	private int nrOfSuccessWaits = 0;

	private int nrOfFailedWaits = 0;

	private GarbageCollectionStats gcstats = new GarbageCollectionStats();

	public GarbageCollectionStats getGCStats() {
		return gcstats;
	}

	private Throwable throwable = null;

	public void setThrowable(Throwable t) {
		this.throwable = t;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	private long id = 0;

	private long getId() {
		return id;
	}

	/**
	 * Guards extendedInfo so it is built once per use of this object; recycle resets it.
	 */
	private boolean extended = false;

	private StringBuffer extendedInfo = new StringBuffer();

	public StringBuffer getExtendedInfo() {
		return extendedInfo;
	}

	private transient Thread thread = null;

	public Thread getThread() {
		return thread;
	}

	/**
	 * Reset to false by recycle; being atomic, it can be tested and set from another thread
	 * without locking.
	 */
	public final AtomicBoolean reportedStuck = new AtomicBoolean(false);

	/**
	 * Appends thread, protocol and header details to extendedInfo once. The name, priority and id
	 * are those of the calling thread, not of the bound one. A request must have been set, since
	 * its accessors are called unconditionally.
	 */
	public void extend() {
		if (!extended) {
			extendedInfo.append("\tThread Info:\n");
			extendedInfo.append("\t\tName:").append(Thread.currentThread().getName()).append("\n");
			extendedInfo.append("\t\tPriority:").append(Thread.currentThread().getPriority()).append("\n");
			extendedInfo.append("\t\tId:").append(Thread.currentThread().getId()).append("\n");
			// A stack trace is taken only from the bound thread and only when the caller is a
			// different thread.
			if (Thread.currentThread() != thread && null != thread) {
				extendedInfo.append("\t\tTrace:").append("\n");
				StackTraceElement[] traces = thread.getStackTrace();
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
			for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				extendedInfo.append("\t\tName:").append(name).append("\n");
				for (Enumeration<?> values = request.getHeaders(name); values.hasMoreElements();) {
					extendedInfo.append("\t\t\tValue:").append(values.nextElement()).append("\n");
				}
			}
			// Request parameters are listed only after stop has stamped a completion time.
			if (stopTimeMillis > 0l) {
				extendedInfo.append("\tRequest Parameters:\n");
				for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
					String name = names.nextElement();
					extendedInfo.append("\t\tName:").append(name).append("\n");
					for (String value : request.getParameterValues(name)) {
						extendedInfo.append("\t\t\tValue:").append(value).append("\n");
					}
				}
			}
			// Set after all appends, so further calls add nothing until recycle clears the flag.
			extended = true;
		}
	}

	/**
	 * Prepares the object for another request. Queries go back to the shared cache before the list
	 * is cleared; clearing first would lose them to the cache. gcstats is left untouched here.
	 */
	public void recycle() {
		startTimeMillis = -1l;
		stopTimeMillis = -1l;
		request = null;
		response = null;
		queryStatsCache.addAll(queries);
		queries.clear();
		timeWaitedForDBConnections = 0l;
		nrOfFailedWaits = 0;
		nrOfSuccessWaits = 0;
		uri = null;
		queryString = null;
		throwable = null;
		// A new id on each reuse keeps reports from one pooled object apart.
		id = idcounter.incrementAndGet();
		extended = false;
		extendedInfo.delete(0, extendedInfo.length());
		thread = null;
		reportedStuck.set(false);
	}

	/**
	 * Clones each query instead of sharing it, so recycling the original, which resets its own
	 * query objects, leaves the copy's entries intact. Request, response, thread and the stuck
	 * flag are not carried over, and the id taken by the constructor is replaced with this
	 * object's id.
	 */
	public ThreadDiagnostics clone() {
		ThreadDiagnostics result = new ThreadDiagnostics();
		result.nrOfFailedWaits = this.nrOfFailedWaits;
		result.nrOfSuccessWaits = this.nrOfSuccessWaits;
		result.startTimeMillis = this.startTimeMillis;
		for (Iterator<QueryStats> it = this.queries.iterator(); it.hasNext();) {
			QueryStats qs = it.next();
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
		result.extendedInfo = new StringBuffer(this.extendedInfo);
		return result;
	}

	/**
	 * Duration is stop minus start when finished, for example 1000 to 1250 gives 250 ms; otherwise
	 * it is measured against the current clock and the request is shown as in progress.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer(super.toString());
		buf.append(" - Requests Statistics[").append(getId()).append("]:\n");
		buf.append("\tURI:").append(uri != null ? uri : "").append("\n");
		buf.append("\t\tQuery String:").append(getQueryString()).append("\n");
		buf.append("\tStart Time:").append(new Date(startTimeMillis).toGMTString()).append("\n");
		if (stopTimeMillis > 0l) {
			buf.append("\tCompletion Time:").append(new Date(stopTimeMillis).toGMTString()).append("\n");
			buf.append("\tDuration:").append(stopTimeMillis - startTimeMillis).append(" ms.\n");
		} else {
			buf.append("\tCompletion Time:").append("In Progress...").append("\n");
			buf.append("\tDuration:").append(System.currentTimeMillis() - startTimeMillis).append(" ms.\n");
		}
		if (extended) {
			buf.append(extendedInfo);
		}
		buf.append("\tGC Collections:").append(gcstats.getGCCountDiff()).append(" .\n");
		buf.append("\tGC Collection Times:").append(gcstats.getGCTimeDiff()).append(" ms.\n");
		// Prints each collector's own difference, including collectors that did not run.
		for (int i = 0; i < gcbeans.size(); i++) {
			buf.append("\t\tGC Bean:");
			buf.append(gcbeans.get(i).getName());
			buf.append(" Collections:");
			buf.append(gcstats.gcCountsAfter[i] - gcstats.gcCountsBefore[i]);
			buf.append(" Collection Time:");
			buf.append(gcstats.gcTimesAfter[i] - gcstats.gcTimesBefore[i]);
			buf.append("\n");
		}
		buf.append("\tNr of Connections Acquired(success):").append(nrOfSuccessWaits).append("\n");
		buf.append("\tNr of Connections Acquired(failures):").append(nrOfFailedWaits).append("\n");
		buf.append("\tTime waiting for a connection:").append(timeWaitedForDBConnections).append(" ms.\n");
		buf.append("\tQueries[").append(queries.size()).append("]\n");
		Iterator<QueryStats> it = queries.iterator();
		int cnt = 1;
		// Sums every query's execution time for the closing total line.
		long total = 0l;
		while (it.hasNext()) {
			QueryStats qs = it.next();
			buf.append("\t\tQuery[").append(cnt++).append("]");
			buf.append(" Query:").append(qs.getQuery());
			buf.append(" Time:").append(qs.getExecTime()).append(" ms.");
			buf.append(" Success:").append(qs.getThrowable() == null);
			buf.append("\n");
			total += qs.getExecTime();
		}
		buf.append("\tQueries[").append(total).append(" ms.]\n");
		if (null != getThrowable()) {
			buf
					.append("\tThrowable:").append(ConnectionPool.getStackTrace(getThrowable())).append(
							"\n");
		}
		return buf.toString();
	}

	/**
	 * Takes a cached or new QueryStats and keeps it in this request's list until recycle.
	 */
	public QueryStats addQuerySuccess(String query, long execTime) {
		QueryStats stats = getQueryStats();
		stats.setQuery(query);
		stats.setExecTime(execTime);
		queries.add(stats);
		return stats;
	}

	/**
	 * Reuses the success path, then attaches the error, which makes the entry report failure.
	 */
	public QueryStats addQueryFailure(String query, long execTime, Throwable error) {
		QueryStats stats = addQuerySuccess(query, execTime);
		stats.setThrowable(error);
		return stats;
	}

	/**
	 * A cached entry is reset again before reuse; an empty cache yields a new object.
	 */
	private QueryStats getQueryStats() {
		QueryStats stats = queryStatsCache.poll();
		if (stats == null) {
			stats = new QueryStats();
		} else {
			stats.recycle();
		}
		return stats;
	}

	/**
	 * Add the nr of millis that the database connection acquisition took.
	 * 
	 * @param time
	 *            the time in millis
	 * @param success
	 *            if the connection was acquired successfully
	 */
	public void waitedForConnection(long time, boolean success) {
		// Time accumulates across all attempts, successful or not, while each outcome counts in
		// its own counter.
		timeWaitedForDBConnections += time;
		if (success)
			nrOfSuccessWaits++;
		else
			nrOfFailedWaits++;
	}

	/**
	 * @return Returns the startTimeMillis.
	 */
	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	/**
	 * @return Returns the stopTimeMillis.
	 */
	public long getStopTimeMillis() {
		return stopTimeMillis;
	}

	/**
	 * @return Returns the queries.
	 */
	public List<QueryStats> getQueries() {
		return queries;
	}

	/**
	 * @return Returns the timeWaitedForDBConnections.
	 */
	public long getTimeWaitedForDBConnections() {
		return timeWaitedForDBConnections;
	}

	/**
	 * @return Returns the nrOfSuccessWaits.
	 */
	public int getNrOfSuccessWaits() {
		return nrOfSuccessWaits;
	}

	/**
	 * @return Returns the nrOfFailedWaits.
	 */
	public int getNrOfFailedWaits() {
		return nrOfFailedWaits;
	}

	/**
	 * Builds the open data view of this report for the given composite type.
	 */
	public CompositeDataSupport getCompositeData(CompositeType type) throws OpenDataException {
		// Values go in FIELD_NAMES order, advancing pos each time; each boxed value (long to Long,
		// int to Integer) must match FIELD_TYPES at the same position, or CompositeDataSupport
		// throws OpenDataException.
		final Map<String, Object> data = new HashMap<String, Object>();
		int pos = 0;
		data.put(FIELD_NAMES[pos++], getId());
		data.put(FIELD_NAMES[pos++], getUri());
		data.put(FIELD_NAMES[pos++], getQueryString());
		data.put(FIELD_NAMES[pos++], extended ? extendedInfo.toString() : "");
		data.put(FIELD_NAMES[pos++], getStartTimeMillis());
		data.put(FIELD_NAMES[pos++], getStopTimeMillis());
		data.put(FIELD_NAMES[pos++], getNrOfSuccessWaits());
		data.put(FIELD_NAMES[pos++], getNrOfFailedWaits());
		data.put(FIELD_NAMES[pos++], getTimeWaitedForDBConnections());
		data.put(FIELD_NAMES[pos++], queries.size());
		StringBuffer querySqlList = new StringBuffer();
		StringBuffer queryTimeList = new StringBuffer();
		StringBuffer queryResultList = new StringBuffer();
		StringBuffer queryExceptionList = new StringBuffer();
		int queryCounter = 0;
		Iterator<QueryStats> iter = queries.iterator();
		while (iter.hasNext()) {
			QueryStats qs = iter.next();
			// The separator goes before every entry but the first, so two queries timed 5 and 7 ms
			// give "5###7"; a successful query adds an empty exception slot so all four lists keep
			// the same number of entries.
			if (++queryCounter > 1) {
				querySqlList.append(SEPARATOR);
				queryTimeList.append(SEPARATOR);
				queryResultList.append(SEPARATOR);
				queryExceptionList.append(SEPARATOR);
			}
			querySqlList.append(qs.getQuery());
			queryTimeList.append(qs.getExecTime());
			queryResultList.append(qs.getThrowable() == null ? "true" : "false");
			queryExceptionList.append(qs.getThrowable() == null ? "" : qs.getThrowable().getMessage());
		}
		data.put(FIELD_NAMES[pos++], querySqlList.toString());
		data.put(FIELD_NAMES[pos++], queryTimeList.toString());
		data.put(FIELD_NAMES[pos++], queryResultList.toString());
		data.put(FIELD_NAMES[pos++], queryExceptionList.toString());
		return new CompositeDataSupport(type, data);
	}

	/**
	 * Keys of the open data view; their order matches FIELD_TYPES, FIELD_DESCRIPTIONS and the
	 * filling order in getCompositeData.
	 */
	static final String[] FIELD_NAMES = { "id", "uri", "queryString", "extendedInfo", "startTime", "stopTime",
			"nrOfConnectionsSuccess", "nrOfConnectionsFailure", "connectionAcquisitionTime", "nrOfQueries", "queries",
			"queryTimes", "success", "queryExceptions" };

	/**
	 * Open types per field in FIELD_NAMES order; the counts of connections and queries are INTEGER
	 * because their getters return int.
	 */
	static final OpenType[] FIELD_TYPES = { SimpleType.LONG, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
			SimpleType.LONG, SimpleType.LONG, SimpleType.INTEGER, SimpleType.INTEGER, SimpleType.LONG,
			SimpleType.INTEGER, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING };

	/**
	 * Joins per-query values in the four list fields of the open data view.
	 */
	private static final String SEPARATOR = "###";

	/**
	 * Descriptions per field in FIELD_NAMES order, with the separator written into the texts for
	 * the list fields.
	 */
	static final String[] FIELD_DESCRIPTIONS = { "The ID for this diagnostics report, unique within a JVM",
			"The request URI", "The query string for the request", "Extended request/response information",
			"The time the request started", "The time the request completed", "Nr of connections successfully acquired",
			"Nr of connections not acquired", "Time spent waiting for connections", "Nr of queries executed",
			"All the queries executed separated by " + SEPARATOR + " ", "Time for each query separated by " + SEPARATOR + " ",
			"Query success or failure separated by " + SEPARATOR + " ", "Query exceptions separated by " + SEPARATOR + " " };

}
