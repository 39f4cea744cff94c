/*
 * Lists saved inbox messages. onCreateView reads every inbox row anew, newest id first, into Place
 * objects and shows them in a RecyclerView through PlaceAdapter, which binds each one with
 * InboxRowController. onEventMainThread follows the EventBus naming convention for main-thread
 * delivery: on a FavoriteEvent with mode 1 it drops that position from the list and refreshes the
 * view.
 */
package com.solnotra.superloc;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class InboxFragment extends Fragment{
    static InboxFragment newInstance() {
        return(new InboxFragment());
    }

    public InboxFragment() {
        super();
    }

    private RecyclerView rv=null;
    /**
     * The adapter reads this list directly, so any change to it must be followed by a notify call.
     */
    private ArrayList<Place> places= new ArrayList<Place>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result=inflater.inflate(R.layout.main_fragment,container,false);
        rv=(RecyclerView)result.findViewById(R.id.rv);
        places.clear();

        SQLiteDatabase db= new DBHelper(getActivity()).getReadableDatabase();
        String sql="select * from inbox order by id_inbox desc";
        Cursor cursor=db.rawQuery(sql, null);
        // If the table is empty, no layout manager or adapter is attached and the list stays
        // blank.
        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            do {
                Place place=new Place();
                place.id_place=cursor.getInt(cursor.getColumnIndex("id_inbox"));
                place.title=cursor.getString(cursor.getColumnIndex("title"));
                place.address=cursor.getString(cursor.getColumnIndex("address"));
                place.summary=cursor.getString(cursor.getColumnIndex("summary"));
                place.url=cursor.getString(cursor.getColumnIndex("url"));
                place.phone=cursor.getString(cursor.getColumnIndex("phone"));
                // lat and lng were stored as strings; getDouble has SQLite convert them to
                // numbers.
                place.lat=cursor.getDouble(cursor.getColumnIndex("lat"));
                place.lng=cursor.getDouble(cursor.getColumnIndex("lng"));
                place.contact_email=cursor.getString(cursor.getColumnIndex("contact_email"));
                places.add(place);
            } while(cursor.moveToNext());
            rv.setLayoutManager(new LinearLayoutManager(getActivity()));
            rv.setAdapter(new PlaceAdapter());
        }

        cursor.close();
        db.close();

        // With setRetainInstance the fragment object, including places, survives configuration
        // changes, while the view is inflated again.
        setRetainInstance(true);
        return(result);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    public void onEventMainThread(FavoriteEvent favoriteEvent){
        if (favoriteEvent.mode==1) {
            // rowPosition is an adapter position, and that matches the list index because adapter
            // and list are the same length. notifyDataSetChanged then rebinds every visible row.
            places.remove(favoriteEvent.rowPosition);
            rv.getAdapter().notifyDataSetChanged();
        }
    }

    class PlaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v= LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_inbox,parent,false);
            // The holder gets the hosting activity as its Context, which it uses to show dialogs
            // and start intents.
            return(new InboxRowController(v, getActivity()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((InboxRowController)holder).bindModel(places.get(position));
        }

        @Override
        public int getItemCount() {
            return(places.size());
        }
    }
}
