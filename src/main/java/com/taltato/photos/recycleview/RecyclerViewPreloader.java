package com.taltato.photos.recycleview;

import android.app.Activity;
import android.app.Fragment;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestManager;

/**
 * A {@link RecyclerView.OnScrollListener} that can be added to a
 * {@link RecyclerView} to automatically load and cache resources for views that are about to
 * appear on the screen.
 *
 * @param <T> The type of model that will fill the views in the {@link RecyclerView}.
 */
public final class RecyclerViewPreloader<T> extends RecyclerView.OnScrollListener {
  /** adapter that coordinates all the preload calls. */
  private final RecyclerToListViewScrollListener recyclerScrollListener;

  /**
   * Create a new {@link RecyclerViewPreloader}.
   *
   * @param activity The activity in which the RecyclerView exists.
   * @param preloadModelProvider The ListPreloader.PreloadModelProvider that will provide items for the list.
   * @param preloadSizeProvider The ListPreloader.PreloadSizeProvider that will determine the size of the
   *                            images being preloaded.
   * @param maxPreload The maximum number of items to preload.
   */
  public RecyclerViewPreloader(
      Activity activity,
      ListPreloader.PreloadModelProvider<T> preloadModelProvider,
      ListPreloader.PreloadSizeProvider<T> preloadSizeProvider,
      int maxPreload) {
    // Every constructor ends in the RequestManager one. Glide.with ties preload requests to this
    // activity's lifecycle.
    this(
        Glide.with(activity),
        preloadModelProvider,
        preloadSizeProvider,
        maxPreload);
  }

  /**
   * Create a new {@link RecyclerViewPreloader}.
   *
   * @param activity The activity in which the RecyclerView exists.
   * @param preloadModelProvider The ListPreloader.PreloadModelProvider that will provide items for the list.
   * @param preloadSizeProvider The ListPreloader.PreloadSizeProvider that will determine the size of the
   *                            images being preloaded.
   * @param maxPreload The maximum number of items to preload.
   */
  public RecyclerViewPreloader(
      FragmentActivity activity,
      ListPreloader.PreloadModelProvider<T> preloadModelProvider,
      ListPreloader.PreloadSizeProvider<T> preloadSizeProvider,
      int maxPreload) {
    this(
        Glide.with(activity),
        preloadModelProvider,
        preloadSizeProvider,
        maxPreload);
  }

  /**
   * Create a new {@link RecyclerViewPreloader}.
   *
   * @param fragment The fragment in which the RecyclerView exists.
   * @param preloadModelProvider The ListPreloader.PreloadModelProvider that will provide items for the list.
   * @param preloadSizeProvider The ListPreloader.PreloadSizeProvider that will determine the size of the
   *                            images being preloaded.
   * @param maxPreload The maximum number of items to preload.
   */
  public RecyclerViewPreloader(
      Fragment fragment,
      ListPreloader.PreloadModelProvider<T> preloadModelProvider,
      ListPreloader.PreloadSizeProvider<T> preloadSizeProvider,
      int maxPreload) {
    // This overload takes the framework android.app.Fragment. The next one takes the androidx
    // Fragment; Glide binds requests to whichever one is passed.
    this(
        Glide.with(fragment),
        preloadModelProvider,
        preloadSizeProvider,
        maxPreload);
  }

  /**
   * Create a new {@link RecyclerViewPreloader}.
   *
   * @param fragment The fragment in which the RecyclerView exists.
   * @param preloadModelProvider The ListPreloader.PreloadModelProvider that will provide items for the list.
   * @param preloadSizeProvider The ListPreloader.PreloadSizeProvider that will determine the size of the
   *                            images being preloaded.
   * @param maxPreload The maximum number of items to preload.
   */
  public RecyclerViewPreloader(
      androidx.fragment.app.Fragment fragment,
      ListPreloader.PreloadModelProvider<T> preloadModelProvider,
      ListPreloader.PreloadSizeProvider<T> preloadSizeProvider,
      int maxPreload) {
    // Preload requests follow this androidx fragment's lifecycle rather than its host activity's.
    this(
        Glide.with(fragment),
        preloadModelProvider,
        preloadSizeProvider,
        maxPreload);
  }

  /**
   * Create a new {@link RecyclerViewPreloader}.
   *
   * @param requestManager The RequestManager used to request resources.
   * @param preloadModelProvider The ListPreloader.PreloadModelProvider that will provide items for the list.
   * @param preloadSizeProvider The ListPreloader.PreloadSizeProvider that will determine the size of the
   *                            images being preloaded.
   * @param maxPreload The maximum number of items to preload.
   */
  public RecyclerViewPreloader(
      RequestManager requestManager,
      ListPreloader.PreloadModelProvider<T> preloadModelProvider,
      ListPreloader.PreloadSizeProvider<T> preloadSizeProvider,
      int maxPreload) {
    // Each preloader builds its own ListPreloader from the given providers, so two preloaders on
    // one list preload independently. maxPreload is passed on unchanged.
    ListPreloader<T> listPreloader =
        new ListPreloader<>(requestManager, preloadModelProvider, preloadSizeProvider, maxPreload);
    // The ListPreloader is reachable only through this wrapper; this class keeps no other
    // reference to it.
    recyclerScrollListener = new RecyclerToListViewScrollListener(listPreloader);
  }

  /**
   * Only onScrolled is forwarded, and onScrollStateChanged is not overridden. Preloading therefore
   * reacts to scroll deltas alone, not to idle or fling state changes.
   */
  @Override
  public void onScrolled(RecyclerView view, int dx, int dy) {
    recyclerScrollListener.onScrolled(view, dx, dy);
  }
}
