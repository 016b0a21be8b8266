/*
 * Filters every broadcast Robolectric has recorded for the test application by exact action,
 * keeping send order; an action that was never sent gives an empty list, so tests can assert
 * counts.
 */
package rs.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The broadcasts that the app has sent, by action. */
final class Broadcasts {
    static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                found.add(intent);
        }
        return found;
    }
}
