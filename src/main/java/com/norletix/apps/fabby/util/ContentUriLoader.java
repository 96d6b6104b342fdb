package com.norletix.apps.fabby.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Caches the last result and watches every given uri, descendants included, with one shared
 * observer.
 */
public abstract class ContentUriLoader<R> extends android.support.v4.c.a_2<R> {

	protected final Uri[] uris;
	protected final ContentResolver resolver;
	protected final android.support.v4.c.e.a_2 observer =
			new android.support.v4.c.e.a_2();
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

	@Override protected final void e() {
		// Registers only once, and never for a null or empty uri array.
		if (!observerRegistered && uris != null && uris.length > 0) {
			for (Uri uri: uris) {
				resolver.registerContentObserver(uri, true, observer);
			}
			observerRegistered = true;
		}
		if (result != null) {
			//Always deliver any cached result on startLoading
			a(result);
		}
		// m is consumed here and folded into n; a new load starts when m was set or nothing is
		// cached.
		boolean configChange = m;
		m = false;
		n |= configChange;
		if (configChange || result == null) {
			g();
		}
	}

	@Override public final void a(R result) {
		if (!l_2) {
			this.result = result;
			if (j) {
				super.a(result);
			}
		}
	}

	@Override protected final void h() {
		super.h();
		f();
	}

	@Override protected final void i() {
		super.i();
		h();
		if (observerRegistered) {
			resolver.unregisterContentObserver(observer);
		}
		// Dropping the cache makes the next start load again.
		result = null;
	}
}
