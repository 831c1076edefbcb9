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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is showing the File browser than binds the data from an arraylist
 * to a list of views.
 * 
 */
public class FileAdapter extends BaseAdapter {

    private Activity activity;
    private List<String> listFiles;
    private ArrayList<String> listFileType;
    /**
     * Static, so it is shared by all instances and replaced by each constructor.
     */
    private static LayoutInflater inflater = null;
    private boolean mSelectAll;
    /**
     * Compared with CopyDestinationActivity.COPYDESTINATION to decide whether rows show
     * checkboxes.
     */
    private int ActivityMode;
    public ThumbnailsLoader thumbnailsLoader = null;
    String folderPath;
    String fragmentType;

    /**
     * View Holder Pattern: decreases the number of findViewById method calls on
     * your adapter's views by caching these results in a static
     * {@code ViewHolder}. Since not every call has to re-lookup elements
     * within the hierarchy, this improves both the speed and fluidity of your UI.
     */
    public static class ViewHolder {
        public TextView text;
        public ImageView image;
    }

    /**
     * Constructor.
     * 
     * Will be setup by getting all of the information data from the main
     * activity.
     */
    public FileAdapter(Activity act, List<String> listFiles, ArrayList<String> listFileType,
            int ActivityMode, boolean mSelectAll, String fragmentType, String folderPath) {
        activity = act;
        // listFileType must run parallel to listFiles, with the same size and order, because both
        // are indexed by position.
        this.listFileType = listFileType;
        this.listFiles = listFiles;
        this.mSelectAll = mSelectAll;
        this.ActivityMode = ActivityMode;
        this.folderPath = folderPath;
        this.fragmentType = fragmentType;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each adapter gets its own loader, built on the application context and this folder path.
        thumbnailsLoader = new ThumbnailsLoader(activity.getApplicationContext(), folderPath);
    }



