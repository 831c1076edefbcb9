/*
 * Shows the battery level and lets the user choose an automatic power-off time from a fixed list.
 * onCreate builds the four TimeItem choices and wires txtTime to show or hide the drop-down list.
 * It then calls loadCurrentStatus, which shows a waiting dialog and reads the battery percent and
 * power-off time from Device on a worker thread. It matches that time to a choice and posts the
 * screen update and dialog dismissal through the handler. Tapping a choice hides the list, shows
 * its label and sends its id to Device.setPowerSetting on another thread.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingPowerActivity extends Activity implements View.OnClickListener  {
    int indexPower=0;  
    /**
     * Raw value read from Device, matched against the TimeItem ids to pick the label to show.
     */
    int currentPowerOffTime=0;
    /**
     * Kept at 0 or above before it reaches the text and the progress bar.
     */
    int currentPercent = 0;

    ProgressBar pbPower;
    TextView txtPercent;
    TextView txtTime;
    
    List<TimeItem> itemsPower;
    
    /**
     * Stays null until loadCurrentStatus finds a match or the user taps a row; the UI thread and
     * worker threads all read it.
     */
    TimeItem selectedTime;
    
    Dialog waiting;
    
    Handler handler = new Handler();
    RelativeLayout dropdownlist;
    ListView timeList;
    /**
     * Tracks whether the drop-down is showing, so each tap on txtTime flips it.
     */
    boolean timeClicked;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TopActivity.context = this;
        
        if(!Utilities.isTablet(this))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.setting_power);
        
        pbPower       = (ProgressBar)findViewById(R.id.progressbar_power);
        txtPercent    = (TextView)findViewById(R.id.pow_txt_battery);
        
        txtTime    = (TextView)findViewById(R.id.txtTime);
        txtTime.setOnClickListener(this);
                
        waiting = new Dialog(this);
        waiting.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waiting.setContentView(R.layout.dialog_waiting);
        waiting.setCancelable(false);
        
        dropdownlist = (RelativeLayout)findViewById(R.id.dropdownlist);
        dropdownlist.setVisibility(View.GONE);
        timeClicked= false;
        
        timeList    = (ListView)dropdownlist.findViewById(R.id.list_time);
        
        itemsPower  = new ArrayList<TimeItem>();
        // The ids are the values sent to and compared with Device: 0 for disabled, then 10, 60 and
        // 120, matching the minutes named in the labels.
        itemsPower.add(new TimeItem(getString(R.string.disabled), 0));
        itemsPower.add(new TimeItem(getString(R.string.ten_minutes), 10));
        itemsPower.add(new TimeItem(getString(R.string.sixty_minutes), 60));
        itemsPower.add(new TimeItem(getString(R.string.one_hundred_twenty_minutes), 120));
        
        TimeAdapter adapter = new TimeAdapter(this, itemsPower);
        timeList.setAdapter(adapter);
        timeList.setCacheColorHint(Color.TRANSPARENT);
        timeList.setDivider(getResources().getDrawable(R.drawable.divider));
        timeList.setDividerHeight(1);
        timeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                
                dropdownlist.setVisibility(View.GONE);
                timeClicked=false; 
                // The choice is stored before the thread starts, and the thread reads it from this
                // field.
                selectedTime=itemsPower.get(position);
                txtTime.setText(selectedTime.getText()); 
                
                // The Device call runs off the main thread, so the list closes without waiting for
                // it.
                new Thread(new Runnable() {                 
                    @Override
                    public void run() {                     
                        Device.setPowerSetting(0, selectedTime.getId());                        
                        
                    }
                }).start();
            }        
        });
        
        loadCurrentStatus();
    }
    
    private void loadCurrentStatus() {
        waiting.show();
        
        new Thread(new Runnable(){
            @Override
            public void run() {
                currentPercent = Device.getBaterryStatus();
                
                // A negative reading, e.g. -1, is shown as "0" and leaves the bar empty.
                if (currentPercent <0) currentPercent=0;
                
                currentPowerOffTime = Device.getPowerOffTime();
                
                // If no id matches, e.g. a reading of 30, selectedTime keeps its previous value,
                // null on the first load, and txtTime is left unchanged.
                for(int i=0; i <itemsPower.size(); i++) {
                    TimeItem item=itemsPower.get(i);
                    if(item.getId()==currentPowerOffTime) {
                        selectedTime=itemsPower.get(i);
                        break;
                    }
                }                
                // Posted through the handler because the views may only be changed on the main
                // thread.
                handler.post(new Runnable(){

                    @Override
                    public void run() {
                        // Each "#" in the format string is replaced with the number, so a format
                        // of "#%" with 75 would give "75%".
                        txtPercent.setText(getString(R.string.percent_format).replace("#", currentPercent+""));
                        if (selectedTime != null) {
                            txtTime.setText(selectedTime.getText());
                        }
                        pbPower.setProgress(currentPercent);
                        
                        waiting.dismiss();
                    }
                    
                });
            }
        }).start();
    }
    
    public class TimeAdapter extends BaseAdapter {

        private Activity activity;
        public List<TimeItem> times;

        public TimeAdapter(Activity act, List<TimeItem> times) {
            activity      = act;
            this.times = times;
        }

        @Override
        public int getCount() {
            return times.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the Integer id rather than the TimeItem; the click handler reads itemsPower
            // by position instead.
            return times.get(position).getId();
        }

        @Override
        public long getItemId(int position) {
            return times.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call, and convertView is not used.
            LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView text = (TextView) inflator.inflate(R.layout.text_item, null);            
            // The row shows the item's label, which is what TimeItem.toString returns.
            text.setText(times.get(position).toString());
            text.setFocusable(false);
            return text;
        }
    }
    
    /**
     * Pairs a display label with the numeric value used for the power-off setting.
     */
    public static class TimeItem 
    {
        private int mId;
        private String mText;

        public TimeItem(String text, int id)
        {
            this.mText = text;
            this.mId   = id;
        }
        
        public int getId()
        {
            return mId;
        }

        public void setId(int id)
        {
            this.mId = id;
        }

        public String getText()
        {
            return mText;
        }

        public void setText(String text)
        {
            this.mText = text;
        }

        @Override
        public String toString()
        {
            return mText;
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.txtTime:
            // The first tap opens the list and the next tap closes it; choosing an item also
            // closes it and resets the flag.
            if(!timeClicked) {
                dropdownlist.setVisibility(View.VISIBLE);                               
                timeClicked=true;
            } else {
                dropdownlist.setVisibility(View.GONE);
                timeClicked=false;
            }
            
            break;
        }
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Stores this activity again in the shared context when the screen comes back to the
    	// front.
    	TopActivity.context = this;
    }
}
