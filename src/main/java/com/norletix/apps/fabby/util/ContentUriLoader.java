/*
 * Abstract AsyncTaskLoader base that caches its last result and reloads when any of the given
 * Uris, or their descendants, change. The ForceLoadContentObserver is registered once on the first
 * start and removed on reset. Subclasses supply the background load; every delivered result passes
 * through deliverResult, which keeps it for later starts.
 */
package com.norletix.apps.fabby.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public abstract class ContentUriLoader<R> extends android.support.v4.content.AsyncTaskLoader<R> {

	protected final Uri[] uris;
	protected final ContentResolver resolver;
	protected final ForceLoadContentObserver observer =
			new ForceLoadContentObserver();
	protected boolean observerRegistered = false;
	/**
	 * Cached loader result
	 */
	protected R result;

	public ContentUriLoader(Context context, Uri ... uris) {
		super(context);
		this.uris = uris;
		this.resolver = context.getContentResolver();
	}

	@Override protected final void onStartLoading() {
		// The flag keeps repeated starts from registering the same observer again; with no Uris
		// nothing is observed and the flag stays false.
		if (!observerRegistered && uris != null && uris.length > 0) {
			for (Uri uri: uris) {
				resolver.registerContentObserver(uri, true, observer);
			}
			observerRegistered = true;
		}
		if (result != null) {
			//Always deliver any cached result on startLoading
			deliverResult(result);
		}
		// A new load starts when the content changed or nothing is cached.
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	/**
	 * The result is stored even while stopped, so the next onStartLoading can hand it back at
	 * once; after a reset nothing is stored or delivered.
	 */
	@Override public final void deliverResult(R result) {
		if (!isReset()) {
			this.result = result;
			if (isStarted()) {
				super.deliverResult(result);
			}
		}
	}

	@Override protected final void onStopLoading() {
		super.onStopLoading();
		cancelLoad();
	}

	/**
	 * Stops loading, then unregisters the observer and drops the cached result, so the next start
	 * begins a fresh load.
	 */
	@Override protected final void onReset() {
		super.onReset();
		onStopLoading();
		if (observerRegistered) {
			resolver.unregisterContentObserver(observer);
			observerRegistered = false;
		}
		result = null;
	}
}