    public int getCount() {
        return listFiles.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertview, ViewGroup parent) {
        View vi = convertview; // View can be re-use
        ViewHolder mHolder;
        // Check if row was re-used, if not inflate a new row
        if (convertview == null) {
            vi = inflater.inflate(R.layout.sub_file_item, null);

            // Fill out the view holder
            mHolder = new ViewHolder();
            mHolder.text = (TextView) vi.findViewById(R.id.nu1);
            mHolder.image = (ImageView) vi.findViewById(R.id.gtumcaIvIcon);

            // Setup the view holder as the view holder pattern suggests
            vi.setTag(mHolder);

        } else {
            // Re-use view holder
            mHolder = (ViewHolder) vi.getTag();
        }
        TextView filename = (TextView) vi.findViewById(R.id.nu1);
        filename.setText(listFiles.get(position));
        filename.setFocusable(false);


        ImageView image = (ImageView) vi.findViewById(R.id.gtumcaIvIcon);
        image.setFocusable(false);

        CheckBox checkbox = (CheckBox) vi.findViewById(R.id.checkbox_file);
        checkbox.setFocusable(false);
        // Not focusable or clickable, so taps on the row reach the list's item click handling
        // instead of the checkbox.
        checkbox.setClickable(false);

        // Rows are recycled, so the image tag is reset on every call. Photo rows then replace it
        // with their file path, and all other rows keep "non".
        if (listFileType.get(position).equalsIgnoreCase("photo")){
            mHolder.image.setTag("image");
        }else{
            mHolder.image.setTag("non");
        }
        
        // Icons are matched by type string, ignoring case. A type not listed here, other than
        // photo, keeps whatever icon the recycled row last showed.
        if (listFileType.get(position).equalsIgnoreCase("folder"))
            image.setImageResource(R.drawable.m_a_object_list_folder_icon_string);
        if (listFileType.get(position).equalsIgnoreCase("photo")) {
            if (fragmentType.equalsIgnoreCase("phone")) {
                // For a phone source the path is built under SDDIR. For example, folderPath "DCIM"
                // and file "a.jpg" give SDDIR/DCIM/a.jpg as an absolute path.
                mHolder.image.setTag(new File(Utilities.SDDIR + "/" + folderPath + "/"
                        + listFiles.get(position)).getAbsolutePath());
                
                System.out.println("getview: "+mHolder.image.getTag().toString());
                thumbnailsLoader.DisplayImage(new File(Utilities.SDDIR + "/" + folderPath
                        + "/" + listFiles.get(position)).getAbsolutePath(), activity,
                        mHolder.image);
            } else {
                // Other sources treat folderPath as the full folder path and only append "/" and
                // the file name.
                mHolder.image.setTag(folderPath + "/"
                        + listFiles.get(position));
                System.out.println("getview: "+folderPath + "/" + listFiles.get(position));
                thumbnailsLoader.DisplayImage(folderPath + "/" 
                        + listFiles.get(position), activity, mHolder.image);
            }
        }

        if (listFileType.get(position).equalsIgnoreCase("audio"))
            image.setImageResource(R.drawable.m_a_object_list_music_icon);
        if (listFileType.get(position).equalsIgnoreCase("video"))
            image.setImageResource(R.drawable.m_a_object_list_video_icon);
        if (listFileType.get(position).equalsIgnoreCase("doc"))
            image.setImageResource(R.drawable.m_a_object_list_doc_icon);
        if (listFileType.get(position).equalsIgnoreCase("ppt"))
            image.setImageResource(R.drawable.m_a_object_list_ppt_icon);
        if (listFileType.get(position).equalsIgnoreCase("xls"))
            image.setImageResource(R.drawable.m_a_object_list_xls_icon);
        if (listFileType.get(position).equalsIgnoreCase("key"))
            image.setImageResource(R.drawable.m_a_object_list_key_icon);
        if (listFileType.get(position).equalsIgnoreCase("numbers"))
            image.setImageResource(R.drawable.m_a_object_list_numbers_icon);
        if (listFileType.get(position).equalsIgnoreCase("pages"))
            image.setImageResource(R.drawable.m_a_object_list_pages_icon);
        if (listFileType.get(position).equalsIgnoreCase("pdf"))
            image.setImageResource(R.drawable.m_a_object_list_pdf_icon);
        if (listFileType.get(position).equalsIgnoreCase("txt"))
            image.setImageResource(R.drawable.m_a_object_list_txt_icon);
        if (listFileType.get(position).equalsIgnoreCase("rtf"))
            image.setImageResource(R.drawable.m_a_object_rtf_key_icon);
        if (listFileType.get(position).equalsIgnoreCase("support"))
            image.setImageResource(R.drawable.m_a_object_list_general_file_icon);
        if (listFileType.get(position).equalsIgnoreCase("unsupport"))
            image.setImageResource(R.drawable.m_a_object_list_unsupported_file_icon);
        mHolder.image.setFocusable(false);

        // Setup the checkbox to the correct state based on user selected action
        // Hide the check box when choosing a copy destination

        if (ActivityMode == CopyDestinationActivity.COPYDESTINATION) {
            // Destination browsing only picks a folder, so file checkboxes are hidden.
            checkbox.setVisibility(View.GONE);
        } else {
            checkbox.setVisibility(View.VISIBLE);
            // Show select all status
            if (mSelectAll) {
                // Select-all checks every row regardless of CdeActivity.SelectedItems.
                checkbox.setChecked(true);
            } else {
                // Rows are matched by file name alone. While SelectedItems is empty, every row is
                // unchecked, as a recycled row may still show an earlier checked state.
                if (CdeActivity.SelectedItems.size() != 0) {
                    // Check the selected checkbox if its tag is already added to
                    // the temporary list
                    if (CdeActivity.SelectedItems.contains(listFiles.get(position)))
                        checkbox.setChecked(true);
                    // otherwise make sure that unselected checkbox is unchecked
                    else
                        checkbox.setChecked(false);
                } else {
                    checkbox.setChecked(false);
                }

            }
        }
        return vi;
    }
}
