/*
 * Works like the plain-name list adapter, but each row is an Item: the label comes from getLabel()
 * and the edit extra "filename" from getName(). A photo's thumbnail path is the absolute form of
 * folderPath + "/" + the Item's string form. Type lookups are guarded by the length of
 * listFileType. An isEditable flag either wires the edit button to open EditActivity or hides it.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.pwsmanager.thumnail.ThumbnailsLoader;
import com.draratro.pwsmanager.utils.Item;

import java.io.File;
import java.util.ArrayList;

public class LazyAdapterPhone extends BaseAdapter {
	public ThumbnailsLoader thumbnailsLoader;
	public Activity activity;
	private ArrayList<Item> listItems;
	private ArrayList<String> listFileType;
	private int countPath;
	private String folderPath;
	private String fragmentType;
	/**
	 * Static and shared by all instances; each constructor call replaces it with the newest
	 * activity's inflater.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Fixed per instance; false hides the edit button on every row that gets bound.
	 */
	private boolean isEditable;
	/**
	 * Same as the longer constructor, with isEditable defaulting to true.
	 */
	public LazyAdapterPhone(Activity act, ArrayList<Item> listItems,
			String folderPath, int countPath, String fragmentType,
			ArrayList<String> listFileType) {
		activity = act;
		this.listFileType = listFileType;
		this.listItems = listItems;
		this.countPath = countPath;
		this.folderPath = folderPath;
		this.fragmentType = fragmentType;
		this.isEditable = true;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.thumbnailsLoader = new ThumbnailsLoader(
				activity.getApplicationContext(), folderPath);
	}
	public LazyAdapterPhone(Activity act, ArrayList<Item> listItems,
			String folderPath, int countPath, String fragmentType,
			ArrayList<String> listFileType, boolean isEditable) {
		activity = act;
		this.listFileType = listFileType;
		this.listItems = listItems;
		this.countPath = countPath;
		this.folderPath = folderPath;
		this.fragmentType = fragmentType;
		this.isEditable = isEditable;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.thumbnailsLoader = new ThumbnailsLoader(
				activity.getApplicationContext(), folderPath);
	}

	public int getCount() {
		// A null list counts as empty.
		if (listItems == null)
			return 0;
		return listItems.size();
	}

	/**
	 * Returns the boxed position, not the Item.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the icon, label and edit button of a row, stored in the row's tag.
	 */
	public static class ViewHolder {
		public ImageView image;
		public TextView text;
		ImageButton btnEdit;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder mHolder;
		// Views are looked up only for a freshly inflated row; recycled rows reuse the holder.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.sub_file, null);
			mHolder = new ViewHolder();
			mHolder.text = (TextView) vi.findViewById(R.id.nu1);
			mHolder.image = (ImageView) vi.findViewById(R.id.gtumcaIvIcon);
			mHolder.btnEdit = (ImageButton) vi.findViewById(R.id.forward);
			vi.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) vi.getTag();
		}
		// The label is set before the bounds check, so every row shows its label even without a
		// type entry.
		mHolder.text.setText(listItems.get(position).getLabel());
		mHolder.text.setFocusable(false);
		File temp;
		// Rows at or beyond the end of listFileType get only their label; the icon, tag and edit
		// button keep whatever the recycled view held.
		if (position < listFileType.size()) {
			if (this.listFileType.get(position).equalsIgnoreCase("photo")) {
				mHolder.image.setTag("image");
			} else {
				mHolder.image.setTag("non");
			}
			if (this.listFileType.get(position).equalsIgnoreCase("folder")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_folder_icon_string);
			} else if (this.listFileType.get(position).equalsIgnoreCase(
					"photo")) {
				// getAbsolutePath resolves a relative folderPath against the process's working
				// directory. Example: "/sdcard/Pics" with item string "b.png" gives
				// "/sdcard/Pics/b.png".
				temp = new File(folderPath + "/" + listItems.get(position));
				thumbnailsLoader.DisplayImage(temp.getAbsolutePath(), activity,
						mHolder.image);
			} else if (this.listFileType.get(position).equalsIgnoreCase("audio")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_music_icon);
			} else if (this.listFileType.get(position).equalsIgnoreCase("video")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_video_icon);
			} else if (this.listFileType.get(position).equalsIgnoreCase("doc")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_doc_icon);
			} else if (this.listFileType.get(position).equalsIgnoreCase("ppt")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_ppt_icon);
			} else if (this.listFileType.get(position).equalsIgnoreCase("xls")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_xls_icon);
			} else if (this.listFileType.get(position).equalsIgnoreCase("key")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_key_icon);
			} else if (this.listFileType.get(position).equalsIgnoreCase(
					"numbers")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_numbers_icon);
			} else if (this.listFileType.get(position)
					.equalsIgnoreCase("pages")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_pages_icon);
			} else if (this.listFileType.get(position).equalsIgnoreCase("pdf")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_pdf_icon);
			} else if (this.listFileType.get(position).equalsIgnoreCase("txt")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_txt_icon);
			} else if (this.listFileType.get(position).equalsIgnoreCase("rtf")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_rtf_key_icon);
			} else if (this.listFileType.get(position)
					.equalsIgnoreCase("support")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_general_file_icon);
			} else if (this.listFileType.get(position).equalsIgnoreCase(
					"unsupport")) {
				mHolder.image
						.setImageResource(R.drawable.m_a_object_list_unsupported_file_icon);
			}

			mHolder.image.setFocusable(false);

			// The button is kept out of focus so that row clicks still work, while it stays
			// clickable for its own listener.
			mHolder.btnEdit.setFocusable(false);
			mHolder.btnEdit.setClickable(true);
			if (isEditable) {
				// The listener is replaced on each bind, so a recycled row acts for its current
				// position; the name and type are read when clicked.
				mHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
					Intent inte;

					public void onClick(View view) {
						inte = new Intent(activity, EditActivity.class);
						inte.putExtra("filename", listItems.get(position)
								.getName());
						inte.putExtra("folderpath", folderPath);
						inte.putExtra("fragmentType", fragmentType);
						inte.putExtra("fileType", listFileType.get(position));
						// The thumbnail queue is stopped before EditActivity starts.
						thumbnailsLoader.stopQueue();
						activity.startActivity(inte);
					}
				});
			}else{
				// Nothing in this adapter makes the button visible again, so a row hidden here
				// stays hidden when recycled.
				mHolder.btnEdit.setVisibility(View.GONE);
			}
		}
		return vi;
	}
}
