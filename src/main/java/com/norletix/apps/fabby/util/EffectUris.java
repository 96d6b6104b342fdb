/*
 * Encodes an effect's name, tab and icon size into a custom-scheme Uri and lets Picasso load such
 * Uris through EffectRequestHandler. The handler reads the same four query parameters back and
 * builds the icon with Effect.loadIcon.
 */
package com.norletix.apps.fabby.util;

import android.net.Uri;

import com.norletix.core.ui.Effect;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public final class EffectUris {
	public static String SCHEME = "com.fabby.android";
	public static String AUTHORITY = "effects";

	public static Uri effectUri(Effect effect, int iconWidth, int iconHeight) {
		return new Uri.Builder()
				.scheme(SCHEME)
				.authority(AUTHORITY)
				.appendQueryParameter("name", effect.getName())
				.appendQueryParameter("tab", effect.getTab())
				.appendQueryParameter("width", String.valueOf(iconWidth))
				.appendQueryParameter("height", String.valueOf(iconHeight))
				.build();
	}

	public static final class EffectRequestHandler extends RequestHandler {

		/**
		 * Picasso asks each handler in turn; only the scheme is checked, not the authority.
		 */
		@Override public final boolean canHandleRequest(Request data) {
			return data.uri.getScheme().equals(SCHEME);
		}

		@Override public final Result load(Request data, int networkPolicy) {
			Uri uri = data.uri;
			if (!SCHEME.equals(uri.getScheme())) {
				throw new IllegalStateException("Incorrect scheme: " + uri.getScheme());
			}
			String name = uri.getQueryParameter("name");
			String tab = uri.getQueryParameter("tab");
			// Integer.parseInt throws NumberFormatException when width or height is missing or not
			// a number.
			int width = Integer.parseInt(uri.getQueryParameter("width"));
			int height = Integer.parseInt(uri.getQueryParameter("height"));
			// The result is reported to Picasso as loaded from disk.
			return new Result(Effect.loadIcon(tab, name, width, height), Picasso.LoadedFrom.DISK);
		}
	}
}
