/*
 * Shows chat rooms in a list. It stores rooms in its own list instead of ArrayAdapter's storage,
 * and overrides add, getCount and getItem to use that list. getView fills each row from
 * R.layout.room with the room's name and user count. Because add and removeAll never call
 * notifyDataSetChanged, callers must call it themselves.
 */
package com.obreno.socketio.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devpp.dardachat.R;
import com.obreno.socketio.chat.entity.OneRoom;

import java.util.ArrayList;
import java.util.List;

public class RoomArrayAdapter extends ArrayAdapter<OneRoom> {

	private TextView tvName, tvNum;
	private ImageView ivImg, ivFlag, ivStatus;
    private RelativeLayout wrapper;

    /**
     * This list is the only data source used. Inherited operations such as remove or clear act on
     * the superclass's separate, empty storage.
     */
    private List<OneRoom> rooms = new ArrayList<OneRoom>();



    @Override
    public void add(OneRoom object) {
        rooms.add(object);
    }

    public RoomArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public int getCount() {
        return this.rooms.size();
    }

    public OneRoom getItem(int index) {
        return this.rooms.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused; a new one is inflated only when none is passed. attachToRoot
        // is false because the list view attaches it.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.room, parent, false);
        }
        wrapper = row.findViewById(R.id.wrapper);

        OneRoom room = getItem(position);

        tvName = row.findViewById(R.id.textViewName);
        tvName.setText(room.name);
        tvNum = row.findViewById(R.id.textViewAge);
        // A null num would throw a NullPointerException here.
        tvNum.setText(room.num.toString());

        ivImg = row.findViewById(R.id.userImg);
        ivFlag = row.findViewById(R.id.ivFlag);
        ivStatus = row.findViewById(R.id.ivStatus);

        return row;
    }
    

public void removeAll(){
	rooms.clear();

}

}
