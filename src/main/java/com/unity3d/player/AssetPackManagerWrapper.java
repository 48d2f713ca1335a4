/*
 * Adapts the Play Core asset pack manager to the AssetPackBridge interface, turning its
 * asynchronous tasks and state events into callbacks posted on the Looper of the thread that made
 * each request. A single instance, created through getInstance, holds the manager, the set of
 * packs still being fetched and at most one shared state listener for those fetches.
 * requestDownloadStatus first looks up each pack's state; packs with no error code and a status
 * other than 4, 5 or 0 are handed to fetchPack, which registers or extends the shared listener.
 * That listener is unregistered once every pending pack reaches one of those statuses. Query
 * results, confirmations and status updates are each copied into small Runnables, so the callback
 * runs on the requesting thread.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class AssetPackManagerWrapper implements AssetPackBridge
{
    /**
     * Receives pack state events from the manager and passes each one to every callback it holds,
     * on the Looper captured at construction. It also shrinks the outer pending set and, once that
     * set is empty, unregisters the listener stored in mStateListener.
     */
    private final class StateUpdateListener
            implements AssetPackStateUpdateListener
    {

        private synchronized void onPackStateChanged(AssetPackState packState)
        {
            // Status 4, 5 or 0 ends tracking of this pack; other statuses leave it pending, so
            // later events keep arriving.
            if(packState.status() == 4 || packState.status() == 5 || packState.status() == 0)
            {
                // Takes the singleton lock that fetchPack also holds, so adding and removing
                // pending packs and replacing mStateListener cannot interleave.
                synchronized(AssetPackManagerWrapper.sInstance)
                {
                    mPendingPacks.remove(packState.name());
                    if(mPendingPacks.isEmpty())
                    {
                        // Clearing the field after unregistering makes the next fetchPack create
                        // and register a fresh listener.
                        AssetPackManagerWrapper.this.unregisterListener(mStateListener);
                        mStateListener = null;
                    }
                }
            }
            // With no callbacks nothing is posted. Otherwise the set is cloned, so the posted
            // Runnable iterates a snapshot that later addCallback calls cannot change while it
            // runs on the looper thread.
            if(mCallbacks.size() == 0)
            {
                return;
            } else
            {
                (new Handler(mLooper)).post(new StatusUpdateRunnable(copySet(mCallbacks), packState.name(), packState.status(), packState.totalBytesToDownload(), packState.bytesDownloaded(), packState.transferProgressPercentage(), packState.errorCode()));
                return;
            }
        }

        /**
         * Synchronized like onPackStateChanged, so a callback is never added while the set is
         * being cloned.
         */
        public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback)
        {
            mCallbacks.add(callback);
        }

        public final void onStateUpdate(Object obj)
        {
            onPackStateChanged((AssetPackState)obj);
        }

        /**
         * Callbacks are kept in a set, so adding the same callback object twice keeps one entry
         * and it is notified once per event.
         */
        private HashSet mCallbacks;
        private Looper mLooper;

        /**
         * Binds delivery to the Looper of the constructing thread.
         */
        public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback)
        {
            this(callback, Looper.myLooper());
        }

        public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback, Looper looper)
        {
            mCallbacks = new HashSet();
            mCallbacks.add(callback);
            mLooper = looper;
        }

        private Set copySet(HashSet callbacks)
        {
            // HashSet.clone makes a shallow copy: a new set that holds the same callback objects.
            return (Set)callbacks.clone();
        }

    }

    /**
     * Turns the integer result of the cellular data confirmation task into a boolean delivered on
     * the thread that requested it.
     */
    private static final class ConfirmationListener
            implements OnSuccessListener
    {
        private static final class ConfirmationRunnable
                implements Runnable
        {

            @Override
            public final void run()
            {
                mCallback.onMobileDataConfirmationResult(mConfirmed);
            }

            private IAssetPackManagerMobileDataConfirmationCallback mCallback;
            private boolean mConfirmed;

            ConfirmationRunnable(IAssetPackManagerMobileDataConfirmationCallback callback, boolean confirmed)
            {
                mCallback = callback;
                mConfirmed = confirmed;
            }
        }


        /**
         * Only Activity.RESULT_OK maps to true; any other value, such as 0, maps to false. With a
         * null callback nothing is posted.
         */
        private void postConfirmationResult(Integer result)
        {
            if(mCallback != null)
                (new Handler(mLooper)).post(new ConfirmationRunnable(mCallback, result.intValue() == Activity.RESULT_OK));
        }

        public ConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback)
        {
            mCallback = callback;
            mLooper = Looper.myLooper();
        }

        public final void onSuccess(Object obj)
        {
            postConfirmationResult((Integer)obj);
        }

        private IAssetPackManagerMobileDataConfirmationCallback mCallback;
        private Looper mLooper;
    }

    /**
     * Reports the outcome of a getPackStates query as parallel arrays of names, statuses and error
     * codes, plus a total byte count.
     */
    private static final class QueryCompleteListener
            implements OnCompleteListener
    {
        private static final class StatusResultRunnable
                implements Runnable
        {

            @Override
            public final void run()
            {
                mCallback.onStatusResult(mTotalBytes, mPackNames, mStatuses, mErrorCodes);
            }

            private IAssetPackManagerStatusQueryCallback mCallback;
            private String mPackNames[];
            private int mErrorCodes[];
            private int mStatuses[];
            private long mTotalBytes;

            StatusResultRunnable(IAssetPackManagerStatusQueryCallback callback, long totalBytes, String packNames[], int statuses[], int errorCodes[])
            {
                mCallback = callback;
                mTotalBytes = totalBytes;
                mPackNames = packNames;
                mStatuses = statuses;
                mErrorCodes = errorCodes;
            }
        }


        public final void onComplete(Task task)
        {
            // Without a callback there is nothing to report to, so the result is dropped.
            if(mCallback == null)
                return;
            AssetPackStates states;
            try
            {
                states = (AssetPackStates)task.getResult();
            }
            catch(RuntimeExecutionException exception)
            {
                // On failure the exception message is searched for each requested name in order.
                // The first name it contains is reported alone, with status 0, the exception's
                // error code and 0 total bytes. For example, with names {"maps", "levels"} and a
                // message that mentions only "levels", just "levels" is reported.
                String message = exception.getMessage();
                String packNames[] = mPackNames;
                int j = packNames.length;
                for(int k = 0; k < j; k++)
                {
                    String packName = packNames[k];
                    if(message.contains(packName))
                    {
                        String singleName[] = new String[1];
                        singleName[0] = packName;
                        int singleStatus[] = new int[1];
                        singleStatus[0] = 0;
                        int singleErrorCode[] = new int[1];
                        singleErrorCode[0] = exception.getErrorCode();
                        (new Handler(mLooper)).post(new StatusResultRunnable(mCallback, 0L, singleName, singleStatus, singleErrorCode));
                        return;
                    }
                }

                // If no name appears in the message, every requested pack is reported in request
                // order, with status 0 and the same error code.
                int statuses[] = new int[mPackNames.length];
                int errorCodes[] = new int[mPackNames.length];
                for(int i = 0; i < mPackNames.length; i++)
                {
                    statuses[i] = 0;
                    errorCodes[i] = exception.getErrorCode();
                }

                (new Handler(mLooper)).post(new StatusResultRunnable(mCallback, 0L, mPackNames, statuses, errorCodes));
                return;
            }
            // On success the arrays are sized from the returned map and filled in its iteration
            // order. Index i of names, statuses and errorCodes describes the same pack, but this
            // order need not match mPackNames.
            Map map = states.packStates();
            int size = map.size();
            String names[] = new String[size];
            int statuses[] = new int[size];
            int errorCodes[] = new int[size];
            Iterator iterator = map.values().iterator();
            int index = 0;
            do
            {
                if(!iterator.hasNext())
                    break;
                AssetPackState packState = (AssetPackState)iterator.next();
                names[index] = packState.name();
                statuses[index] = packState.status();
                errorCodes[index] = packState.errorCode();
                index++;
            } while(true);
            (new Handler(mLooper)).post(new StatusResultRunnable(mCallback, states.totalBytes(), names, statuses, errorCodes));
        }

        private IAssetPackManagerStatusQueryCallback mCallback;
        private Looper mLooper;
        private String mPackNames[];

        public QueryCompleteListener(IAssetPackManagerStatusQueryCallback callback, String packNames[])
        {
            mCallback = callback;
            mLooper = Looper.myLooper();
            mPackNames = packNames;
        }
    }

    /**
     * Handles one pack's state lookup from requestDownloadStatus. Packs that are finished or
     * failed are reported to the single callback; any other pack is handed to fetchPack.
     */
    private static final class DownloadCompleteListener
            implements OnCompleteListener
    {

        private void postStatus(String packName, int status, int errorCode, long totalBytes)
        {
            // Status 4 reports bytesDownloaded equal to totalBytes; every other status reports 0
            // downloaded, and progress is 0 in both cases. For example, status 4 with totalBytes
            // 1000 reports 1000 of 1000.
            if(status == 4)
            {
                long bytesDownloaded = totalBytes;
                (new Handler(mLooper)).post(new StatusUpdateRunnable(Collections.singleton(mCallback), packName, status, totalBytes, bytesDownloaded, 0, errorCode));
                return;
            } else
            {
                long bytesDownloaded = 0L;
                (new Handler(mLooper)).post(new StatusUpdateRunnable(Collections.singleton(mCallback), packName, status, totalBytes, bytesDownloaded, 0, errorCode));
                return;
            }
        }

        public final void onComplete(Task task)
        {
            AssetPackStates states;
            try
            {
                states = (AssetPackStates)task.getResult();
            }
            catch(RuntimeExecutionException exception)
            {
                // A failed lookup reports the requested name with status 0, the exception's error
                // code and no byte counts.
                postStatus(mPackName, 0, exception.getErrorCode(), 0L);
                return;
            }
            Map map = states.packStates();
            // An empty result posts nothing, so the callback hears nothing for this pack.
            if(map.size() == 0)
                return;
            Iterator iterator = map.values().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                AssetPackState packState = (AssetPackState)iterator.next();
                int errorCode = packState.errorCode();
                // A nonzero error code, or status 4, 5 or 0, is reported at once, using the
                // result's overall totalBytes. Otherwise a fetch starts, and its progress arrives
                // through the shared listener on this listener's Looper.
                if(errorCode != 0 || packState.status() == 4 || packState.status() == 5 || packState.status() == 0)
                    postStatus(packState.name(), packState.status(), errorCode, states.totalBytes());
                else
                    sInstance.fetchPack(packState.name(), mCallback, mLooper);
            } while(true);
            return;
        }

        private IAssetPackManagerDownloadStatusCallback mCallback;
        private Looper mLooper;
        private String mPackName;

        public DownloadCompleteListener(IAssetPackManagerDownloadStatusCallback callback, String packName)
        {
            mCallback = callback;
            mLooper = Looper.myLooper();
            mPackName = packName;
        }
    }

    /**
     * Holds one snapshot of a pack's state and, when run, calls onStatusUpdate with those values
     * on each callback in its set.
     */
    private static final class StatusUpdateRunnable
            implements Runnable
    {

        @Override
        public final void run()
        {
            String packName;
            int status;
            long totalBytes;
            long bytesDownloaded;
            int progress;
            int errorCode;
            IAssetPackManagerDownloadStatusCallback callback;
            // The loop update calls the callback only after the body has taken the next callback
            // and copied the fields into locals, so each pass invokes exactly one callback.
            for(Iterator iterator = mCallbacks.iterator(); iterator.hasNext(); callback.onStatusUpdate(packName, status, totalBytes, bytesDownloaded, progress, errorCode))
            {
                callback = (IAssetPackManagerDownloadStatusCallback)iterator.next();
                packName = mPackName;
                status = mStatus;
                totalBytes = mTotalBytes;
                bytesDownloaded = mBytesDownloaded;
                progress = mProgress;
                errorCode = mErrorCode;
            }

        }

        private Set mCallbacks;
        private int mErrorCode;
        private String mPackName;
        private int mProgress;
        private int mStatus;
        private long mTotalBytes;
        private long mBytesDownloaded;

        StatusUpdateRunnable(Set callbacks, String packName, int status, long totalBytes, long bytesDownloaded, int progress, int errorCode)
        {
            mCallbacks = callbacks;
            mPackName = packName;
            mStatus = status;
            mTotalBytes = totalBytes;
            mBytesDownloaded = bytesDownloaded;
            mProgress = progress;
            mErrorCode = errorCode;
        }
    }


    /**
     * Throws if an instance already exists, so construction goes only through getInstance; the
     * pending set starts empty.
     */
    private AssetPackManagerWrapper(Context context)
    {
        if(sInstance != null)
            throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
        mAssetPackManager = AssetPackManagerFactory.getInstance(context);
        mPendingPacks = new HashSet();
    }

    /**
     * Creates the instance from the first context passed, and later contexts are ignored; this
     * method takes no lock.
     */
    public static AssetPackBridge getInstance(Context context)
    {
        if(sInstance == null)
            sInstance = new AssetPackManagerWrapper(context);
        return sInstance;
    }

    /**
     * Under the singleton lock, reuses the shared listener by adding the callback to it, or
     * creates one bound to the given Looper and registers it. The pack is marked pending before
     * fetch is called, and the listener's removal block needs the same lock, so an event for this
     * pack cannot be handled before the pack is added.
     */
    private void fetchPack(String packName, IAssetPackManagerDownloadStatusCallback callback, Looper looper)
    {
        synchronized(sInstance)
        {
            if(mStateListener == null)
            {
                StateUpdateListener listener = new StateUpdateListener(callback, looper);
                mAssetPackManager.registerListener(listener);
                mStateListener = listener;
            } else
            {
                ((StateUpdateListener)mStateListener).addCallback(callback);
            }
            mPendingPacks.add(packName);
            mAssetPackManager.fetch(Collections.singletonList(packName));
        }
    }

    /**
     * Registers a separate listener that reports to this callback on the caller's Looper; the
     * returned object is the handle to pass to unregisterListener.
     */
    @Override
    public final Object registerListener(IAssetPackManagerDownloadStatusCallback callback)
    {
        StateUpdateListener listener = new StateUpdateListener(callback);
        mAssetPackManager.registerListener(listener);
        return listener;
    }

    @Override
    public final String getPackPath(String packName)
    {
        // Returns an empty string when the manager has no location for the pack.
        AssetPackLocation location = mAssetPackManager.getPackLocation(packName);
        if(location == null)
            return "";
        else
            return location.assetsPath();
    }

    @Override
    public final void showMobileDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback)
    {
        // Only success is listened for; ConfirmationListener turns the result into a boolean for
        // the callback.
        mAssetPackManager.showCellularDataConfirmation(activity).addOnSuccessListener(new ConfirmationListener(callback));
    }

    @Override
    public final void unregisterListener(Object listener)
    {
        // A handle that is not a StateUpdateListener is ignored without error.
        if(!(listener instanceof StateUpdateListener))
            return;
        else
            mAssetPackManager.unregisterListener((StateUpdateListener)listener);
        return;
    }

    @Override
    public final void cancelPacks(String packNames[])
    {
        // All names are cancelled in one call, passed as a fixed-size list view of the array.
        mAssetPackManager.cancel(Arrays.asList(packNames));
    }

    @Override
    public final void requestDownloadStatus(String packNames[], IAssetPackManagerDownloadStatusCallback callback)
    {
        Task task;
        // Each pack gets its own lookup and DownloadCompleteListener, so a failed lookup is
        // reported under that pack's name.
        for(int i = 0; i < packNames.length; i++)
        {
            task = mAssetPackManager.getPackStates(Collections.singletonList(packNames[i]));
            task.addOnCompleteListener(new DownloadCompleteListener(callback, packNames[i]));
        }

    }

    @Override
    public final void queryPackStatus(String packNames[], IAssetPackManagerStatusQueryCallback callback)
    {
        // One lookup covers all names; the listener keeps the array so it can attribute failures
        // to names.
        mAssetPackManager.getPackStates(Arrays.asList(packNames)).addOnCompleteListener(new QueryCompleteListener(callback, packNames));
    }

    @Override
    public final void removePack(String packName)
    {
        mAssetPackManager.removePack(packName);
    }

    /**
     * Set once by getInstance and also used as the lock for mPendingPacks and mStateListener.
     */
    private static AssetPackManagerWrapper sInstance = null;
    /**
     * Shared listener for packs started by fetchPack, or null once it has been unregistered.
     */
    private Object mStateListener;
    private AssetPackManager mAssetPackManager;
    /**
     * Names passed to fetchPack that have not yet been seen in status 4, 5 or 0; accessed under
     * the sInstance lock.
     */
    private HashSet mPendingPacks;

}
