/*
 * Holds one category cell of the grid: bindModel shows the Menu text with an icon looked up by
 * name among the R.mipmap fields and placed by imagePosition. A tap opens PoiMapActivity with the
 * stored coordinates and the category keyword as "type".
 */
package com.solnotra.superloc;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

public class PoiRowController extends RecyclerView.ViewHolder implements View.OnClickListener {
	TextView tvMenu = null;
	Menu menu = new Menu();
	Context ctx;
	private double lat, lng; 
	private Tracker mTracker;
	/** The layout's text size and gravity, which a reused cell gets back before it is bound. */
	private final float textSize;
	private final int gravity;
	
	PoiRowController(View row, Context ctx) {
		super(row);
		tvMenu = (TextView) row.findViewById(R.id.textView);
		textSize = tvMenu.getTextSize();
		gravity = tvMenu.getGravity();
		this.ctx = ctx;
		AnalyticsApplication application = (AnalyticsApplication) ctx.getApplicationContext();
		mTracker = application.getDefaultTracker();
		
		row.setOnClickListener(this);
	}
	void bindModel(Menu menu, double lat, double lng) {
		this.menu = menu;
		this.lat = lat;
		this.lng = lng;
		tvMenu.setText(menu.strText);
		// Writes the fallback into the shared Menu object, so later binds of the same item skip
		// this branch.
		if (menu.strImage == null) {
			menu.strImage = "panah";
			menu.imagePosition = 2;
		}
		// Stays 0 when no mipmap field has that name; a 0 resource id draws no icon.
		int resId = 0;
		try {
			Class res = R.mipmap.class;
			java.lang.reflect.Field field = res.getField(menu.strImage);
			resId = field.getInt(null);
		}
		catch (Exception e) {
			Log.e("MyTag", "Failure to get drawable id.", e);
		}
		// Restores the layout's size and gravity first, because a reused cell may still carry 28
		// sp or another gravity from its previous item.
		tvMenu.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tvMenu.setGravity(gravity);
		// 1 puts the icon above the text, 0 to its left, 2 to its right; any other value changes
		// no drawable.
		if (menu.imagePosition == 1) {
			tvMenu.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
		}
		else if (menu.imagePosition == 0) {
			tvMenu.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			tvMenu.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}
		else if (menu.imagePosition == 2) {
			tvMenu.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
			tvMenu.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// The single-argument setTextSize uses sp, unlike the pixel restore above.
			tvMenu.setTextSize(28);
		}
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(ctx, PoiMapActivity.class);
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		intent.putExtra("type", menu.keyword);
		ctx.startActivity(intent);
	}

}
