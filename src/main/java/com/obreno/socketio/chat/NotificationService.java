/*
 * Runs as a background service that keeps a Socket.IO connection to the chat server and turns
 * incoming chat messages into system notifications. The socket is created when the service object
 * is built, and it is connected and given listeners in onStartCommand, which also creates the
 * Handler that the listeners post to. Each "new message" event is parsed on the main thread and
 * throttled to one notification per minute. Tapping a notification opens MainActivity with the
 * message's room. onDestroy removes the listeners, disconnects, and then sends a broadcast.
 */
package com.obreno.socketio.chat;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.devpp.dardachat.R;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
	
	Handler handler;

    private Socket mSocket;
    {
        // Runs at construction, before any lifecycle callback; a malformed URL makes construction
        // fail with a RuntimeException.
        try {
            mSocket = IO.socket(Constants.CHAT_SERVER_URL);
        } catch (URISyntaxException e) {throw new RuntimeException(e);}
    }
	
	 private static final String TAG = "NotificationService";
	 @Override
	    public IBinder onBind(Intent intent) {return null;}
	    

	 	@Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
		 // Setup only happens while Constants.isRun is false; disconnecting first means every
		 // start begins from a fresh connection.
		 if (!Constants.isRun){
			 mSocket.disconnect();
			 mSocket.connect();

	            // Created in onStartCommand, which runs on the main thread, so runOnUiThread posts
	            // to the main looper; listeners must not fire before this assignment.
	            handler = new Handler();
	            mSocket.on("connect_error", onConnectError);
	            mSocket.on("connect_timeout", onConnectError);
	            mSocket.on("new message", onNewMessage);
			 
		 }
	      // START_STICKY asks the system to recreate the service after it is killed.
	      return START_STICKY;
	 	}
		 
	    @Override
	    public void onDestroy()
	    {
	        super.onDestroy();

	        	// Removes the same listener instances that onStartCommand registered.
	        	mSocket.off("connect_error", onConnectError);
	            mSocket.off("connect_timeout", onConnectError);
	            mSocket.off("new message", onNewMessage);
	            mSocket.disconnect();

	    	
	    	   sendBroadcast(new Intent("YouWillNeverKillMe"));
	    }
	    
	    private Emitter.Listener onNewMessage = new Emitter.Listener() {
	        @Override
	        public void call(final Object... args) {
	            // Socket.IO calls listeners on its own thread, so parsing and notifying are moved
	            // onto the handler's thread.
	            NotificationService.this.runOnUiThread(new Runnable() {

	                @Override
	                public void run() {
	                    // A payload missing any of the four keys throws JSONException, and that
	                    // message is dropped with no notification.
	                    JSONObject data = (JSONObject) args[0];

	                    String username;
	                    String room;
	                    String img;
	                    String message;
	                    try {
	                        username = data.getString("username");
	                        img = data.getString("img");
	                        room = data.getString("room");
	                        message = data.getString("message");
	                        
	                        
	                        // notify at most once per minute
	                        if((System.currentTimeMillis() - date) > 60000){
                        		// The sender's username becomes the title. For example, if date is
                        		// at t=0, a message at t=30s is skipped, and one at t=61s notifies
                        		// and resets date to 61s.
                        		Notify(username, message, room);
                        date = System.currentTimeMillis();
	                    	}
	                    } catch (JSONException e) {
	                        return;
	                    }
	              
	                }
	            });
	        }
	    };
	    
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                NotificationService.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() 
                    {
                        
                    }
                });
            } catch (Exception e) {
                return;
            }
        }
    };
    /**
     * Time of the last notification; starting it at construction suppresses notifications during
     * the service's first minute.
     */
    long date = System.currentTimeMillis();
	/** Create a notification */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void Notify(String notificationTitle, String notificationMessage, String room){
		 // Auto-cancel removes the notification once it is tapped.
		 NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(this)
			        .setSmallIcon(R.drawable.ic_notification)
			        .setContentTitle(notificationTitle)
			        .setAutoCancel(true)
			        .setContentText(notificationMessage);
	
		 
		 Intent resultIntent = new Intent(this, MainActivity.class);
		 resultIntent.putExtra("room", room);
		 
		 // Building from MainActivity's declared parent stack makes Back from the opened activity
		 // follow that hierarchy.
		 TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its room extra is
		// overwritten by the latest message.
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// LED, vibration and sound are set on the built object. The fixed id 1 passed to notify
		// makes each notification replace the previous one.
		Notification notif = mBuilder.build();
		//Set notification information:
		notif.ledARGB = Color.BLUE;
		notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		notif.ledOnMS = 100;
		notif.ledOffMS = 100;
		// The first value is the delay before vibrating and the second is the vibration length,
		// both in milliseconds.
		notif.vibrate = new long[]{1000, 1000};
		notif.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
		//Send the notification:
		mNotificationManager.notify(1, notif);
	    
	}
	
    /**
     * Requires handler to be set by onStartCommand; otherwise this throws NullPointerException.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

	}
