/*
 * Robolectric tests of MainActivity against a live chat server at Constants.CHAT_SERVER_URL. One
 * test checks that the "room" extra reaches Constants.room and that the rows follow messages a
 * second client sends. The other checks that stopping the screen clears Constants.isRun and starts
 * NotificationService. rowsOnceShown polls the list while running the main looper, because socket
 * events are posted there.
 */
package com.obreno.socketio.chat;

import static com.obreno.socketio.chat.NotificationServiceTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.devpp.dardachat.R;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @After
    public void destroy() {
        // Destroying after each test disconnects the activity's socket so that its listener does
        // not outlive the test.
        controller.destroy();
    }

    @Test
    public void opensRoomOfIntentAndListsRoomsOfServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("room", "kitchen");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals("kitchen", Constants.room);

        // nanoTime suffixes keep the room names unique, so rows left by earlier runs cannot
        // satisfy the checks.
        String lobby = "lobby-" + System.nanoTime(), games = "games-" + System.nanoTime();
        ListView list = controller.get().findViewById(R.id.listView);
        Socket client = IO.socket(Constants.CHAT_SERVER_URL).connect();
        // Rows read "name num": a first message from ann is expected to show the room with a count
        // of 1.
        client.emit("new message", message("ann", lobby, "hi"));
        rowsOnceShown(list, lobby + " 1");
        client.emit("new message", message("bob", lobby, "hi"));
        // bob joining lobby should raise its count to 2, and games should appear with 1.
        client.emit("new message", message("ann", games, "hi"));
        List<String> rows = rowsOnceShown(list, lobby + " 2", games + " 1");
        client.disconnect();

        // A duplicate row would mean that a pushed list was appended to the old one instead of
        // replacing it.
        assertEquals("each list replaces the one before", new HashSet<>(rows).size(), rows.size());
    }

    /** The list's rows as "name num", once they hold all the expected ones. */
    private static List<String> rowsOnceShown(ListView list, String... expected) throws InterruptedException {
        List<String> rows = new ArrayList<>();
        // At most 1000 tries of 10 ms each, about ten seconds, before the assertion fails and
        // reports the last rows seen.
        for (int i = 0; i < 1000 && !rows.containsAll(Arrays.asList(expected)); i++) {
            Thread.sleep(10);
            // Runs the posted onRooms runnables; the main looper does not run them by itself here.
            shadowOf(Looper.getMainLooper()).idle();
            rows.clear();
            ListAdapter adapter = list.getAdapter();
            for (int position = 0; position < adapter.getCount(); position++) {
                // Each row is built fresh from the adapter, so the check reads what the list would
                // display.
                View row = adapter.getView(position, null, list);
                rows.add(((TextView) row.findViewById(R.id.textViewName)).getText() + " "
                        + ((TextView) row.findViewById(R.id.textViewAge)).getText());
            }
        }
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(expected)));
        return rows;
    }

    @Test
    public void startsNotificationServiceWhenLeavingTheScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Constants.isRun);

        // pause comes first because an activity passes through onPause before onStop.
        controller.pause().stop();

        assertFalse(Constants.isRun);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
    }
}
