package com.draratro.pwsmanager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class shows name and value rows in a ListView and binds the data
 * from an arraylist to a list of views.
 * 
 */

public class DHCPAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * ArrayList<HashMap<String, String>> View name and value.
     */
    public ArrayList<HashMap<String, String>> list;
    /**
     * Static, so it is shared by all instances and replaced by each constructor.
     */
    private static LayoutInflater inflater = null;

    /**
     * Constructor.
     * 
     * Will be setup by getting all of the information data from the main
     * activity.
     */
    public DHCPAdapter(Activity act, ArrayList<HashMap<String, String>> list) {
        activity = act;
        this.list = list;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        // Returns the position, not the row's map.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertview, ViewGroup parent) {
        View vi = convertview;
        HashMap<String, String> item = list.get(position);
        // Rows with a value show name and value; rows without one are
        // header rows that only show the name
        if (convertview == null) {
            // Text is bound only when a new row is inflated; a recycled convertview is returned
            // unchanged. Every item needs a "name" entry, because toString is called on it.
            if ((item.get("value")) != null) {
                vi = inflater.inflate(R.layout.dhcp_item, null);
                TextView name = (TextView) vi.findViewById(R.id.txt_name);
                name.setText(item.get("name").toString());
                name.setFocusable(false);
                TextView value = (TextView) vi.findViewById(R.id.txt_value);
                value.setText(item.get("value").toString());
                value.setFocusable(false);

            } else {
                // A header row uses setting_main, which must contain a txt_name view.
                vi = inflater.inflate(R.layout.setting_main, null);
                TextView name = (TextView) vi.findViewById(R.id.txt_name);
                name.setText(item.get("name").toString());
                name.setFocusable(false);
            }

        }
        return vi;
    }
}
