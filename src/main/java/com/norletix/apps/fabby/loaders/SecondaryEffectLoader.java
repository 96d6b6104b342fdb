package com.norletix.apps.fabby.loaders;

import android.content.Context;

import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.util.ContentUriLoader;

/**
 * Loads CoreEngine.getTabs() and observes CoreEngine.primaryUri through ContentUriLoader.
 */
public final class SecondaryEffectLoader extends ContentUriLoader<Object> {

	public SecondaryEffectLoader(Context context) {
		super(context, CoreEngine.primaryUri);
	}

	@Override public final Object loadInBackground() {
		return CoreEngine.getTabs();
	}
}
