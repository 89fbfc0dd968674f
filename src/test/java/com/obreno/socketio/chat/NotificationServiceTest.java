/*
 * Robolectric tests of NotificationService, with a second socket client talking to the live chat
 * server. One test sends messages and checks the posted notification, its auto-cancel flag and the
 * MainActivity intent with the room extra, and that a later message within the minute posts
 * nothing. The other checks that a destroyed service is started again. delivered waits for a
 * socket callback to reach the main looper and runs it, so each assertion sees its effect.
 */
package com.obreno.socketio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void appInBackground() {
        // Marks the app as in the background, as MainActivity.onStop does, so that a true left by
        // another test does not carry over.
        Constants.isRun = false;
    }

    @Test
    public void notifiesOfNewMessagesAtMostOnceAMinuteAndOpensTheirRoom() throws Exception {
        ServiceController<NotificationService> controller =
                Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        NotificationService service = controller.get();
        // Clearing date puts the first real message outside any earlier one-minute window.
        service.date = 0;
        Socket socket = awaitConnected(service);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Socket client = IO.socket(Constants.CHAT_SERVER_URL).connect();

        // JSONObject.put with a null value leaves the key out, so this message has no text; it
        // must be delivered yet post nothing.
        client.emit("new message", message("ann", "news", null));
        assertTrue(delivered());
        assertEquals(0, shadowOf(manager).size());

        client.emit("new message", message("ann", "news", "hello"));
        assertTrue(delivered());
        // Id 1 is where the service is expected to post its notification.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("ann", shadowOf(notification).getContentTitle());
        assertEquals("hello", shadowOf(notification).getContentText());
        assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);

        // Firing the PendingIntent should open MainActivity on the message's room.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("news", opened.getStringExtra("room"));

        // Cleared so that the count below reflects only the third message, which arrives within
        // the minute and must not notify.
        manager.cancelAll();
        client.emit("new message", message("bob", "news", "again"));
        assertTrue(delivered());
        assertEquals(0, shadowOf(manager).size());

        client.disconnect();
        controller.destroy();
        // Destroying the service must also disconnect its socket.
        assertFalse(socket.connected());
    }

    @Test
    public void isStartedAgainWhenDestroyed() {
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).destroy();
        // Runs whatever the service posted while being destroyed before looking for the restart.
        shadowOf(Looper.getMainLooper()).idle();

        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), restart.getComponent().getClassName());
    }

    static JSONObject message(String username, String room, String message) throws JSONException {
        return new JSONObject().put("username", username).put("img", "m1").put("room", room).put("message", message);
    }

    private static Socket awaitConnected(NotificationService service) throws Exception {
        // mSocket is private, so reflection reaches the service's own socket in order to wait on
        // it.
        Field field = NotificationService.class.getDeclaredField("mSocket");
        field.setAccessible(true);
        Socket socket = (Socket) field.get(service);
        // Waits up to about ten seconds and returns even if the socket never connects, leaving the
        // later checks to fail.
        for (int i = 0; i < 1000 && !socket.connected(); i++) {
            Thread.sleep(10);
        }
        return socket;
    }

    /** Waits for the socket to hand an event to the main thread, and runs it there. */
    private static boolean delivered() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000; i++) {
            // A main looper that is not idle means a callback was posted; idle runs it and the
            // wait reports success.
            if (!looper.isIdle()) {
                looper.idle();
                return true;
            }
            Thread.sleep(10);
        }
        // Gives up after about ten seconds, and each caller asserts on this result.
        return false;
    }
}
