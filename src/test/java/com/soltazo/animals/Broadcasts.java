/*
 * Registers itself with LocalBroadcastManager when built and records every matching intent in
 * arrival order. It has to be built after ServiceHost has reset that manager, or it would listen
 * on the old instance. last() scans from the newest intent, and actions() shortens each action for
 * comparing whole sequences.
 */
package com.soltazo.animals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts with the given actions. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(final Context context, final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        received.add(intent);
    }

    /** The last broadcast with the action, or null. */
    Intent last(final String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (final Intent intent : received) {
            // Keeps the text after the last dot, so "a.b.SAVED" becomes "SAVED"; an action with no
            // dot is kept whole.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
