/*
 * Binds a list of string-keyed maps, one per wireless network, to rows of a list view. getView
 * reuses a recycled row or inflates the sub_network layout. It then fills the row from the map at
 * that position: the "wisp_ssid" text, a status from the "wisp_connected" or "wisp_saved" keys, a
 * lock icon hidden when "wisp_security_mode" is "NONE", and an icon from "wisp_img". getCount
 * reads the current size of the public list on each call.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class BridgeAdapter extends BaseAdapter {
    private Activity activity;
    public ArrayList<HashMap<String, Object>> list;
    /**
     * Static, so all adapters share one inflater, and each constructor call replaces it.
     */
    private static LayoutInflater inflater=null;

    public BridgeAdapter(Activity act, ArrayList<HashMap<String, Object>> list) {
        activity = act;
        this.list=list;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the map, so callers must index list directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View vi = view;
        // A recycled row keeps its old texts and icons, so every widget below is set on each pass.
        if(view==null)
            vi = inflater.inflate(R.layout.sub_network, null);

        HashMap<String, Object> item;
        item = list.get(position);

        /* Setting all values in listview */
        TextView title = (TextView)vi.findViewById(R.id.br_txt_wifi);
        title.setText(item.get("wisp_ssid").toString());
        title.setFocusable(false);


        TextView status = (TextView)vi.findViewById(R.id.br_txt_status);
        // Only key presence matters here, and connected is checked first, so a map with both keys
        // shows connected.
        if (item.containsKey("wisp_connected")) {
        	status.setText(R.string.connected);
        } else if (item.containsKey("wisp_saved")) {
        	status.setText(R.string.saved);
        } else {
        	status.setText( ""); 
        }

        
        ImageView img_lock = (ImageView) vi.findViewById(R.id.img_locked);
        img_lock.setFocusable(false);
        img_lock.setImageResource(R.drawable.m_a_internet_connection_securitykey);
        // Each map must hold this key and "wisp_ssid", or get returns null and toString throws.
        String str_wisp = item.get("wisp_security_mode").toString();
        if(str_wisp.equals("NONE")){
            img_lock.setVisibility(View.GONE);
        }else{
            img_lock.setVisibility(View.VISIBLE);}
        
        ImageView img_wifi = (ImageView) vi.findViewById(R.id.img_wifi);
        img_wifi.setFocusable(false);
        // The value's text must parse as a decimal int resource id, or parseInt throws
        // NumberFormatException.
        img_wifi.setImageResource(Integer.parseInt(item.get("wisp_img").toString()));
        
        


        return vi;
    }
}
