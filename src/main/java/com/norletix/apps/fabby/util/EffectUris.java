package com.norletix.apps.fabby.util;

import android.net.Uri;

import com.norletix.core.ui.Effect;
import com.b.request.t;
import com.b.request.w;
import com.b.request.y;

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

	public static final class EffectRequestHandler extends y {

		/**
		 * Matches on scheme alone; the authority is not checked.
		 */
		@Override public final boolean a(w data) {
			return data.d.getScheme().equals(SCHEME);
		}

		@Override public final y.a_2 b(w data) {
			Uri uri = data.d;
			if (!SCHEME.equals(uri.getScheme())) {
				throw new IllegalStateException("Incorrect scheme: " + uri.getScheme());
			}
			String name = uri.getQueryParameter("name");
			String tab = uri.getQueryParameter("tab");
			// parseInt throws NumberFormatException when width or height is missing or not a
			// number.
			int width = Integer.parseInt(uri.getQueryParameter("width"));
			int height = Integer.parseInt(uri.getQueryParameter("height"));
			return new y.a_2(Effect.loadIcon(tab, name, width, height), t.d.DISK);
		}
	}
}
