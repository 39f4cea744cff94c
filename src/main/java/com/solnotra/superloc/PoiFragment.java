/*
 * Shows a three-column grid of point-of-interest categories read from the local poi table for the
 * device language, hidden until a location arrives. It listens on the default EventBus between
 * attach and detach: a LocationReadyEvent shows the grid and stores the coordinates, which the
 * adapter passes to each row as it binds. A SearchEvent for page 3 opens a map query for the
 * search text around that location.
 */
package com.solnotra.superloc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

public class PoiFragment extends Fragment {
	private RecyclerView rv;
	
	private ArrayList<Menu> alMenu;

	private SQLiteDatabase db;
	
	/**
	 * Both hold 0 until the first LocationReadyEvent arrives.
	 */
	private double lat, lng;
	
	static PoiFragment newInstance() {
		return new PoiFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.poi_fragment, container, false);
		rv = (RecyclerView) result.findViewById(R.id.rv);
		rv.setVisibility(View.GONE);
		return result;
	}


	@Override
	public void onStart() {
		super.onStart();

		// The database is opened on each start and closed once the rows are read, so the menu list
		// is rebuilt every time the fragment starts.
		db = new DBHelper(getActivity()).getReadableDatabase();
		
		String strLang = Locale.getDefault().getLanguage();
		// Matches rows on the bare language code, e.g. "en" for an English locale, grouped by
		// category.
		String sql = "select * from poi where poi_language=? order by poi_category";

		rv.setLayoutManager(new GridLayoutManager(getActivity(), 3));
		Cursor c = db.rawQuery(sql, new String[]{strLang});
		c.moveToFirst();
		alMenu = new ArrayList<Menu>();
		// Reads getCount() rows in order; an empty cursor leaves the list empty and the grid with
		// no cells.
		for (int x = 0; x < c.getCount(); x++) {
			Menu mu = new Menu();
			mu.id = c.getInt(c.getColumnIndex("id_poi"));
			mu.strText = c.getString(c.getColumnIndex("poi_category"));
			mu.strImage = c.getString(c.getColumnIndex("poi_icon"));
			mu.imagePosition = c.getInt(c.getColumnIndex("image_position"));
			mu.keyword = c.getString(c.getColumnIndex("poi_keyword"));
			alMenu.add(mu);
			c.moveToNext();
		}
		c.close();
		db.close();
		SolnotraAdapter adapter = new SolnotraAdapter();
		rv.setAdapter(adapter);
	}	


	/**
	 * greenrobot EventBus delivers onEventMainThread on the main thread, so touching the view here
	 * is allowed.
	 */
	public void onEventMainThread(LocationReadyEvent lre) {
		rv.setVisibility(View.VISIBLE);
		lat = lre.lat;
		lng = lre.lng;
	}

	
	public void onEventMainThread(SearchEvent se) {
		if (se.page == 3) {
			//open maps
			Uri gmmIntentUri = Uri.parse("geo:"+String.valueOf(lat)+","+String.valueOf(lng)+"?q="+Uri.encode(se.search));
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			mapIntent.setPackage("com.google.android.apps.maps");
			// When no installed app handles the intent, the search does nothing.
			if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			    startActivity(mapIntent);
			}
		}
	}
	
	class SolnotraAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
			return new PoiRowController(getActivity().getLayoutInflater().inflate(R.layout.poi_row, parent, false), getActivity());
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
			((PoiRowController) vh).bindModel(alMenu.get(position), lat, lng);
		}

		@Override
		public int getItemCount() {
			return alMenu.size();
		}
	}

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
		// Registering in onAttach and unregistering in onDetach keeps the bus from delivering
		// events to a detached fragment.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}

}
