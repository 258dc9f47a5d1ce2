/*
 * Keeps a sliding cache of up to 128 media items from a media set (a CameraSet built from folder
 * sources, or a SecureSet built from ids) and reports changes to registered listeners. A
 * background ReloadTask sleeps until it is marked dirty, either by the media set's content
 * listener or by updateActiveWindow moving the content window. It then reloads the set, reads the
 * content window start on the main looper, fetches a block of items, and hands the result back to
 * the main looper as an UpdateContent. UpdateContent compares the new block with the ring buffer
 * in Content and turns the differences into insert, remove, update or empty callbacks. start()
 * must run before windows or reloads take effect, and stop() ends the thread and zeroes the window
 * bounds.
 */
package com.taltato.photos.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.taltato.common.utils.LogUtil;
import com.taltato.photos.util.PhotosUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MediaSetLoader {
    private static final String TAG = "MediaSetLoader";

    /**
     * 32 positions; setActiveWindow keeps the current content window when the recentered start
     * would move by no more than this.
     */
    private static final int MIN_LOAD_COUNT = 32;
    private static final int MAX_LOAD_COUNT = 2 * MIN_LOAD_COUNT;
    /**
     * 128 slots: the length of the Content ring buffer, the span of the content window, and the
     * number of items requested on every reload.
     */
    private static final int DATA_CACHE_SIZE = 4 * MIN_LOAD_COUNT;

    /**
     * Message code for executeAndWait; the main handler runs message.obj as a Runnable, which here
     * is always a FutureTask.
     */
    private static final int MSG_RUN_OBJECT = 1;

    /**
     * Lazily created by getInstance; the context passed on the first call supplies the application
     * context and the main looper for every later caller.
     */
    private static MediaSetLoader sInstance = null;
    private Context mContext;
    private MediaSet mMediaSet;
    /**
     * The visible bounds are clamped to size() and only stored. The active bounds are the indices
     * the caller needs. The content bounds describe the block the next reload fetches from, though
     * only mContentStart is read by GetUpdateInfo.
     */
    private int mVisibleStart = 0;
    private int mVisibleEnd = 0;
    private int mActiveStart = 0;
    private int mActiveEnd = 0;
    private int mContentStart = 0;
    private int mContentEnd = 0;
    private Handler mMainHandler;
    /**
     * Volatile because it is written by start/stop and read inside UpdateContent on the main
     * looper.
     */
    private volatile boolean mIsActive;
    /**
     * Null while stopped, so each notifyDirty call is guarded.
     */
    private ReloadTask mReloadTask;
    private MediaSetContentListener mContentListener = new MediaSetContentListener();
    private Content mContent;
    /**
     * Created by the first addOnDataChangeListener call; every call* helper does nothing while it
     * is still null.
     */
    private List<OnDataChangeListener> mOnDataChangeListeners;

    /**
     * Callbacks run on the main looper thread from UpdateContent and ClearContent; insert and
     * remove receive absolute positions in the full set.
     */
    public interface OnDataChangeListener {
        void onDataUpdated();

        void onDataEmpty();

        void remove(int index);

        void insert(int index);
    }


    /**
     * Private so that instances are created only through getInstance; the application context is
     * kept so that no caller's context is retained.
     */
    private MediaSetLoader(Context context) {
        mContext = context.getApplicationContext();
        mContent = new Content();
        // Runs the FutureTasks posted by ReloadTask.executeAndWait; running one here completes the
        // future that the worker thread is blocked on.
        mMainHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_RUN_OBJECT:
                        ((Runnable) message.obj).run();
                        break;
                }
            }
        };
    }

    public static MediaSetLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaSetLoader(context);
        }
        return sInstance;
    }

    /**
     * Has an effect only when start() chose a CameraSet; in secure mode or before start() the path
     * is ignored.
     */
    public void addSource(String folderPath) {
        PhotosUtils.log(TAG + "." + "addSource, folderPath = " + folderPath);
        if (mMediaSet instanceof CameraSet) {
            ((CameraSet) (mMediaSet)).addSource(folderPath);
        }
    }

    public void clearSource() {
        PhotosUtils.log(TAG + "." + "clearSource");
        if (mMediaSet instanceof CameraSet) {
            ((CameraSet) (mMediaSet)).clearSource();
        }
    }

    /**
     * Id operations here and below affect only a SecureSet; with a CameraSet or before start()
     * they do nothing.
     */
    public void addData(Integer id) {
        PhotosUtils.log(TAG + "." + "addData, id = " + id);
        if (mMediaSet instanceof SecureSet) {
            ((SecureSet) (mMediaSet)).addData(id);
        }
    }

    public void addData(List<Integer> ids) {
        PhotosUtils.log(TAG + "." + "addData, ids.size = " + ids.size());
        if (mMediaSet instanceof SecureSet) {
            ((SecureSet) (mMediaSet)).addData(ids);
        }
    }

    /**
     * Returns null unless the current set is a SecureSet.
     */
    public ArrayList<Integer> getAllData() {
        PhotosUtils.log(TAG + "." + "getAllData");
        if (mMediaSet instanceof SecureSet) {
            return ((SecureSet) (mMediaSet)).getAllData();
        } else {
            return null;
        }
    }

    public void updateData(List<Integer> ids) {
        PhotosUtils.log(TAG + "." + "updateData, ids.size = " + ids.size());
        if (mMediaSet instanceof SecureSet) {
            ((SecureSet) (mMediaSet)).updateData(ids);
        }
    }

    public void removeData(Integer id) {
        PhotosUtils.log(TAG + "." + "removeData, id = " + id);
        if (mMediaSet instanceof SecureSet) {
            ((SecureSet) (mMediaSet)).removeData(id);
        }
    }

    public void removeData(List<Integer> ids) {
        PhotosUtils.log(TAG + "." + "removeData, ids.size = " + ids.size());
        if (mMediaSet instanceof SecureSet) {
            ((SecureSet) (mMediaSet)).removeData(ids);
        }
    }

    public void clearData() {
        PhotosUtils.log(TAG + "." + "clearData");
        if (mMediaSet instanceof SecureSet) {
            ((SecureSet) (mMediaSet)).clearData();
        }
    }

    /**
     * Only one of the two calls can act, depending on which set type start() created.
     */
    public void clearAllData() {
        PhotosUtils.log(TAG + "." + "clearAllData");
        clearSource();
        clearData();
    }

    /**
     * Total item count of the set as last applied by UpdateContent, not the number of cached
     * items.
     */
    public int size() {
        return mContent.getSize();
    }

    /**
     * Returns null unless index lies in the cached block [start, start+count); the item itself is
     * read from ring slot index % 128.
     */
    public MediaItem get(int index) {
        if (!isWithinContent(index)) {
            LogUtil.w(TAG, "get, index: " + index + " is out of content");
            return null;
        }

        if (index > size()) {
            LogUtil.w(TAG, "get, index = " + index + ", size = " + size());
            return null;
        }

        return mContent.get(index);
    }

    /**
     * Makes no content-window check: each index is read from slot i % 128, and the loop ends at
     * the first empty slot, returning what it has collected so far.
     */
    public List<MediaItem> get(int start, int end) {
        List<MediaItem> items = new ArrayList<>();
        for (int i = start; i < end; i++) {
            MediaItem item = mContent.get(i);
            if (item == null) {
                return items;
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Returns true only when the content window actually moves, which is the signal
     * updateActiveWindow uses to wake the reload thread. It returns false when the loader is
     * stopped, the active window is unchanged or empty, or the current content window still covers
     * the request.
     */
    public boolean setActiveWindow(
            int visibleStart, int visibleEnd, int activeStart, int activeEnd) {
        if (!mIsActive) {
            LogUtil.w(TAG, "set active window, is active = " + mIsActive);
            return false;
        }

        int length = mContent.getLength();
        int size = size();
        // The visible bounds are stored even when the active window turns out to be unchanged.
        if (mVisibleStart != visibleStart || mVisibleEnd != visibleEnd) {
            mVisibleStart = Math.min(size, visibleStart);
            mVisibleEnd = Math.min(size, visibleEnd);
        }

        if (mActiveStart == activeStart && mActiveEnd == activeEnd) {
            return false;
        }

        // the passed data are error
        if (activeStart > activeEnd || activeEnd - activeStart > length || activeEnd > size) {
            PhotosUtils.fail("set active window: start(%d) <= end(%d) && end - start <= length(%d)" +
                    " && end <= size(%d)", activeStart, activeEnd, length, size);
        }
        mActiveStart = activeStart;
        mActiveEnd = activeEnd;

        // An empty active window is stored but never triggers a reload.
        if (activeStart == activeEnd) {
            return false;
        }

        // center the content window on the active window; keep the old one if it still covers it
        int contentStart = PhotosUtils.clamp(((activeStart + activeEnd) / 2) - (length / 2),
                0, Math.max(0, size - length));
        // Worked example with length 128 and size 1000: active 400..440 has centre 420, so start =
        // 420 - 64 = 356, clamped to [0, 872], and end = 484. Near the tail, active 980..1000
        // gives 926, which is clamped to 872, with end 1000.
        int contentEnd = Math.min(contentStart + length, size);
        // If the old window already spans the active range and the recentered start differs by at
        // most 32 (old 340, new 356), the old window is kept to avoid reloading on small scrolls.
        if (mContentStart <= activeStart
                && mContentEnd >= activeEnd
                && Math.abs(contentStart - mContentStart) <= MIN_LOAD_COUNT) {
            return false;
        }

        return setContentWindow(contentStart, contentEnd);
    }

    /**
     * Stores the new bounds and reports whether they changed.
     */
    private boolean setContentWindow(int start, int end) {
        if (start == mContentStart && end == mContentEnd) {
            return false;
        }

        mContentStart = start;
        mContentEnd = end;
        return true;
    }

    /**
     * Wakes the reload thread only when setActiveWindow moved the content window.
     */
    public void updateActiveWindow(
            int visibleStart, int visibleEnd, int activeStart, int activeEnd) {
        if (setActiveWindow(visibleStart, visibleEnd, activeStart, activeEnd)) {
            if (mReloadTask != null) {
                mReloadTask.notifyDirty();
            }
        }
    }

    /**
     * Registered on the media set in start() and removed in stop(); any change in the set marks
     * the reload thread dirty.
     */
    private class MediaSetContentListener implements ContentListener {

        @Override
        public void onContentDirty() {
            if (mReloadTask != null) {
                mReloadTask.notifyDirty();
            }
        }
    }

    /**
     * Worker loop that repeats reload, read window, fetch and apply until terminate(). Every hop
     * to the main looper blocks this thread until the task has run, so at most one UpdateContent
     * is in flight at a time.
     */
    class ReloadTask extends Thread {

        /**
         * mDirty starts true, so the first pass loads data without waiting for a notification.
         */
        private volatile boolean mActive = true;
        private volatile boolean mDirty = true;

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (mActive) {
                // Tests and clears the dirty flag under the same monitor that notifyDirty and
                // terminate use, so a notification arriving between the test and wait() cannot be
                // lost. If terminate() ran after the loop test, the pass still proceeds and the
                // later mActive checks end it.
                synchronized (this) {
                    if (!mActive || mDirty) {
                        mDirty = false;
                    } else {
                        LogUtil.d(TAG, "ReloadTask.run pause ===================== ");
                        waitWithoutInterrupt();
                        LogUtil.d(TAG, "ReloadTask.run resume >>>>>>>>>>>>>>>>>>>> ");
                        continue;
                    }
                }

                // 1. reload
                mMediaSet.reload();

                // 2. get update info
                UpdateInfo info = executeAndWait(new GetUpdateInfo());
                // Every blocking step is followed by an mActive check, so a stop during a slow
                // reload ends the pass early.
                if (!mActive) {
                    PhotosUtils.log(TAG + "." + "ReloadTask.run loader has been stopped, first");
                    return;
                }

                // 3. set size
                info.size = mMediaSet.getMediaItemCount();
                // 4. get new item index
                int contentSize = info.size;
                // The maximum image id is used below to locate where a newly added item landed.
                int newId = mMediaSet.getMaxImageId();
                // GetUpdateInfo always requests 128 items, so the else branch only logs.
                if (info.count > 0) {
                    // A direct insert position is looked up only when the window is not at index
                    // 0, the set is larger than the cache, there is a positive max id, and the set
                    // grew since the last apply. In every other case index is -1, and
                    // UpdateContent works out the inserts by comparing blocks.
                    if (info.start > 0 && contentSize > DATA_CACHE_SIZE
                            && newId > 0 && contentSize > mContent.getSize()) {
                        if (!mActive) {
                            PhotosUtils.log(TAG + "." +
                                    "ReloadTask.run loader has been stopped, third");
                            return;
                        }
                        info.index = mMediaSet.getNewItemIndex(newId);
                    } else {
                        info.index = -1;
                        // debug info
                        if (contentSize > DATA_CACHE_SIZE && contentSize > mContent.getSize()) {
                            PhotosUtils.log(TAG + "." +
                                    "ReloadTask.run for new item index, content = " + mContent);
                        }
                    }

                    // 5. get items
                    if (!mActive) {
                        PhotosUtils.log(TAG + "." +
                                "ReloadTask.run loader has been stopped, third");
                        return;
                    }
                    // Fetches up to 128 items starting at the content window start read on the
                    // main looper.
                    info.items = mMediaSet.getMediaItem(info.start, info.count);
                    PhotosUtils.log(TAG + "." + "ReloadTask.run info = " + info);
                    if (info.items != null) {
                        PhotosUtils.log(TAG + "." + "ReloadTask.run items.size = " + info.items.size());
                    }
                } else {
                    LogUtil.e(TAG, "ReloadTask.run info.count = " + info.count);
                }
                // Reconciles the total with what was fetched. Fetching 128 from start 900 and
                // getting 128 items while the set reports 1000 raises nothing, but a reported size
                // below 1028 is raised to 1028. A short fetch, such as 40 items from start 0 with
                // a reported 50, is taken as the true end, so size becomes 40.
                int end = info.start + info.items.size();
                if (info.size < end) {
                    info.size = end;
                } else if (info.size > end && info.items.size() < info.count) {
                    info.size = end;
                }

                // 6. update content
                LogUtil.d(TAG, "ReloadTask.run start UpdateContent, mActive = " + mActive);
                // The result is applied only while running; after a stop the buffer is emptied on
                // the main looper instead and listeners are told to refresh.
                if (mActive) {
                    executeAndWait(new UpdateContent(info));
                }

                if (!mActive) {
                    LogUtil.d(TAG, "ReloadTask.run start UpdateContent, clear data");
                    executeAndWait(new ClearContent());
                }
            }
        }

        /**
         * Wraps the callable in a FutureTask, posts it to the main handler, and blocks until the
         * main looper has run it. An interrupt yields null, and an exception thrown by the
         * callable is rethrown as a RuntimeException, which ends this thread. Calling it on the
         * main looper thread would block forever, because the handler could never run the task.
         */
        private <T> T executeAndWait(Callable<T> callable) {
            FutureTask<T> task = new FutureTask<>(callable);
            mMainHandler.sendMessage(
                    mMainHandler.obtainMessage(MSG_RUN_OBJECT, task));
            try {
                return task.get();
            } catch (InterruptedException e) {
                return null;
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Must be called while holding this object's monitor, as run() does; an interrupt is only
         * logged, and the loop then re-checks the flags.
         */
        private void waitWithoutInterrupt() {
            try {
                wait();
            } catch (InterruptedException e) {
                LogUtil.w(TAG, "unexpected interrupt: " + this);
            }
        }

        /**
         * Setting the flag and waking the waiter under the monitor pairs with the test in run().
         */
        public synchronized void notifyDirty() {
            mDirty = true;
            notifyAll();
        }

        /**
         * The loop ends at its next mActive check, and a pass already in progress stops at the
         * next check inside it.
         */
        public synchronized void terminate() {
            mActive = false;
            notifyAll();
        }
    }

    /**
     * Runs on the main looper, so mContentStart is read on the same thread that setActiveWindow
     * and updateInfoToContent use.
     */
    private class GetUpdateInfo implements Callable<UpdateInfo> {

        @Override
        public UpdateInfo call() throws Exception {
            UpdateInfo info = new UpdateInfo();
            info.start = mContentStart;
            info.count = DATA_CACHE_SIZE;
            return info;
        }
    }

    /**
     * start is the first absolute index fetched, count is the number requested, size is the
     * reconciled total, items holds the fetched block, and index is a known insert position or -1.
     */
    private class UpdateInfo {
        public int start;
        public int count;
        public int size;
        public ArrayList<MediaItem> items;
        public int index; // remove or insert position

        @Override
        public String toString() {
            return "Content{" +
                    "start: " + start +
                    ", count = " + count +
                    ", size: " + size +
                    ", items.size: " + items.size() +
                    ", index: " + index +
                    '}';
        }
    }

    /**
     * Empties the ring buffer and then reports onDataUpdated to every listener, so views redraw
     * from an empty loader.
     */
    private class ClearContent implements Callable<Void> {

        @Override
        public Void call() throws Exception {
            mContent.clear();

            if (mOnDataChangeListeners != null) {
                int count = mOnDataChangeListeners.size();
                PhotosUtils.log(TAG + "." + "ClearContent, listener size = " + count);

                for (OnDataChangeListener listener : mOnDataChangeListeners) {
                    listener.onDataUpdated();
                }
            }
            return null;
        }
    }

    /**
     * Applies the loaded update info to the content on the main thread and notifies the listeners.
     */
    private class UpdateContent implements Callable<Void> {
        /**
         * Built by the worker thread and read only on the main looper, after the worker has
         * finished filling it.
         */
        private UpdateInfo mInfo;

        public UpdateContent(UpdateInfo info) {
            mInfo = info;
        }

        @Override
        public Void call() throws Exception {
            if (!mIsActive) {
                LogUtil.e(TAG, "update content call, is active = " + mIsActive);
                return null;
            }

            UpdateInfo info = mInfo;
            ArrayList<MediaItem> items = info.items;
            Content content = mContent;
            int contentSize = content.getSize();
            // The change in the total picks the path: for example, a cached size of 200 and a new
            // size of 203 give diff 3, which is the insert path, while a new size of 198 gives the
            // remove path.
            int diff = info.size - contentSize;
            PhotosUtils.log(TAG + "." + "UpdateContent.call, content = " + content + ", info = " + info);
            // empty content or unchanged size
            if (contentSize <= 0 || diff == 0) {
                int itemCount = items.size();
                if (itemCount == 0) {
                    callOnDataEmpty();
                }

                boolean identical = isInfoAndContentIdentical(info, content);
                if (identical) {
                    LogUtil.w(TAG, "media set loader update content call, info is the same as content.");
                    return null;
                }

                if (itemCount == 0) {
                    removeContent(content);
                    return null;
                }

                updateInfoToContent(info, content);
                callOnDataUpdated();

            } else if (diff > 0) {
                // With no known position, inserts are the fetched items whose media item is absent
                // from the old cache. With a known position, diff inserts are all reported at that
                // same index.
                if (info.index < 0) {
                    ArrayList<UpdateItem> addItems = getAddItems(info, content);
                    updateInfoToContent(info, content);
                    addItems(addItems);
                } else {
                    updateInfoToContent(info, content);
                    for (int i = 0; i < diff; ++i) {
                        callOnDataInsert(info.index);
                    }
                }

            } else { // diff < 0
                // Removals are computed before the buffer is overwritten, because the old block
                // must still be readable for the comparison.
                ArrayList<UpdateItem> removeItems = getRemoveItems(info, content);
                updateInfoToContent(info, content);
                removeItems(removeItems);
            }

            return null;
        }

        /**
         * Writes each fetched item to slot i % 128; at most 128 items are fetched, so no two
         * indices in one block share a slot. When the total changes, the content and active ends
         * are clamped to it, so a later setActiveWindow is not judged against a larger, outdated
         * set.
         */
        private void updateInfoToContent(UpdateInfo info, Content content) {
            ArrayList<MediaItem> items = info.items;
            int itemCount = items.size();
            for (int i = info.start, n = info.start + itemCount; i < n; ++i) {
                MediaItem item = items.get(i - info.start);
                content.setItem(i, item);
            }
            content.setStart(info.start);
            content.setCount(itemCount);
            if (content.getSize() != info.size) {
                content.setSize(info.size);
                int newInfoSize = info.size;
                int contentEnd = mContentEnd;
                if (contentEnd > newInfoSize) {
                    mContentEnd = newInfoSize;
                }
                int end = mActiveEnd;
                if (end > newInfoSize) {
                    mActiveEnd = newInfoSize;
                }
            }
        }

        /**
         * Maps absolute index to UpdateItem. Since UpdateItem equality ignores the index,
         * containsValue on these maps asks whether a media item appears anywhere in the other
         * block.
         */
        private HashMap<Integer, UpdateItem> infoItemsToHashMap(UpdateInfo info) {
            HashMap<Integer, UpdateItem> items = new HashMap<>();
            ArrayList<MediaItem> mediaItems = info.items;
            for (int i = info.start, n = info.start + mediaItems.size(); i < n; ++i) {
                items.put(i, new UpdateItem(i, mediaItems.get(i - info.start)));
            }
            return items;
        }

        private HashMap<Integer, UpdateItem> contentItemsToHashMap(Content content) {
            HashMap<Integer, UpdateItem> items = new HashMap<>();
            for (int i = content.getStart(), n = content.getStart() + content.getCount();
                 i < n; ++i) {
                items.put(i, new UpdateItem(i, content.get(i)));
            }
            return items;
        }

        /**
         * Walks the old cached block from its highest index down to its lowest, so the returned
         * list is in descending index order.
         */
        private ArrayList<UpdateItem> getRemoveItems(UpdateInfo info, Content content) {
            ArrayList<UpdateItem> items = new ArrayList<>();
            HashMap<Integer, UpdateItem> infoItems = infoItemsToHashMap(info);
            HashMap<Integer, UpdateItem> contentItems = contentItemsToHashMap(content);
            for (int i = content.getStart() + content.getCount() - 1, n = content.getStart();
                 i >= n; --i) {
                UpdateItem item = contentItems.get(i);
                if (!infoItems.containsValue(item)) {
                    items.add(item);
                }
            }
            LogUtil.i(TAG, "get remove items, count = " + items.size());
            return items;
        }

        /**
         * Iterates the descending list from its end, which means lowest index first, and subtracts
         * the removals already reported because each one shifts later positions down by one. For
         * example, old indices [7, 5, 2] are reported as remove(2), remove(4), remove(5).
         */
        private void removeItems(ArrayList<UpdateItem> items) {
            if (items == null) {
                LogUtil.i(TAG, "remove items, items = " + items);
                return;
            }

            int size = items.size();
            if (size == 0) {
                LogUtil.i(TAG, "remove items, size = " + size);
                return;
            }

            int diff = 0;
            for (int i = size - 1; i >= 0; --i) {
                UpdateItem updateItem = items.get(i);
                int index = updateItem.getIndex() - diff;
                if (index < 0) {
                    LogUtil.w(TAG, "remove items, index < 0, index = " + index);
                    index = 0;
                }

                callOnDataRemove(index);
                ++diff;
            }
        }

        /**
         * Collects the new block's items that are missing from the old cache, in descending index
         * order.
         */
        private ArrayList<UpdateItem> getAddItems(UpdateInfo info, Content content) {
            ArrayList<UpdateItem> items = new ArrayList<>();
            HashMap<Integer, UpdateItem> infoItems = infoItemsToHashMap(info);
            HashMap<Integer, UpdateItem> contentItems = contentItemsToHashMap(content);
            for (int i = info.start + info.items.size() - 1, n = info.start; i >= n; --i) {
                UpdateItem item = infoItems.get(i);
                if (!contentItems.containsValue(item)) {
                    items.add(item);
                }
            }
            LogUtil.i(TAG, "get add items, count = " + items.size());
            return items;
        }

        /**
         * Iterates from the end of the list, so inserts go lowest index first. The indices are
         * positions in the new list, so inserting in ascending order places each item at its final
         * index without adjustment; new items at 3 and 6 give insert(3) then insert(6).
         */
        private void addItems(ArrayList<UpdateItem> items) {
            if (items == null) {
                LogUtil.i(TAG, "add items, items = " + items);
                return;
            }

            int size = items.size();
            if (size == 0) {
                LogUtil.i(TAG, "add items, size = " + size);
                return;
            }

            for (int i = size - 1; i >= 0; --i) {
                UpdateItem updateItem = items.get(i);
                int index = updateItem.getIndex();
                callOnDataInsert(index);
            }
        }

        /**
         * True only when start, count and every item, compared by equals, match position by
         * position.
         */
        private boolean isInfoAndContentIdentical(UpdateInfo info, Content content) {
            ArrayList<MediaItem> items = info.items;
            int count = items.size();
            int start = info.start;
            int end = info.start + count;
            if (start != content.getStart() || count != content.getCount()) {
                return false;
            }

            for (int i = start; i < end; ++i) {
                if (!items.get(i - start).equals(content.get(i))) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Reports one removal for each index from the last cached index (start+count-1) down to 0,
         * highest first, so each index is still valid when it is reported.
         */
        private void removeContent(Content content) {
            int count = content.getCount();
            if (count == 0) {
                LogUtil.i(TAG, "update content call, content count = " + count);
                return;
            }

            int start = content.getStart();
            for (int i = start + count - 1; i >= 0; --i) {
                callOnDataRemove(i);
            }
            LogUtil.w(TAG, "update content call, remove content count = " + count);
        }
    }

    /**
     * The four call* helpers each forward one event to every registered listener in order of
     * registration; they are reached from UpdateContent on the main looper.
     */
    private void callOnDataEmpty() {
        if (mOnDataChangeListeners != null) {
            int listenerSize = mOnDataChangeListeners.size();
            PhotosUtils.log(TAG + "." + "callOnDataEmpty, content size = " + mContent.getSize() + ", listener size = " + listenerSize);

            for (OnDataChangeListener listener : mOnDataChangeListeners) {
                listener.onDataEmpty();
            }
        }
    }

    private void callOnDataUpdated() {
        if (mOnDataChangeListeners != null) {
            int listenerSize = mOnDataChangeListeners.size();
            PhotosUtils.log(TAG + "." + "callOnDataUpdated, content size = " + mContent.getSize() + ", listener size = " + listenerSize);

            for (OnDataChangeListener listener : mOnDataChangeListeners) {
                listener.onDataUpdated();
            }
        }
    }

    private void callOnDataInsert(int index) {
        if (mOnDataChangeListeners != null) {
            int listenerSize = mOnDataChangeListeners.size();
            PhotosUtils.log(TAG + "." + "callOnDataInsert, content size = " + mContent.getSize() + ", listener size = " + listenerSize);

            for (OnDataChangeListener listener : mOnDataChangeListeners) {
                listener.insert(index);
            }
        }
    }

    private void callOnDataRemove(int index) {
        if (mOnDataChangeListeners != null) {
            int listenerSize = mOnDataChangeListeners.size();
            PhotosUtils.log(TAG + "." + "callOnDataRemove, content size = " + mContent.getSize() + ", listener size = " + listenerSize);

            for (OnDataChangeListener listener : mOnDataChangeListeners) {
                listener.remove(index);
            }
        }
    }

    /**
     * Half-open range: activeEnd itself is not active.
     */
    public boolean isActiveIndex(int index) {
        return index >= mActiveStart && index < mActiveEnd;
    }

    /**
     * Half-open test against the cached block [start, start+count); a miss is logged before false
     * is returned.
     */
    public boolean isWithinContent(int index) {
        if (mContent == null) {
            return false;
        }

        int start = mContent.getStart();
        int end = mContent.getStart() + mContent.getCount();
        if (index >= start && index < end) {
            return true;
        }

        LogUtil.w(TAG, "is within content, index = " + index +
                ", content: start = " + start + ", end = " + end);
        return false;
    }

    /**
     * Pairs an absolute position with its media item. Equality compares only the media item, which
     * is what the containsValue checks in getRemoveItems and getAddItems depend on.
     */
    private class UpdateItem {
        private int index;
        private MediaItem mediaItem;

        private UpdateItem(int index, MediaItem mediaItem) {
            this.index = index;
            this.mediaItem = mediaItem;
        }

        private int getIndex() {
            return index;
        }

        private MediaItem getMediaItem() {
            return mediaItem;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof UpdateItem)) {
                return false;
            }

            UpdateItem updateItem = (UpdateItem) obj;
            return mediaItem.equals(updateItem.getMediaItem());
        }
    }

    // --------------------------------------- for start and stop --------------------------------------- //

    public void start(boolean isSecure, ArrayList<String> sources) {
        // Ignored while already running. The media set is created and the content listener
        // registered before the reload thread starts, and mIsActive is set only after the thread
        // has started.
        if (mIsActive) {
            return;
        }

        PhotosUtils.log(TAG + "." + "start, is secure = " + isSecure);
        if (isSecure) {
            mMediaSet = new SecureSet(mContext);
        } else {
            mMediaSet = new CameraSet(mContext);
            if (sources != null) {
                CameraSet cameraSet = (CameraSet) mMediaSet;
                for (String source : sources) {
                    cameraSet.addSource(source);
                }
            }
        }
        mMediaSet.addContentListener(mContentListener);

        mReloadTask = new ReloadTask();
        mReloadTask.start();
        mIsActive = true;
    }

    /**
     * Clears mIsActive first, so any UpdateContent still queued on the main looper returns without
     * applying. The thread is then terminated and the cache and window bounds are reset; the
     * visible window is left unchanged.
     */
    public void stop() {
        if (!mIsActive) {
            return;
        }

        mIsActive = false;
        mReloadTask.terminate();
        mReloadTask = null;
        mMediaSet.removeContentListener(mContentListener);
        mContent.clear();
        clearContentIndex();
        PhotosUtils.log(TAG + "." + "stop");
    }

    /**
     * Zeroes only the active and content bounds, so the next setActiveWindow sees both as changed.
     */
    private void clearContentIndex() {
        mActiveStart = 0;
        mActiveEnd = 0;
        mContentStart = 0;
        mContentEnd = 0;
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Duplicate registrations are kept, so the same listener added twice receives every event
     * twice.
     */
    public void addOnDataChangeListener(OnDataChangeListener listener) {
        if (mOnDataChangeListeners == null) {
            mOnDataChangeListeners = new ArrayList<>();
        }

        mOnDataChangeListeners.add(listener);
        PhotosUtils.log(TAG + "." + "add OnDataChangeListener, listener = " + listener + " size = " + mOnDataChangeListeners.size());
    }

    /**
     * Removes a single occurrence of the listener; the list stays allocated even when it becomes
     * empty.
     */
    public void removeOnDataChangeListener(OnDataChangeListener listener) {
        if (mOnDataChangeListeners == null) {
            LogUtil.w(TAG, "remove OnDataChangeListener error. listener = " + listener);
            return;
        }

        mOnDataChangeListeners.remove(listener);
        PhotosUtils.log(TAG + "." + "remove OnDataChangeListener, listener = " + listener + " size = " + mOnDataChangeListeners.size());
    }

    /**
     * Ring buffer of 128 slots addressed by absolute index modulo 128; for example, index 300 uses
     * slot 44. start and count describe the cached block, and size is the total item count of the
     * set.
     */
    private class Content {
        private MediaItem[] data = new MediaItem[DATA_CACHE_SIZE];
        public int start;
        public int count;
        public int size;

        private int getSize() {
            return size;
        }

        private void setSize(int size) {
            this.size = size;
        }

        private int getStart() {
            return start;
        }

        private void setStart(int start) {
            this.start = start;
        }

        private int getCount() {
            return count;
        }

        private void setCount(int count) {
            this.count = count;
        }

        private MediaItem get(int index) {
            return data[index % data.length];
        }

        private void setItem(int i, MediaItem item) {
            data[i % data.length] = item;
        }

        private void clearItem(int i) {
            data[i % data.length] = null;
        }

        private void clear() {
            start = 0;
            count = 0;
            size = 0;

            // Nulls every slot so that no item from before the clear can be read back through
            // get().
            for (int i = 0, n = data.length; i < n; ++i) {
                data[i % data.length] = null;
            }

            PhotosUtils.log(TAG + "." + "Content.clear, this = " + toString());
        }

        @Override
        public String toString() {
            return "Content{" +
                    "start: " + start +
                    ", count = " + count +
                    ", size: " + size +
                    '}';
        }

        /**
         * The content-window span that setActiveWindow centres and validates against; it equals
         * the buffer capacity.
         */
        private int getLength() {
            return DATA_CACHE_SIZE;
        }
    }
}
