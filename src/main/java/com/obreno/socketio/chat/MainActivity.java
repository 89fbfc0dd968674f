/*
 * Shows the chat server's room list: each activity opens its own socket, listens for "rooms"
 * events and rebuilds the adapter from every pushed array on the UI thread. Constants.isRun is
 * true only between onStart and onStop, and each stop starts NotificationService. A "room" intent
 * extra, when present, is copied into Constants.room before the list is set up.
 */
package com.obreno.socketio.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.devpp.dardachat.R;
import com.obreno.socketio.chat.adapter.RoomArrayAdapter;
import com.obreno.socketio.chat.entity.OneRoom;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private RoomArrayAdapter adapter;

    private Socket mSocket;
    {
        // A malformed server URL makes construction of the activity fail instead of leaving
        // mSocket null.
        try {
            mSocket = IO.socket(Constants.CHAT_SERVER_URL);
        } catch (URISyntaxException e) {throw new RuntimeException(e);}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String room = getIntent().getStringExtra("room");
        if (room != null) {
            Constants.room = room;
        }

        adapter = new RoomArrayAdapter(this, R.layout.room);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);

        // The listener is registered before connect so that a list pushed right after connecting
        // is not missed.
        mSocket.on("rooms", onRooms);
        mSocket.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Constants.isRun = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Constants.isRun = false;
        startService(new Intent(this, NotificationService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // off only removes the listener if it gets the same onRooms object that was passed to on.
        mSocket.disconnect();
        mSocket.off("rooms", onRooms);
    }

    private Emitter.Listener onRooms = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket callbacks arrive off the main thread, and the adapter and ListView may only
            // be changed on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONArray data = (JSONArray) args[0];
                    // Each event carries the whole list, so the old rows are dropped instead of
                    // merged.
                    adapter.removeAll();
                    try {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject room = data.getJSONObject(i);
                            adapter.add(new OneRoom(room.getString("name"), room.getString("admin"), room.getInt("num")));
                        }
                    } catch (JSONException e) {
                        // On a malformed entry, the rows added before it stay, and the finally
                        // block still refreshes the view.
                        return;
                    } finally {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };
}
