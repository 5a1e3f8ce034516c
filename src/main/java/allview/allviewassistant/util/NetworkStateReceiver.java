/*
 * Broadcast receiver that checks NetworkManager.isInternetAvailable once per broadcast and passes
 * that result to every listener added so far. Listeners are called in the order they were added.
 */
package allview.allviewassistant.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Registered for CONNECTIVITY_ACTION. Tells every listener whether a network is connected after
 * each change.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Nothing removes entries from this list, and a listener added twice is called twice per
     * broadcast.
     */
    ArrayList<NetworkStateReceiverListener> listeners = new ArrayList<>();

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    public NetworkStateReceiver() {
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Connectivity is read once before the loop, so all listeners of one broadcast get the
        // same answer.
        boolean connected = NetworkManager.isInternetAvailable(context);

        for (int i = 0; i < listeners.size(); i++) {
            if (connected) {
                listeners.get(i).networkAvailable();
            } else {
                listeners.get(i).networkUnavailable();
            }
        }
    }
}
