/*
 * Holds one pending request for a target object with its policies, error fallback, key and tag,
 * while subclasses supply the two abstract a methods. The target is held only weakly through a_3,
 * which registers with the queue taken from the first constructor argument and keeps a back-link
 * to this object, so code that polls that queue after the target is collected can find its owning
 * object.
 */
package com.b.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class a_2<T> {
    static final class a_3<M> extends WeakReference<M> {
        final a_2 a;

        public a_3(a_2 action, M referent, ReferenceQueue<? super M> q) {
            super(referent, q);
            this.a = action;
        }
    }

    boolean l;
    final Object j;
    final int g;
    final Drawable h;
    final String i;
    final int e;
    final int f;
    final boolean d;
    final t a;
    final w b;
    boolean k;
    final WeakReference<T> c;

    abstract void a(Bitmap bitmap, t.d loadedFrom);

    abstract void a();

    a_2(t picasso, T target, w request, int memoryPolicy, int networkPolicy, int errorResId, Drawable errorDrawable, String key, Object tag, boolean noFade) {
        this.a = picasso;
        this.b = request;
        // A null target leaves c null, so c() returns null both when no target was given and once
        // the target has been collected.
        this.c = target == null ? null : new a_3<>(this, target, picasso.k);
        this.e = memoryPolicy;
        this.f = networkPolicy;
        this.d = noFade;
        this.g = errorResId;
        this.h = errorDrawable;
        this.i = key;
        // Without an explicit tag the object itself serves as its tag.
        if (tag == null) {
            tag = this;
        }
        this.j = tag;
    }

    void b() {
        this.l = true;
    }

    final T c() {
        return this.c == null ? null : this.c.get();
    }
}
