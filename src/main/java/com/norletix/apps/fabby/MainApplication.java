/*
 * Process start-up: the engine is initialised first, then a Picasso singleton that can resolve
 * effect icon requests replaces the default one.
 */
package com.norletix.apps.fabby;

import android.app.Application;

import com.norletix.apps.fabby.core.CoreEngine;
import com.norletix.apps.fabby.util.EffectUris;
import com.squareup.picasso.Picasso;

/** Starts the engine and registers the effect icon handler on the Picasso singleton. */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CoreEngine.init(this);
        // Picasso accepts a singleton only once, and only before any other use of it.
        Picasso.setSingletonInstance(new Picasso.Builder(this)
                .addRequestHandler(new EffectUris.EffectRequestHandler())
                .build());
    }
}
