package com.draratro.pwsmanager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One text row per choice, for the drop-down lists (sort modes in TopActivity, select all /
 * deselect all in CdeActivity). The row position is the choice's index.
 */
public class SortingAdapter extends BaseAdapter
{
	private Activity activity;
	private ArrayList<String> choices;

	public SortingAdapter(Activity act, ArrayList<String> choices)
	{
		this.activity = act;
		this.choices = choices;
	}

	@Override
	public int getCount()
	{
		return choices.size();
	}

	@Override
	public Object getItem(int position)
	{
		return choices.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView text = (TextView) convertView;
		if (text == null) {
			LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			text = (TextView) inflator.inflate(R.layout.text_item, parent, false);
		}
		text.setText(choices.get(position));
		text.setFocusable(false);
		return text;
	}
}
