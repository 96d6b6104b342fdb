/*
 * Abstract fragment whose final onCreateView inflates the layout resource returned by the
 * subclass's getLayoutResId into the container without attaching it. Subclasses supply only the
 * resource id.
 */
package com.norletix.apps.fabby.ui.camera2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseLayoutFragment extends Fragment {

    public abstract int getLayoutResId();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }
}
