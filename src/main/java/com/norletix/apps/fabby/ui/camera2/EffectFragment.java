/*
 * Shows the camera screen's effect controls: a snapping list of tabs and, below it, whichever
 * control fits the loaded effects. That control is a horizontal effect list, a blur slider for a
 * single slider effect, or a custom background picker for a single custom background effect. Two
 * loaders feed the tab and effect adapters, and their callbacks pick the visible control and
 * record the current tab and effect in analytics. Taps on tabs and effects update the adapters'
 * selection and the per-tab counts in selectionCounts. Picking a background image goes out through
 * an activity result and comes back to onActivityResult, which copies the image on a background
 * thread and updates the preview.
 */
package com.norletix.apps.fabby.ui.camera2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.norletix.apps.fabby.analytic.AnalyticsTracker;
import com.norletix.apps.fabby.loaders.EffectsLoader;
import com.norletix.apps.fabby.loaders.TabsLoader;
import com.norletix.apps.fabby.ui.widget.ItemBinder;
import com.norletix.apps.fabby.ui.widget.SelectableAdapter;
import com.norletix.apps.fabby.ui.widget.SnappingRecyclerView;
import com.norletix.apps.fabby.util.BackgroundCache;
import com.norletix.apps.fabby.util.EffectUris;
import com.norletix.apps.fabby.util.Intents;
import com.norletix.apps.fabby.util.RoundedCornerTransformation;
import com.norletix.core.ui.CustomBackgroundEffect;
import com.norletix.core.ui.Effect;
import com.norletix.core.ui.SliderEffect;
import com.norletix.core.ui.Tab;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.fabby.android.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public class EffectFragment extends BaseLayoutFragment implements View.OnClickListener {

    private SnappingRecyclerView tabsList;
    private RecyclerView effectsList;
    private SelectableAdapter<Tab, TabViewHolder> tabAdapter;
    private SelectableAdapter<Effect, EffectViewHolder> effectAdapter;
    /**
     * Reconfigured on every effects load that yields a single slider effect; its range is 0..1000,
     * a thousandth of the effect's slider value per step.
     */
    public SeekBar slider;
    View customView;
    /**
     * Most recent non-null list from the effects loader; both background tasks read it to find the
     * custom background effect to update.
     */
    List<Effect> effects;
    /**
     * The three controls that replace one another under the tabs; showOnlyView keeps exactly one
     * of them visible.
     */
    private List<View> controlViews;
    /**
     * Keyed by tab id; a tab gets 1 when it is first reached by a tap or a load, and each effect
     * tap in it adds one.
     */
    public HashMap<String, Integer> selectionCounts;
    /**
     * Mirrors the slider as a fraction from 0 to 1, set from the effect on load and from each
     * progress change.
     */
    public float sliderValue;

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 1 is the one onClick uses for the image picker; any other result, a cancel
        // or a missing URI goes to the superclass.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK) && (data != null) && (data.getData() != null)) {
            final Uri uri = data.getData();

            // Copying the picked image is file I/O, so it runs off the main thread; the preview is
            // updated on the main thread in onPostExecute.
            new android.os.AsyncTask() {
                @Override
                protected Object doInBackground(final Object[] ignored) {
                    return saveImage();
                }

                // Returns the cached copy, or null if the copy threw, so onPostExecute can tell
                // whether there is anything to show.
                private File saveImage() {
                    final File customBackgroundFile;
                    try {
                        customBackgroundFile = BackgroundCache.copyToCache(getContext(), uri);
                    } catch (final IOException e) {
                        // A failed copy leaves no file, so onPostExecute keeps the preview as it
                        // was.
                        e.printStackTrace();
                        return null;
                    }
                    // The path is applied only while the loaded effects are exactly one custom
                    // background effect; if the list has changed, the file is still cached but no
                    // effect is updated.
                    final CustomBackgroundEffect customBackgroundEffect = ((effects != null) && (1 == effects.size()) && (effects.get(0) instanceof CustomBackgroundEffect)) ?
                            (CustomBackgroundEffect) effects.get(0) : null;
                    if (customBackgroundEffect != null && customBackgroundFile != null) {
                        customBackgroundEffect.setCustomBackgroundPath(customBackgroundFile.getAbsolutePath());
                    }
                    return customBackgroundFile;
                }

                @Override
                protected void onPostExecute(final Object result) {
                    final File customBackgroundFile = (File)result;
                    // If there is no file, the preview and the label stay as they were.
                    if (customBackgroundFile == null || !customBackgroundFile.exists()) {
                        return;
                    }

                    // The preview uses the same size and corner radius as the effect thumbnails,
                    // with the picked image centre-cropped to fill that box.
                    final Resources resources = getResources();
                    final int width = resources.getDimensionPixelSize(R.dimen.effect_icon_width);
                    final int height = resources.getDimensionPixelSize(R.dimen.effect_icon_height);
                    final int cornerRadius = resources.getDimensionPixelSize(R.dimen.effect_icon_corner_radius);

                    final ImageView imageView = (ImageView)customView.findViewById(R.id.effectCustomBackgroundPreview);
                    final Picasso picasso = Picasso.with(getContext());
                    final RequestCreator request;
                    if (customBackgroundFile == null) {
                        request = picasso.load((Uri) null);
                    } else {
                        request = picasso.load(Uri.fromFile(customBackgroundFile));
                    }
                    request.resize(width, height)
                            .centerCrop()
                            .transform(new RoundedCornerTransformation(cornerRadius))
                            .into(imageView, null);
                    // INVISIBLE rather than GONE, so hiding the label does not shift the layout
                    // around the preview.
                    customView.findViewById(R.id.effectCustomBackgroundLabel)
                            .setVisibility(View.INVISIBLE);
                }
            }.execute();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initializing Hashmap of Selection Counts
        selectionCounts = new HashMap<>(5);

        // Resetting Slider Value
        sliderValue = 0f;

        // Initialize Horizontal Tabs List
        tabsList = (SnappingRecyclerView) view.findViewById(R.id.tabs);
        effectsList = (RecyclerView) view.findViewById(R.id.effects);
        // A horizontal list whose padding comes from resources instead of the view's own padding.
        effectsList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false) {
            @Override
            protected int getExtraLayoutSpace(final RecyclerView.State state) {
                // Keeps at least 2 pixels of extra layout space: if the default gives 0 the result
                // is 2, and a default of 300 stays 300.
                final int i = super.getExtraLayoutSpace(state);
                return (i >= 2) ?
                        i : 2;
            }

            @Override
            public int getPaddingLeft() {
                // Both this and getPaddingRight() return the small padding in pixels, read from resources on
                // every call.
                return EffectFragment.this.getResources().getDimensionPixelSize(R.dimen.padding_small);
            }

            @Override
            public int getPaddingRight() {
                return EffectFragment.this.getResources().getDimensionPixelSize(R.dimen.padding_small);
            }
        });

        // Add Scroll Listener To Effects List
        effectsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the start of a drag is reported, so a single swipe gives one event and not
                // one per settling or idle change.
                if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                    // Fetch Tab Name
                    final int tabIndex = tabAdapter.getSelectedIndex();
                    // A negative index means no tab is selected, and then nothing is tracked.
                    if (tabIndex >= 0) {
                        final Tab tab = tabAdapter.getItem(tabIndex);
                        final String tabName = tab.getId();

                        // Track List Move
                        final HashMap<String, String> eventParams = new HashMap<>(1);
                        eventParams.put("tab_name", tabName);
                        AnalyticsTracker.getInstance().track("effects_list_moved", eventParams,
                                EnumSet.of(AnalyticsTracker.Target.ALL), true);
                    }
                }
            }
        });

        // The two adapters differ only in the layout they inflate and the holder that binds it;
        // selection and binding are left to SelectableAdapter and the holders.
        tabAdapter = new SelectableAdapter<Tab, TabViewHolder>() {
            @Override
            public TabViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                final View rootView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_tab, parent, false);
                return new TabViewHolder(rootView);
            }
        };
        tabsList.setAdapter(tabAdapter);

        effectAdapter = new SelectableAdapter<Effect, EffectViewHolder>() {
            @Override
            public EffectViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                final View rootView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_effect, parent, false);
                return new EffectViewHolder(rootView);
            }
        };
        effectsList.setAdapter(effectAdapter);

        slider = (SeekBar) view.findViewById(R.id.effectSlider);
        customView = view.findViewById(R.id.effectCustom);
        // Only the background button inside the custom view is wired here; tapping it opens the
        // image picker through onClick.
        customView.findViewById(R.id.effectCustomBackground).setOnClickListener(this);

        // The loader callbacks pass these views to showOnlyView, so the list is built before the
        // loaders start below.
        controlViews = Arrays.asList((View) effectsList, (View) slider, (View) customView);

        // Loader 0 provides tabs and loader 1 provides effects; each has its own callbacks class.
        getLoaderManager().initLoader(0, null, new TabLoaderCallbacks());
        getLoaderManager().initLoader(1, null, new EffectLoaderCallbacks());
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.view_effect_controls;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.effectCustomBackground:
                final Intent intent = Intents.pickImageIntent();
                // The same request code 1 that onActivityResult checks before copying the image.
                startActivityForResult(intent, 1);
                break;

            default:
                break;
        }

    }

    final class EffectViewHolder extends RecyclerView.ViewHolder implements ItemBinder {
        private final ImageView thumbnail;

        EffectViewHolder(final View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.effectThumbnail);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // A holder that is being removed or rebound has no adapter position, and its
                    // tap is ignored.
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final RecyclerView parent = (RecyclerView) itemView.getParent();
                    final SelectableAdapter<Effect, EffectViewHolder> adapter =
                            (SelectableAdapter<Effect, EffectViewHolder>) parent.getAdapter();
                    final View child = parent.getLayoutManager().findViewByPosition(position);

                    // Selection is changed in the adapter first; the scroll and the analytics
                    // below only read from it.
                    adapter.setSelectedPosition(position);

                    // Scroll so that the neighbour of the selected effect becomes visible
                    final int parentCenterPosition = parent.getWidth() / 2;
                    final int childCenterPosition =
                            child.getLeft() + child.getWidth() / 2;
                    // A child whose centre lies right of the list's centre scrolls left to reveal
                    // the next item, otherwise the list reveals the previous one. With a list 1000
                    // wide and a child at left 700 and width 200, the centre 800 is past 500, so
                    // the next item is the one brought into view.
                    if (parentCenterPosition < childCenterPosition) {
                        if ((position + 1) < adapter.getItemCount()) {
                            // Scrolls far enough for one more child-width to fit after this child:
                            // with right 900, width 200 and list width 1000, delta is 100, and a
                            // delta of 0 or less means it already fits.
                            final int delta = child.getRight() + child.getWidth() - parent.getWidth();
                            if (delta > 0) {
                                parent.smoothScrollBy(delta, 0);
                            }
                        }
                    } else {
                        if ((position - 1) >= 0) {
                            // With left 150 and width 200, delta is -50, so the list scrolls 50
                            // pixels left; a delta of 0 or more means there is already room.
                            final int delta = child.getLeft() - child.getWidth();
                            if (delta < 0) {
                                parent.smoothScrollBy(delta, 0);
                            }
                        }
                    }
                    final Effect effect = adapter.getItem(position);
                    // The static selection is keyed by the effect's tab and name, not by its
                    // position in the list.
                    Effect.selectEffect(effect.getTab(), effect.getName());

                    final String tabName = effect.getTab();

                    // Track Effect Select
                    final AnalyticsTracker.Events.EventParams params = AnalyticsTracker.getInstance().events.getStore(itemView.getContext());
                    // The stored parameters hold the tapped position and name, so later events
                    // carry the last chosen effect.
                    params.setEffectIndex(position);
                    params.setEffectName(effect.getName());
                    AnalyticsTracker.getInstance().events.trackEffectSelect("effect_select", position, effect.getName(), tabName);

                    // Tab & Effect Selection Counts
                    int tabSelectionCount = 1;
                    // A tab already reached by a tap or load holds at least 1, so after two effect
                    // taps in it the count is 3.
                    if (selectionCounts.containsKey(tabName)) {
                        tabSelectionCount = selectionCounts.get(tabName);
                    }

                    // Incrementing Count
                    tabSelectionCount++;
                    selectionCounts.put(tabName, tabSelectionCount);
                }
            });
        }

        @Override
        public void bind(final Object object) {
            final Effect effect = (Effect) object;
            // The activated state shows whether the effect is selected, and each rebind refreshes
            // it.
            itemView.setActivated(effect.isSelected());

            final Resources resources = itemView.getContext().getResources();
            final int width = resources.getDimensionPixelSize(R.dimen.effect_icon_width);
            final int height = resources.getDimensionPixelSize(R.dimen.effect_icon_height);
            final int cornerRadius = resources.getDimensionPixelSize(R.dimen.effect_icon_corner_radius);
            // The thumbnail URI is built for the icon size, so the image is requested already
            // sized for the list.
            final Uri effectUri = EffectUris.effectUri(effect, width, height);

            Picasso.with(itemView.getContext())
                    .load(effectUri)
                    .transform(new RoundedCornerTransformation(cornerRadius))
                    .into(thumbnail, null);
        }
    }

    final class TabViewHolder extends RecyclerView.ViewHolder implements ItemBinder {
        private final TextView label;

        TabViewHolder(final View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.tab);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final int position = getAdapterPosition();
                    // A tap during a layout change can find no position, so it is dropped before
                    // anything is read from the adapter.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final SnappingRecyclerView parent = (SnappingRecyclerView) itemView.getParent();
                    final SelectableAdapter<Tab, TabViewHolder> adapter =
                            (SelectableAdapter<Tab, TabViewHolder>) parent.getAdapter();
                    adapter.setSelectedPosition(position);
                    // Scrolls by the offset that the snapping list reports for the tapped tab.
                    parent.smoothScrollBy(parent.getCenterOffset(view), 0);
                    final Tab tab = adapter.getItem(position);
                    Tab.selectTab(tab.getId());

                    final String tabName = tab.getId();

                    // Track Tab Change
                    AnalyticsTracker.getInstance().events.getStore(itemView.getContext()).setTabName(tabName);
                    // A tap reports the tab change with true; the tabs loader reports the first
                    // selected tab with false.
                    AnalyticsTracker.getInstance().events.trackTabChange(tabName, true);

                    // Uniquely Add Tab Name
                    if (!selectionCounts.containsKey(tabName)) {
                        selectionCounts.put(tabName, 1);
                    }
                }
            });
        }

        @Override
        public void bind(final Object object) {
            final Tab tab = (Tab) object;
            label.setText(tab.getName());
            itemView.setActivated(tab.isSelected());
        }
    }

    /**
     * Picks which control to show each time the effects loader delivers a list; a null result
     * leaves the control and all fields as they were.
     */
    final class EffectLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {

        @Override
        public Loader<Object> onCreateLoader(final int id, final Bundle args) {
            return new EffectsLoader(getContext());
        }

        @Override
        public void onLoaderReset(final Loader<Object> loader) {
        }

        @Override
        public void onLoadFinished(final Loader<Object> loader, final Object object) {
            final List<Effect> effects = (List<Effect>) object;
            if (effects != null) {
                EffectFragment.this.effects = effects;
                // The first entry's name is read before any size check, so a delivered list is
                // expected to hold at least one effect.
                final String effectName = effects.get(0).getName();

                // Setting EffectName to 0 Index
                final AnalyticsTracker.Events.EventParams params = AnalyticsTracker.getInstance().events.getStore(getContext());
                params.setEffectIndex(0);
                params.setEffectName(effectName);

                // A single slider effect replaces the effect list with the slider.
                if ((1 == effects.size()) && (effects.get(0) instanceof SliderEffect)) {
                    final SliderEffect sliderEffect = (SliderEffect) effects.get(0);

                    // Tracking Blur Selection
                    sliderValue = (float) sliderEffect.getSliderValue();
                    // With a range of 1000, a value of 0.35 becomes progress 350.
                    slider.setMax(1000);
                    slider.setProgress((int)(1000.0 * sliderEffect.getSliderValue()));
                    // The progress is set before this listener is attached, so the starting value
                    // is not reported through it as a change.
                    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                            // Progress 350 becomes 0.35 and is written back to the effect at once;
                            // fromUser is ignored, so changes made in code are also tracked.
                            sliderValue = (float) (progress / 1000.0);
                            sliderEffect.setSliderValue(sliderValue);

                            // Track Blur Value Change
                            AnalyticsTracker.getInstance().track("blur_value_changed", null,
                                    EnumSet.of(AnalyticsTracker.Target.ALL), true);
                        }

                        @Override
                        public void onStartTrackingTouch(final SeekBar seekBar) { }

                        @Override
                        public void onStopTrackingTouch(final SeekBar seekBar) { }
                    });
                    showOnlyView(slider);
                } else if ((1 == effects.size()) && (effects.get(0) instanceof CustomBackgroundEffect)) {
                    // A single custom background effect shows the picker, then checks on a
                    // background thread for an image cached by an earlier pick.
                    showOnlyView(customView);

                    new android.os.AsyncTask() {
                        @Override
                        protected Object doInBackground(final Object[] ignored) {
                            final File customBackgroundFile = BackgroundCache.getBackgroundFile(getContext());
                            // The path is set only when a cached file exists, and only while the
                            // current effects are still a single custom background effect.
                            if (customBackgroundFile.exists()) {
                                final List<Effect> currentEffects = EffectFragment.this.effects;
                                final CustomBackgroundEffect customBackgroundEffect = ((currentEffects != null) && (1 == currentEffects.size()) && (currentEffects.get(0) instanceof CustomBackgroundEffect)) ?
                                        (CustomBackgroundEffect) currentEffects.get(0) : null;
                                if (customBackgroundEffect != null) {
                                    customBackgroundEffect.setCustomBackgroundPath(customBackgroundFile.getAbsolutePath());
                                }
                            }
                            return customBackgroundFile;
                        }

                        @Override
                        protected void onPostExecute(final Object result) {
                            final File customBackgroundFile = (File)result;
                            // With no cached file the preview and label keep their default state.
                            if (!customBackgroundFile.exists()) {
                                return;
                            }

                            final Resources resources = getResources();
                            final int width = resources.getDimensionPixelSize(R.dimen.effect_icon_width);
                            final int height = resources.getDimensionPixelSize(R.dimen.effect_icon_height);
                            final int cornerRadius = resources.getDimensionPixelSize(R.dimen.effect_icon_corner_radius);

                            final ImageView imageView = (ImageView)customView.findViewById(R.id.effectCustomBackgroundPreview);
                            final Picasso picasso = Picasso.with(getContext());
                            final RequestCreator request;
                            if (customBackgroundFile == null) {
                                request = picasso.load((Uri) null);
                            } else {
                                request = picasso.load(Uri.fromFile(customBackgroundFile));
                            }
                            request.resize(width, height)
                                    .centerCrop()
                                    .transform(new RoundedCornerTransformation(cornerRadius))
                                    .into(imageView, null);
                            customView.findViewById(R.id.effectCustomBackgroundLabel)
                                    .setVisibility(View.INVISIBLE);
                        }
                    }.execute();

                } else {
                    // In every other case, including several slider or custom effects, the list
                    // itself is shown with the new items.
                    effectAdapter.items = effects;
                    effectAdapter.notifyDataSetChanged();

                    // Scroll to the selected effect
                    final int count = effects.size();
                    // Scrolls to the first selected effect only; if none is selected, the list
                    // keeps its position.
                    for (int i = 0; i < count; i++) {
                        if (effects.get(i).isSelected()) {
                            effectsList.smoothScrollToPosition(i);
                            break;
                        }
                    }
                    showOnlyView(effectsList);
                }
            }
        }

        /**
         * Hides the other controls with GONE, so they take no space, and fades the chosen one in
         * from fully transparent.
         */
        private void showOnlyView(final View visibleView) {
            for (final View view : controlViews) {
                if (visibleView != view) {
                    view.setVisibility(View.GONE);
                } else {
                    // Alpha is reset first so that the fade replays even when the view was already
                    // visible.
                    view.setAlpha(0f);
                    view.setVisibility(View.VISIBLE);
                    view.animate().alpha(1f);
                }
            }
        }
    }

    /**
     * Fills the tab list and records the selected tab in analytics after each load.
     */
    final class TabLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {

        @Override
        public Loader<Object> onCreateLoader(final int id, final Bundle args) {
            return new TabsLoader(getContext());
        }

        @Override
        public void onLoaderReset(final Loader<Object> loader) {
        }

        @Override
        public void onLoadFinished(final Loader<Object> loader, final Object object) {
            final List<Tab> tabs = (List<Tab>) object;
            if (tabs != null) {
                // The whole list is replaced and rebound at once, not changed item by item.
                tabAdapter.items = tabs;
                tabAdapter.notifyDataSetChanged();
                // With no selected tab, nothing is recorded and selectionCounts is not changed.
                final int selectedIndex = tabAdapter.getSelectedIndex();
                if (selectedIndex >= 0) {
                    final Tab tab = tabAdapter.getItem(selectedIndex);

                    final String tabName = tab.getId();

                    // Setting Tab Name
                    AnalyticsTracker.getInstance().events.getStore(getContext()).setTabName(tabName);
                    // Passes false, as opposed to the true a tap passes.
                    AnalyticsTracker.getInstance().events.trackTabChange(tabName, false);

                    // Uniquely Add Tab Name
                    if (!selectionCounts.containsKey(tabName)) {
                        selectionCounts.put(tabName, 1);
                    }
                }
            }
        }
    }
}
