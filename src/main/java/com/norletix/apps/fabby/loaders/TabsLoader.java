/*
 * Background loader whose result is CoreEngine.getTabs as an untyped Object, so consumers must
 * cast it themselves; it mirrors EffectsLoader for tabs.
 */
package com.norletix.apps.fabby.loaders;

import android.content.Context;

import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.util.ContentUriLoader;

/**
 * Loads CoreEngine.getTabs() and observes CoreEngine.tabsUri through ContentUriLoader.
 */
public final class TabsLoader extends ContentUriLoader<Object> {

	public TabsLoader(Context context) {
		super(context, CoreEngine.tabsUri);
	}

	@Override public final Object loadInBackground() {
		return CoreEngine.getTabs();
	}
}
