package com.norletix.apps.fabby.loaders;

import android.content.Context;

import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.util.ContentUriLoader;

/**
 * Loads CoreEngine.getEffects() and observes CoreEngine.secondaryUri through ContentUriLoader.
 */
public final class PrimaryEffectLoader extends ContentUriLoader<Object> {
	public PrimaryEffectLoader(Context context) {
		super(context, CoreEngine.secondaryUri);
	}

	@Override public final Object loadInBackground() {
		return CoreEngine.getEffects();
	}
}
