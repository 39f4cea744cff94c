/*
 * Lists the comments of one place and lets the user add one. onCreate reads the place id and title
 * from the intent and the user's email and nickname from preferences, then requests the comments
 * with this activity as the callback. success fills the list or shows a no-comments text. The add
 * button opens a dialog whose text is posted, and a reply with status 1 appends the new comment
 * locally without reloading. A banner ad is paused, resumed and destroyed with the activity, and
 * each resume sends an analytics screen view.
 */
package com.solnotra.superloc;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlaceCommentActivity extends AppCompatActivity implements  Callback<ArrayList<PlaceComment>>,View.OnClickListener {
	private MyInterface mi;
	
	private RecyclerView rv = null;
	/**
	 * Starts empty and is replaced by a non-empty server list. New comments are appended here, and
	 * the adapter reads this field.
	 */
	private ArrayList<PlaceComment> placeComments = new ArrayList<PlaceComment>();
	private ProgressBar pbMain;
	private TextView tvEmpty,tvTitle;
	private int idPlace;
	private String emailUser,nickname="";
	private Tracker mTracker;
	private AdView adView=null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	setContentView(R.layout.place_comment_activity);
	    	AnalyticsApplication application = (AnalyticsApplication) getApplication();
			mTracker = application.getDefaultTracker();
			// 0 is used when the intent carries no id_place.
			idPlace = getIntent().getIntExtra("id_place",0);
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);	    	        
			emailUser = prefs.getString(FirstActivity.PREFS_EMAIL, "");
	    	nickname = prefs.getString(FirstActivity.PREFS_NICKNAME,"");
	    	rv = (RecyclerView) findViewById(R.id.rv);
			tvEmpty = (TextView) findViewById(R.id.textViewEmpty);
			tvTitle = (TextView) findViewById(R.id.textViewTitle);
			pbMain = (ProgressBar) findViewById(R.id.progressBarMainFragment);
			// Shown until the comment request returns, and both success and failure hide it.
			pbMain.setVisibility(View.VISIBLE);
			RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("https://api.placefinder.example").build();
			restAdapter.setLogLevel(RestAdapter.LogLevel.NONE);
			mi = restAdapter.create(MyInterface.class);
			
			mi.getComments(idPlace, this);
			tvTitle.setText(getIntent().getStringExtra("title"));
			setTitle(getString(R.string.comments));
			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.add_comment);
			fab.setOnClickListener(this);
			
		
			adView=(AdView)findViewById(R.id.adView);
	    	// The emulator and one fixed device id are registered as test devices for this
	    	// request.
	    	AdRequest adRequest = new AdRequest.Builder()
	    		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    		.addTestDevice("TEST_DEVICE_ID")
	    		.build();
	    	adView.loadAd(adRequest);
		}
		@Override
		public void success(ArrayList<PlaceComment> placeComments, Response response) {
			pbMain.setVisibility(View.GONE);

			// An empty reply sets no adapter and keeps the initial empty list, which a later added
			// comment is appended to.
			if (placeComments.size()==0) {				
				tvEmpty.setText(getString(R.string.no_comments));
				tvEmpty.setVisibility(View.VISIBLE);
			}
			else {
				this.placeComments = placeComments;
				rv.setLayoutManager(new LinearLayoutManager(this));
				rv.setAdapter(new PlaceCommentAdapter());
			}
		}
		@Override
		public void failure(RetrofitError error) {
			pbMain.setVisibility(View.GONE);
			tvEmpty.setVisibility(View.VISIBLE);
	    	// A missing error message falls back to a fixed text.
	    	String s = (error.getMessage()==null) ? "Connection Error" : error.getMessage();
	    	tvEmpty.setText(s);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.add_comment:
				LayoutInflater inflater = getLayoutInflater();
				final View form = inflater.inflate(R.layout.comment_dialog, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.your_comment))
					.setView(form)
					.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							final EditText etComment = (EditText) form.findViewById(R.id.editTextComment);
							// Only exactly empty text is refused, so whitespace-only text is sent.
							if (etComment.getText().toString().equalsIgnoreCase("")) {
								Toast.makeText(PlaceCommentActivity.this,getString(R.string.comment_cant_empty),Toast.LENGTH_LONG).show();
							}else 	{
								PlaceComment placeComment = new PlaceComment();
								placeComment.comment = etComment.getText().toString();
								placeComment.email = emailUser;
								placeComment.nickname = nickname;
								placeComment.id_place = idPlace;
								// Mode 1 is passed with the comment. The body carries email,
								// nickname, place id and text, and leaves the id and date to come
								// back in the reply.
								mi.postComment(1,placeComment, new Callback<JsonObject>() {
									@Override
									public void success(JsonObject jsonObject, Response response) {
										String status = jsonObject.get("message").getAsString();
										Toast.makeText(PlaceCommentActivity.this,status,Toast.LENGTH_LONG).show();
										// The message is shown for any status, but only status 1
										// appends the comment, using the id and date_update from
										// the reply.
										if (jsonObject.get("status").getAsInt()==1) {
											String dateUpdate = jsonObject.get("date_update").getAsString();
											int idComment = jsonObject.get("id").getAsInt();
											PlaceComment comment = new PlaceComment();
											comment.email = emailUser;
											comment.comment = etComment.getText().toString();
											comment.date_update = dateUpdate;
											comment.nickname = nickname;
											comment.id = idComment;
											placeComments.add(comment);
											// The empty text is visible when no adapter was set,
											// after an empty reply or a failed load. The first
											// added comment therefore installs an adapter before
											// notifyDataSetChanged; without it getAdapter would
											// return null.
											if (tvEmpty.getVisibility()==View.VISIBLE) {
												tvEmpty.setVisibility(View.GONE);
												rv.setLayoutManager(new LinearLayoutManager(PlaceCommentActivity.this));
												rv.setAdapter(new PlaceCommentAdapter());
											}
											rv.getAdapter().notifyDataSetChanged();
										}
									}


									@Override
									public void failure(RetrofitError retrofitError) {
										String s = (retrofitError.getMessage()==null)? getString(R.string.send_failed):retrofitError.getMessage();
										Toast.makeText(PlaceCommentActivity.this,s,Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					})
					.setNegativeButton(getString(R.string.abort),null)
					.show();
				break;
			}

		}


	    /**
	     * Reads the activity's placeComments field on each call, so it sees appended comments.
	     */
	    class PlaceCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	    	@Override
	    	public  RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    		return new PlaceCommentController(getLayoutInflater().inflate(R.layout.row_comment,parent,false),PlaceCommentActivity.this);
	    	}

	    	@Override
	    	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	    		((PlaceCommentController)holder).bindModel(placeComments.get(position));
	    	}
	    	

	    	@Override
	    	public int getItemCount() {
	    		return placeComments.size();
	    		
	    	}

		
		}

	@Override
	public void onResume(){
		super.onResume();
		if (adView!=null) adView.resume();
		mTracker.setScreenName(getClass().getSimpleName());
		// A screen view is sent on every resume, so returning to this screen counts again.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	@Override
	public void onStop() {
		// The ad is paused on stop and resumed in onResume, and onDestroy removes and destroys it.
		if (adView!=null) adView.pause();
		super.onStop();
	}
	@Override
	public void onDestroy() {
		if (adView!=null) {
			adView.removeAllViews();
			adView.destroy();
		}
		super.onDestroy();
	}
	
	
}
