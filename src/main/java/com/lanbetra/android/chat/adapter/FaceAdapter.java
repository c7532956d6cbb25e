/*
 * Lists every key of SmileyParser's smiley map as a grid item and shows each one as an image of
 * the drawable resource it maps to. The keys are copied once at construction in HashMap key-set
 * order, which the map does not keep sorted. getItem returns the key string, and the count stays
 * fixed after construction.
 */
package com.lanbetra.android.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanbetra.android.chat.util.SmileyParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FaceAdapter extends BaseAdapter {

	private List<String> face_list;
	private Context context;
	private int face_length;

	HashMap<String, Integer> smilyMap;

	public FaceAdapter(Context c) {
		face_list = new ArrayList<String>();
		face_length = 0;
		context = c;

		smilyMap = SmileyParser.getInstance(context).getSmileyMap();

		Set<String> keys_list = smilyMap.keySet();

		for (String key : keys_list) {
			face_list.add(key);
		}

		face_length = face_list.size();
	}

	@Override
	public int getCount() {
		return face_length;
	}

	@Override
	public Object getItem(int position) {
		return face_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageview = new ImageView(context);
		// Builds a new ImageView on every call and ignores convertView, looking the key up again
		// in the map to get its drawable.
		imageview.setImageResource(smilyMap.get(face_list.get(position)));
		imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return imageview;
	}

}
