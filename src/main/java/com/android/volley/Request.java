package com.android.volley;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all network requests, ordered in the dispatch queues by sequence number.
 */
public abstract class Request<T> implements Comparable<Request<T>> {
	private final String url;
	RequestQueue queue;
	int sequence;
	/** Events this request went through, in order. */
	final List<String> markers = new ArrayList<String>();

	public Request(String url) {
		this.url = url;
	}

	/** Associates this request with the given queue. */
	public final void setRequestQueue(RequestQueue requestQueue) {
		queue = requestQueue;
	}

	/** Sets the sequence number of this request. */
	public final void setSequence(int sequenceNumber) {
		sequence = sequenceNumber;
	}

	/** Adds an event to this request's event log. */
	public final void addMarker(String tag) {
		// Markers are kept in the order added, and every call is recorded even when debug logging
		// is off.
		markers.add(tag);
		if (VolleyLog.DEBUG) {
			VolleyLog.d("%s %s", tag, url);
		}
	}

	/** Whether the response may be cached; requests that must not be override this. */
	public boolean shouldCache() {
		return true;
	}

	/** The cache key of this request: its URL. */
	public String getCacheKey() {
		return url;
	}

	@Override
	public int compareTo(Request<T> other) {
		// Lower sequence numbers sort first, so the dispatch queues serve requests in the order
		// their numbers were given.
		return sequence - other.sequence;
	}
}
