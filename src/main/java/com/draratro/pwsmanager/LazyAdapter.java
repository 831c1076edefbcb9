/*
 * Binds a list of plain file-name strings, with a parallel list of type strings, to rows of the
 * sub_file layout. Each row shows the name and an icon chosen by the first matching type in an
 * else-if chain. Photos instead get a thumbnail that ThumbnailsLoader fetches from folderPath +
 * "/" + name. Every row has an edit button that stops the thumbnail queue and opens EditActivity,
 * passing the row's name, folder, tab type and file type as extras.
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

import java.util.ArrayList;

public class LazyAdapter extends BaseAdapter {
    public ThumbnailsLoader thumbnailsLoader;
    public Activity activity;
    private ArrayList<String> listItems;
    /**
     * Entry i is the type string for listItems entry i; getView reads it with no bounds check, so
     * it must be at least as long as listItems.
     */
    private ArrayList<String> listFileType;
    private int countPath;
    private String folderPath;
    private String fragmentType;
    /**
     * Static and shared by all instances; each construction replaces it with the newest activity's
     * inflater.
     */
    private static LayoutInflater inflater = null;

    public LazyAdapter(Activity act, ArrayList<String> listItems,
            String folderPath, int countPath, String fragmentType,ArrayList<String> listFileType) {
        activity = act;
        this.listFileType = listFileType;
        this.listItems = listItems;
        this.countPath = countPath;
        this.folderPath = folderPath;
        this.fragmentType = fragmentType;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.thumbnailsLoader = new ThumbnailsLoader(activity.getApplicationContext(), folderPath);
    }

    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        if(listItems == null) return 0;
        return listItems.size();
    }

    /**
     * Returns the boxed position, not the name string.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * btnEdit is cached along with the icon and label so that recycled rows can rebind the edit
     * button without a lookup.
     */
    public static class ViewHolder {
        public ImageView image;
        public TextView text;
        ImageButton btnEdit;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder mHolder;
        // Inflate and cache the views only for a new row; a recycled row reuses the holder from
        // its tag.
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
        mHolder.text.setText(listItems.get(position));
        mHolder.text.setFocusable(false);
        // The tag is "image" for photos and "non" for everything else.
        if (this.listFileType.get(position).equalsIgnoreCase("photo")) {
            mHolder.image.setTag("image");
        } else {
            mHolder.image.setTag("non");
        }
        // At most one branch runs; a type string matching none of them leaves the icon from the
        // recycled row.
        if (this.listFileType.get(position).equalsIgnoreCase("folder")) {
            mHolder.image
                    .setImageResource(R.drawable.m_a_object_list_folder_icon_string);
        } else if (this.listFileType.get(position).equalsIgnoreCase("photo")) {
            // Example: folderPath "/sdcard/Pics" and name "a.jpg" make the path
            // "/sdcard/Pics/a.jpg".
            thumbnailsLoader.DisplayImage(folderPath + "/" + listItems.get(position),
                    activity, mHolder.image);
        } else if (this.listFileType.get(position).equalsIgnoreCase("audio")) {
            mHolder.image.setImageResource(R.drawable.m_a_object_list_music_icon);
        } else if (this.listFileType.get(position).equalsIgnoreCase("video")) {
            mHolder.image.setImageResource(R.drawable.m_a_object_list_video_icon);
        } else if (this.listFileType.get(position).equalsIgnoreCase("doc")) {
            mHolder.image.setImageResource(R.drawable.m_a_object_list_doc_icon);
        } else if (this.listFileType.get(position).equalsIgnoreCase("ppt")) {
            mHolder.image.setImageResource(R.drawable.m_a_object_list_ppt_icon);
        } else if (this.listFileType.get(position).equalsIgnoreCase("xls")) {
            mHolder.image.setImageResource(R.drawable.m_a_object_list_xls_icon);
        } else if (this.listFileType.get(position).equalsIgnoreCase("key")) {
            mHolder.image.setImageResource(R.drawable.m_a_object_list_key_icon);
        } else if (this.listFileType.get(position).equalsIgnoreCase("numbers")) {
            mHolder.image
                    .setImageResource(R.drawable.m_a_object_list_numbers_icon);
        } else if (this.listFileType.get(position).equalsIgnoreCase("pages")) {
            mHolder.image.setImageResource(R.drawable.m_a_object_list_pages_icon);
        } else if (this.listFileType.get(position).equalsIgnoreCase("pdf")) {
            mHolder.image.setImageResource(R.drawable.m_a_object_list_pdf_icon);
        } else if (this.listFileType.get(position).equalsIgnoreCase("txt")) {
            mHolder.image.setImageResource(R.drawable.m_a_object_list_txt_icon);
        } else if (this.listFileType.get(position).equalsIgnoreCase("rtf")) {
            mHolder.image.setImageResource(R.drawable.m_a_object_rtf_key_icon);
        } else if (this.listFileType.get(position).equalsIgnoreCase("support")) {
            mHolder.image
                    .setImageResource(R.drawable.m_a_object_list_general_file_icon);
        } else if (this.listFileType.get(position).equalsIgnoreCase("unsupport")) {
            mHolder.image
                    .setImageResource(R.drawable.m_a_object_list_unsupported_file_icon);
        }

        mHolder.image.setFocusable(false);
        
        // The button is not focusable, so the row itself can still take list clicks, but it stays
        // clickable for its own listener.
        mHolder.btnEdit.setFocusable(false);
        mHolder.btnEdit.setClickable(true);
        // A new listener is set on each bind, so a recycled row's button always acts for its
        // current position. The name and type are read from the lists when clicked, not when
        // bound.
        mHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
            Intent inte;
            
            public void onClick(View view) {
                inte = new Intent(activity, EditActivity.class);
                inte.putExtra("filename", listItems.get(position));
                inte.putExtra("folderpath", folderPath);
                inte.putExtra("fragmentType", fragmentType);
                inte.putExtra("fileType", listFileType.get(position));
                // The thumbnail queue is stopped before EditActivity starts.
                thumbnailsLoader.stopQueue();
                activity.startActivity(inte);
            }
        });

        return vi;
    }
}
