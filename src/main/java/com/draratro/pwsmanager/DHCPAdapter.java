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
     * The inflater of this adapter's activity.
     */
    private LayoutInflater inflater = null;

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
        // A recycled convertview is kept only when it has the row's layout (only dhcp_item has a
        // txt_value view); the text is bound every time. Every item needs a "name" entry, because
        // toString is called on it.
        if ((item.get("value")) != null) {
            if (vi == null || vi.findViewById(R.id.txt_value) == null)
                vi = inflater.inflate(R.layout.dhcp_item, null);
            TextView name = (TextView) vi.findViewById(R.id.txt_name);
            name.setText(item.get("name").toString());
            name.setFocusable(false);
            TextView value = (TextView) vi.findViewById(R.id.txt_value);
            value.setText(item.get("value").toString());
            value.setFocusable(false);

        } else {
            // A header row uses setting_main, which must contain a txt_name view.
            if (vi == null || vi.findViewById(R.id.txt_value) != null)
                vi = inflater.inflate(R.layout.setting_main, null);
            TextView name = (TextView) vi.findViewById(R.id.txt_name);
            name.setText(item.get("name").toString());
            name.setFocusable(false);
        }
        return vi;
    }
}
