/*
 * Background loader whose result is CoreEngine.getEffects as an untyped Object, so consumers must
 * cast it themselves.
 */
package com.norletix.apps.fabby.loaders;

import android.content.Context;

import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.util.ContentUriLoader;

/**
 * Loads CoreEngine.getEffects() and observes CoreEngine.effectsUri through ContentUriLoader.
 */
public final class EffectsLoader extends ContentUriLoader<Object> {
	public EffectsLoader(Context context) {
		super(context, CoreEngine.effectsUri);
	}

	@Override public final Object loadInBackground() {
		return CoreEngine.getEffects();
	}
}
