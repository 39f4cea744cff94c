/*
 * Shows one page of places, chosen by the position stored in its arguments. Positions 0 and 1 are
 * server lists that use the position as the mode, and 2 is the user's favorites. newInstance
 * stores the position, onCreateView reads it and builds the REST service, and onResume loads
 * email, nickname and radius from the default preferences. Location events start a load and search
 * events start a search. This fragment is the callback for both, so every reply lands in success
 * or failure, which switch between the list and the empty-state text.
 */
package com.solnotra.superloc;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainFragment extends Fragment implements Callback<ArrayList<Place>> {
	public static final String KEY_POSITION = "key_position";
	public static final String EVENT_INFO = "event_info";
	public static final String ID_EVENT = "id_event";
	public static final String SCORE = "score";
	public static final String FLAG_USER_SCORE = "flag_user_score";
	public static final String NAME = "name";
	public static final String DATE_EXPIRED = "date_expired";
	public static final String FLAG_DATE_EXPIRED = "flag_date_expired";
	public static final String MESSAGE = "message";
	public static final String STATUS = "status";
	private RestAdapter restAdapter;
	private MyInterface mi;
	private RecyclerView rv = null;
	/**
	 * Starts empty and is replaced only by a non-empty reply. The adapter reads this field, so a
	 * removal here shows after notifyDataSetChanged.
	 */
	private ArrayList<Place> places = new ArrayList<Place>();
	private ProgressBar pbMain;
	/**
	 * Set by each LocationReadyEvent. Both stay 0.0 until the first one arrives, and searches
	 * reuse the last values.
	 */
	private double lat, lng;
	private TextView tvEmpty;
	private String email,nickname = "";
	private int radius,position;
	/**
	 * The page index goes into the argument bundle, which is restored with the fragment and read
	 * back in onCreateView with -1 if absent.
	 */
	static MainFragment newInstance(int position) {
		MainFragment frag = new MainFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_POSITION, position);
		frag.setArguments(args);
		return frag;
	}
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.main_fragment, container,false);
		rv = (RecyclerView) result.findViewById(R.id.rv);
		tvEmpty = (TextView) result.findViewById(R.id.textViewEmpty);
		pbMain = (ProgressBar) result.findViewById(R.id.progressBarMainFragment);
		position = getArguments().getInt(KEY_POSITION, -1);
		
		restAdapter = new RestAdapter.Builder().setEndpoint("https://api.placefinder.example").build();
		restAdapter.setLogLevel(RestAdapter.LogLevel.NONE);
		mi = restAdapter.create(MyInterface.class);
		// Keeps this instance, and so fields such as places and the last location, across
		// configuration changes. The views are still rebuilt by onCreateView.
		setRetainInstance(true);
		return result;
	}
	@Override
	public void success(ArrayList<Place> places, Response response) {
		if (!isAdded()) return; // the reply came after the screen closed
		pbMain.setVisibility(View.GONE);
		// The empty text depends on the page: 0 gives the location message, 1 the by-me message,
		// and anything else the favorites message.
		if (places.size()==0) {
			tvEmpty.setVisibility(View.VISIBLE);
			rv.setVisibility(View.GONE);
			if (position==0) tvEmpty.setText(getString(R.string.empty_location));
			else if (position==1) tvEmpty.setText(getString(R.string.empty_by_me));
			else tvEmpty.setText(getActivity().getString(R.string.dont_have_favorite));
		}
		else {
			tvEmpty.setVisibility(View.GONE);
			rv.setVisibility(View.VISIBLE);
			this.places = places;
			// Each non-empty reply gets a new layout manager and adapter, so the list shows the
			// latest results from the top.
			rv.setLayoutManager(new LinearLayoutManager(getActivity()));
			rv.setAdapter(new PlaceAdapter());
		}
	}
	@Override
	public void failure(RetrofitError exception) {
		if (!isAdded()) return;
		pbMain.setVisibility(View.GONE);
		String s = (exception.getMessage() == null) ? "error retrofit" : exception.getMessage();
		Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
		Log.e(getClass().getSimpleName(), "Exception from Retrofit request to Place", exception);
		tvEmpty.setVisibility(View.VISIBLE);
		tvEmpty.setText(s);
		rv.setVisibility(View.GONE);
	}
	
	/**
	 * Reads the fragment's places field on each call, so it reflects whatever list success last
	 * stored and any later removal.
	 */
	class PlaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
			View v=LayoutInflater.from(parent.getContext()).inflate(R.layout.row, parent, false);
			return new RowController(v,getActivity());
		}
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((RowController) holder).bindModel(places.get(position));
		}
		@Override
		public int getItemCount() {
			return (places.size());
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.d(getClass().getSimpleName(), "onResume()");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		email = prefs.getString(FirstActivity.PREFS_EMAIL, "");
		nickname = prefs.getString(FirstActivity.PREFS_NICKNAME, "");
		// 20 is used when no radius has been saved.
		radius = prefs.getInt(FirstActivity.PREFS_RADIUS, 20);
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Events reach this fragment only while it is attached. The onEventMainThread handlers run
		// on the main thread, so they may update views.
		EventBus.getDefault().register(this);
	}
	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}
	
	public void onEventMainThread(SearchEvent event) {
		// Pages above 2 are ignored. A page-2 search is handled only by the favorites fragment. A
		// search from page 0 or 1 reaches both fragment 0 and fragment 1, and each queries with
		// its own position as the mode.
		if (event.page>2) return;
		if (event.page==2 && position==2) {
			String idPlaces = "";
	      	DBHelper dbHelper = new DBHelper(getActivity());
		    SQLiteDatabase db = dbHelper.getReadableDatabase();
		    String sql ="select * from favorite";
		    Cursor cursor = db.rawQuery(sql, null);
		    if (cursor.getCount()>0) {
		    	cursor.moveToFirst();
		    	// comma-separated ids of the stored favorites
		    	do {
		    		idPlaces += String.valueOf(cursor.getInt(cursor.getColumnIndex("id_place")))+",";
		    	} while (cursor.moveToNext());
		    	// Drops the trailing comma: ids 4 and 9 build "4,9," which becomes "4,9".
		    	idPlaces = idPlaces.substring(0,idPlaces.length()-1);
		    	mi.searchFavorite(lat, lng, email, nickname, position,event.search,idPlaces,this);
		    } else {
		    	tvEmpty.setText(getActivity().getString(R.string.dont_have_favorite));
		    	tvEmpty.setVisibility(View.VISIBLE);
		 	    pbMain.setVisibility(View.GONE);
		 	    rv.setVisibility(View.GONE);
		    } 
		    cursor.close();
	    	db.close();
	    	
		} else if (event.page<2 && position<2) mi.search(lat, lng, email, nickname, position,event.search,radius,this);
	}
	public void onEventMainThread(LocationReadyEvent event) {
		Log.d(getClass().getSimpleName(), "onEventMainThread");
	    lat = event.lat;
	    lng= event.lng;
	    // The spinner is shown before either branch. Success, failure or the no-favorites branch
	    // hides it again.
	    pbMain.setVisibility(View.VISIBLE);
	    
	    // Favorites send the locally stored ids to the server, while other pages ask for places
	    // within the saved radius.
	    if (position==2) {
	    	String idPlaces = "";
	      	DBHelper dbHelper = new DBHelper(getActivity());
		    SQLiteDatabase db = dbHelper.getReadableDatabase();
		    String sql ="select * from favorite";
		    Cursor cursor = db.rawQuery(sql, null);
		    if (cursor.getCount()>0) {
		    	cursor.moveToFirst();
		    	do {
		    		idPlaces += String.valueOf(cursor.getInt(cursor.getColumnIndex("id_place")))+",";
		    	} while (cursor.moveToNext());
		    	idPlaces = idPlaces.substring(0,idPlaces.length()-1);
		    	mi.getFavorite(lat, lng, email, nickname, idPlaces,this);
		    } else {
		    	tvEmpty.setText(getActivity().getString(R.string.dont_have_favorite));
		    	tvEmpty.setVisibility(View.VISIBLE);
		 	    pbMain.setVisibility(View.GONE);
		 	    rv.setVisibility(View.GONE);
		    } 
		    cursor.close();
		   
	    	db.close();
	    } else
	    	mi.getPlace(lat, lng, radius, email, nickname,position,this);
	}
	public void onEventMainThread(FavoriteEvent favoriteEvent) {
		// A row of another page can stand at another index here; only the same place is dropped.
		if(position==2 && favoriteEvent.mode==0 && favoriteEvent.rowPosition < places.size()
				&& places.get(favoriteEvent.rowPosition).id_place == favoriteEvent.idPlace) {
			// The index check also proves a list was loaded, and success sets the adapter together
			// with any non-empty list, so getAdapter is not null here.
			places.remove(favoriteEvent.rowPosition);
			rv.getAdapter().notifyDataSetChanged();
		}
	}
}
