package com.android.volley;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request dispatch queue.
 * 
 * Calling {@link #add(Request)} will enqueue the given Request either on the
 * cache queue or directly on the network queue.
 */
public final class RequestQueue {

	/** Used for generating monotonically-increasing sequence numbers for requests. */
	private AtomicInteger mSequenceGenerator;

	/**
	 * Staging area for requests that already have a duplicate request in flight.
	 * 
	 * <ul>
	 * <li>containsKey(cacheKey) indicates that there is a request in flight for
	 * the given cache key.</li>
	 * <li>get(cacheKey) returns waiting requests for the given cache key. The
	 * in flight request is <em>not</em> contained in that list. Is null if no
	 * requests are staged.</li>
	 * </ul>
	 */
	private Map<String, Queue<Request<?>>> mWaitingRequests;

	/**
	 * The set of all requests currently being processed by this RequestQueue.
	 */
	private Set<Request<?>> mCurrentRequests;

	/** The queue of requests that are actually going out to the network. */
	private PriorityBlockingQueue<Request<?>> mNetworkQueue;
	/** The cache triage queue. */
	private PriorityBlockingQueue<Request<?>> mCacheQueue;

	public RequestQueue() {
		mSequenceGenerator = new AtomicInteger();
		mWaitingRequests = new HashMap<String, Queue<Request<?>>>();
		mCurrentRequests = new HashSet<Request<?>>();
		mNetworkQueue = new PriorityBlockingQueue<Request<?>>();
		mCacheQueue = new PriorityBlockingQueue<Request<?>>();
	}

	/**
	 * Adds a Request to the dispatch queue.
	 * 
	 * @param request
	 *            The request to service
	 * @return The passed-in request
	 */
	public final <T> Request<T> add(Request<T> request) {
		// Tag the request as belonging to this queue and add it to the set of
		// current requests.
		request.setRequestQueue(this);
		// The set is shared with other threads, so every access locks on it; the request is
		// registered before it can reach any dispatcher.
		synchronized (mCurrentRequests) {
			mCurrentRequests.add(request);
		}

		// Assign the next sequence number and mark the request as queued.
		request.setSequence(mSequenceGenerator.incrementAndGet());
		// The sequence number must be set before either queue sees the request, since both
		// priority queues may order by it.
		request.addMarker("add-to-queue");

		// If the request is uncacheable, skip the cache queue and go straight
		// to the network.
		if (!request.shouldCache()) {
			// Uncacheable requests never enter the staging map, so duplicates of them all go to
			// the network.
			mNetworkQueue.add(request);
			return request;
		}

		// Insert request into stage if there's already a request with the same
		// cache key in flight.
		synchronized (mWaitingRequests) {
			// The containsKey check and the put below run under one lock so two callers with the
			// same key cannot both start a network fetch.
			String cacheKey = request.getCacheKey();
			if (mWaitingRequests.containsKey(cacheKey)) {
				// There is already a request in flight. Queue up.
				Queue<Request<?>> stagedRequests = mWaitingRequests.get(cacheKey);
				// A null value means one request is in flight with nothing staged yet; the first
				// waiter creates the list.
				if (stagedRequests == null) {
					stagedRequests = new LinkedList<Request<?>>();
				}
				stagedRequests.add(request);
				// Storing the list back is needed only when it was just created; for an existing
				// list it is a no-op.
				mWaitingRequests.put(cacheKey, stagedRequests);
				if (VolleyLog.DEBUG) {
					VolleyLog.d("Request for cacheKey=%s is in flight, putting on hold.", cacheKey);
				}
			} else {
				// Insert 'null' queue for this cacheKey, indicating there is now a
				// request in flight.
				mWaitingRequests.put(cacheKey, null);
				// Only the first request for a key reaches the cache queue; later ones wait in the
				// staging map.
				mCacheQueue.add(request);
			}
			return request;
		}
	}
}
