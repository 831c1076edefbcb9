/*
 * Binds a list of Item entries, with a parallel list of type strings, to rows of the sub_file_item
 * layout. Each row shows the Item's label and an icon chosen by its type string. Photos get a
 * thumbnail that ThumbnailsLoader fetches from a path built from folderPath. Each row's checkbox
 * shows selection from the select-all flag or from the shared CdeActivity.SelectedItems set, and
 * is hidden when the adapter runs in copy-destination mode. getView is the only method with logic;
 * the other overrides just report counts and positions.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.pwsmanager.thumnail.ThumbnailsLoader;
import com.draratro.pwsmanager.utils.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileItemAdapter extends BaseAdapter {
    private Activity activity;
    private List<Item> listFiles;
    /**
     * Static, so every construction overwrites it with the inflater from the newest adapter's
     * activity, and all instances share that one.
     */
    private static LayoutInflater inflater = null;
    public ThumbnailsLoader thumbnailsLoader = null;
    /**
     * Compared against CopyDestinationActivity.COPYDESTINATION to decide whether checkboxes
     * appear; this and mSelectAll are fixed at construction, so changing either means building a
     * new adapter.
     */
    private int ActivityMode;
    private boolean mSelectAll;
    /**
     * Caches the icon and label views of an inflated row in the row's tag, so recycled rows skip
     * the view lookups.
     */
    public static class ViewHolder {
        public ImageView image;
        public TextView text;
    }
    String folderPath;
    String fragmentType;
    /**
     * Parallel to listFiles: entry i is the type string for item i, matched case-insensitively, so
     * it must hold at least as many entries as listFiles.
     */
    private ArrayList<String> listFileType;

    public FileItemAdapter(Activity act, List<Item> listFiles,
            ArrayList<String> listFileType, int ActivityMode,
            boolean mSelectAll, String fragmentType, String folderPath) {
        this.activity = act;
        this.listFileType = listFileType;
        this.listFiles = listFiles;
        this.mSelectAll = mSelectAll;
        this.ActivityMode = ActivityMode;
        this.folderPath = folderPath;
        this.fragmentType = fragmentType;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.thumbnailsLoader = new ThumbnailsLoader(
                activity.getApplicationContext(), folderPath);
    }

    public int getCount() {
        return listFiles.size();
    }

    /**
     * Returns the position boxed as an Integer, not the Item; callers that need the Item must
     * index their own list.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertview, ViewGroup parent) {
        View vi = convertview;
        ViewHolder mHolder;
        // A row is inflated only when the list offers no recycled view; otherwise the holder
        // stored in the tag is reused.
        if (convertview == null) {
            vi = inflater.inflate(R.layout.sub_file_item, null);
            mHolder = new ViewHolder();
            mHolder.text = (TextView) vi.findViewById(R.id.nu1);
            mHolder.image = (ImageView) vi.findViewById(R.id.gtumcaIvIcon);
            vi.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) vi.getTag();
        }
        try {

            TextView filename = (TextView) vi.findViewById(R.id.nu1);
            filename.setText(listFiles.get(position).getLabel());
            filename.setFocusable(false);
            ((ImageView) vi.findViewById(R.id.gtumcaIvIcon)).setFocusable(false);
            // The checkbox is neither focusable nor clickable, so presses go to the list row and
            // its checked state is set only by the code below.
            CheckBox checkbox = (CheckBox) vi.findViewById(R.id.checkbox_file);
            checkbox.setFocusable(false);
            checkbox.setClickable(false);

            // The tag is "image" for photos and "non" otherwise; for photos it is replaced below
            // by the file path.
            if (this.listFileType.get(position).equalsIgnoreCase("photo")) {
                mHolder.image.setTag("image");
            } else {
                mHolder.image.setTag("non");
            }
            
            // Each type test is a separate if, not else-if; a type string matching none of them
            // leaves whatever icon the recycled row last showed.
            if (this.listFileType.get(position).equalsIgnoreCase("folder")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_list_folder_icon_string);
            }

            // Phone tab: the path is the absolute form of Utilities.SDDIR + "/" + folderPath + "/"
            // + the Item's string form. Other tabs use folderPath + "/" + item, so folderPath
            // "Pics" and an item string "a.jpg" give "Pics/a.jpg". The same path goes into the tag
            // and to DisplayImage.
            if (this.listFileType.get(position).equalsIgnoreCase("photo")) {
            	if(this.fragmentType.equalsIgnoreCase("phone")){
            	    mHolder.image.setTag(new File(Utilities.SDDIR + "/" + folderPath + "/" + listFiles.get(position)).getAbsolutePath());
		       		System.out.println("getview: " + mHolder.image.getTag().toString());
            		thumbnailsLoader.DisplayImage(new File(Utilities.SDDIR + "/" + folderPath
                        + "/" + listFiles.get(position)).getAbsolutePath(), activity, mHolder.image);            		
            	}else{
            		 mHolder.image.setTag(folderPath + "/" + listFiles.get(position));
				     System.out.println("getview: " + folderPath + "/" + listFiles.get(position));
		             thumbnailsLoader.DisplayImage(folderPath + "/" + listFiles.get(position),
		                    activity, mHolder.image);
            	}
            }
            if (this.listFileType.get(position).equalsIgnoreCase("audio")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_list_music_icon);
            }
            if (this.listFileType.get(position).equalsIgnoreCase("video")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_list_video_icon);
            }
            if (this.listFileType.get(position).equalsIgnoreCase("doc")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_list_doc_icon);
            }
            if (this.listFileType.get(position).equalsIgnoreCase("ppt")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_list_ppt_icon);
            }
            if (this.listFileType.get(position).equalsIgnoreCase("xls")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_list_xls_icon);
            }
            if (this.listFileType.get(position).equalsIgnoreCase("key")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_list_key_icon);
            }
            if (this.listFileType.get(position).equalsIgnoreCase("numbers")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_list_numbers_icon);
            }
            if (this.listFileType.get(position).equalsIgnoreCase("pages")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_list_pages_icon);
            }
            if (this.listFileType.get(position).equalsIgnoreCase("pdf")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_list_pdf_icon);
            }
            if (this.listFileType.get(position).equalsIgnoreCase("txt")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_list_txt_icon);
            }
            if (this.listFileType.get(position).equalsIgnoreCase("rtf")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_rtf_key_icon);
            }
            if (this.listFileType.get(position).equalsIgnoreCase("support")) {
                mHolder.image
                        .setImageResource(R.drawable.m_a_object_list_general_file_icon);
            }
            if (this.listFileType.get(position).equalsIgnoreCase("unsupport")) {
                mHolder.image
                .setImageResource(R.drawable.m_a_object_list_unsupported_file_icon);
            }

            mHolder.image.setFocusable(false);
            
            // Checkbox visibility is set on every bind, so a recycled row never keeps the
            // visibility from an earlier mode.
            if (ActivityMode == CopyDestinationActivity.COPYDESTINATION)/*
                                                                         * choosing
                                                                         * a copy
                                                                         * destination:
                                                                         * no
                                                                         * checkboxes
                                                                         */
            {
                checkbox.setVisibility(View.GONE);
            } else {
                checkbox.setVisibility(View.VISIBLE);
                // Select-all overrides per-item state. Otherwise a row is checked only if its Item
                // is found by contains in CdeActivity.SelectedItems. With select-all off and an
                // empty selection, the checkbox is unchecked, whatever the recycled view showed.
                if (mSelectAll)/* selectall */
                {
                    checkbox.setChecked(true);
                } else if (CdeActivity.SelectedItems.size() != 0) {
                    if (CdeActivity.SelectedItems.contains(this.listFiles.get(position))) {
                        checkbox.setChecked(true);
                    } else {
                        checkbox.setChecked(false);
                    }
                } else {
                    checkbox.setChecked(false);
                }
            }
        } catch (Exception e) {
            // Any exception while binding, such as listFileType being shorter than listFiles, is
            // printed, and the row is returned bound only as far as it got.
            e.printStackTrace();
        }
        return vi;
    }

}
