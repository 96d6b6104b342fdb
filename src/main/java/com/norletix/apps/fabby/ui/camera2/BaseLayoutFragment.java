package com.norletix.apps.fabby.ui.camera2;

import android.os.Bundle;
import android.support.v4.b.k;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for fragments whose view is only the layout from getLayoutResId, inflated without attaching
 * it to the container.
 */
public abstract class BaseLayoutFragment extends k {

    public abstract int getLayoutResId();

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }
}
