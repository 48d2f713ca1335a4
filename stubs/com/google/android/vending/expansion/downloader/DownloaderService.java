/*
 * Stand-in for the downloader library's DownloaderService. Before a download it asks the licence
 * server, which always refuses here: with the main expansion file missing, every client is told
 * STATE_FAILED_UNLICENSED; with it in place, STATE_COMPLETED. There is no key and no way past it.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE && msg.replyTo != null) {
                sendState(msg.replyTo, currentState());
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private int currentState() {
        if (Helpers.mainExpansionFileExists(this)) {
            return IDownloaderClient.STATE_COMPLETED;
        }
        Log.w(TAG, "Licence check refused: no download.");
        return IDownloaderClient.STATE_FAILED_UNLICENSED;
    }

    private static void sendState(Messenger client, int state) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            Log.w(TAG, "Client is gone", e);
        }
    }
}
