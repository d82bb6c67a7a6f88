/*
 * Binds each JSON object of a promotions array to a list row. The title is stripped of paragraph
 * tags, non-breaking-space entities and newlines, then rendered as HTML. An expiry line appears
 * only when the item's date differs from a sentinel zero date. A banner image is loaded through
 * the Volley ImageLoader from a Base64-encoded URL prefix plus the item's id and banner file name.
 * The date format and sentinel date are built once in the constructor and reused by every getView
 * call.
 */
package com.priririo.priririo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class MyCustomListViewAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private JSONArray array;
	private Context context;
	private SimpleDateFormat sdf;
	/**
	 * Sentinel parsed from "0000-00-00" with the same format as the item dates; getView compares
	 * each expiration date against it to decide whether to show the expiry line.
	 */
	private Date nullDate;
	private ImageLoader mImageLoader;
	/**
	 * Base64 text that getView decodes as UTF-8 to form the prefix of every banner URL.
	 */
	private String imgUrl = "aHR0cHM6Ly9uZXVib3guY29tL2ltYWdlcy9wcm9tb3Rpb25zLw==";
	public ImageLoader imageLoader;

	public MyCustomListViewAdapter(JSONArray array, ImageLoader mImageLoader, Context context, Activity activity)
	{
		this.context = context;
		this.array = array;
		this.mImageLoader = mImageLoader;
		this.sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			this.nullDate = sdf.parse("0000-00-00");
		} catch (ParseException e) {
			Log.d("invalid date",e.toString());
		}
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.array.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the JSON object; callers that need the data index the
		// array directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row from the ListView is reused, so inflation happens only for rows that have
		// no view yet.
		if (convertView == null)
            convertView = inflater.inflate(R.layout.news_item, null);
		
		TextView title = (TextView)convertView.findViewById(R.id.listitem_title);
		TextView desc = (TextView)convertView.findViewById(R.id.listitem_desc);
		TextView valid_life = (TextView)convertView.findViewById(R.id.life);
		NetworkImageView img = (NetworkImageView)convertView.findViewById(R.id.listitem_pic);
		
		//SET PROPER FONT TO EACH TEXT VIEW
		String REGULAR = "fonts/Montserrat-Regular.ttf";
		String BOLD = "fonts/Montserrat-Bold.ttf";
		// Both typefaces are loaded from assets on each getView call.
		Typeface RTF = Typeface.createFromAsset(context.getAssets(), REGULAR);
		Typeface BTF = Typeface.createFromAsset(context.getAssets(), BOLD);
		
		title.setTypeface(BTF);
		desc.setTypeface(RTF);
		valid_life.setTypeface(RTF);
		
		try {
			JSONObject json_data = (JSONObject)this.array.get(position);
			
			title.setText(Html.fromHtml(((String) json_data.get("title"))
					.replaceAll("<p.*?>", "")
					.replace("&nbsp;", "")
					.replace("</p>","")
					.replace("\n","")));
			
			// INVISIBLE rather than GONE, so the description keeps its layout space while showing
			// nothing.
			desc.setVisibility(View.INVISIBLE);
			
			try {
				// A value that parses to any date other than the sentinel shows "Vigencia: "
				// followed by the raw string and a newline. The sentinel date or an unparsable
				// value leaves the line empty.
				if(this.nullDate.compareTo(this.sdf.parse(json_data.get("expiration_date").toString())) != 0) {
					valid_life.setText("Vigencia: " + json_data.get("expiration_date").toString() + "\n");
				} else {
					valid_life.setText("");
				}
			} catch (ParseException e) {
				Log.d("invalid date",e.toString());
				valid_life.setText("");
			}
			
			// Builds the URL as prefix + id + "/" + promotion_banner_uri; for example, id 7 with
			// "a.jpg" gives prefix + "7/a.jpg".
			byte[] data = Base64.decode(imgUrl,Base64.DEFAULT);
			String url = new String(data,"UTF-8");
			img.setImageUrl(url + json_data.get("id")  + "/" + json_data.get("promotion_banner_uri"), this.mImageLoader);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	 
		return convertView;
	}
}
