/*
 * Lets the user choose where the items selected on a source storage (memory card, USB device or
 * phone) are sent, and whether the source copies are deleted. onCreate reads the source type, item
 * names and folder from the launching intent, and initViews offers the two storage types that are
 * not the source as the left and right choices. On OK the chosen destination is checked for
 * presence, support, write access and availability. Only if every check passes is
 * CopyDestinationActivity started with request code 30. The fields isDeleteSource and
 * leftRadioChecked carry the user's choices across onConfigurationChanged, which rebuilds the
 * layout and calls initViews again.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;
import com.draratro.pwsmanager.utils.StorageOptions;

import java.util.ArrayList;

/**
 * Activity for receive the input about selection source, destination and
 * option. Input will be and starts
 * {@link CopyDestinationActivity} to show the list of
 * destinations for the selected source and apply the operation to selected
 * destination.
 * 
 *
 */
public class CopySelectionActivity extends Activity implements View.OnClickListener {
    /**
     * Option for deleting source.
     */
    boolean isDeleteSource = false;

    /**
     * Source storage type from the intent; null is turned into an empty string, so the string
     * comparisons below never meet null.
     */
    String fragmentType;
    /**
     * Array list for the selected items on the screen.
     */
    ArrayList<String> selectedItems;
    /**
     * Current folder path.
     */
    String folderPath;

    /**
     * The top image and text show the source; left and right show the two destinations.
     * desEffectLeft and desEffectRight mark which destination is chosen, and exactly one of them
     * is visible.
     */
    ImageView imgTop;
    TextView txtTop; 
    ImageView imgLeft; 
    TextView txtLeft; 
    ImageView imgRight; 
    TextView txtRight; 
    ImageView desEffectRight;
    ImageView desEffectLeft;

    /**
     * Text for selected items.
     */
    TextView txtSelectedCount; 
    /**
     * Radio for Left Item.
     */
    RadioButton rdbLeft;        
    /**
     * Radio for Right Item.
     */
    RadioButton rdbRight;       
    /**
     * Checkbox for delete option.
     */
    CheckBox chkDeleteSource;   

    /**
     * Read by initViews to set the radios; it starts true and is refreshed from the left radio
     * before each layout rebuild.
     */
    boolean leftRadioChecked = true;

    /**
     * Storage type names that stand for the left and right choices. They are passed to
     * Device.getStatus and Device.isReadOnly and sent as "fragmentTypeTo".
     */
    String strLeft;
    String strRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared TopActivity.context is pointed at this activity here and again whenever this
        // screen regains the foreground.
        TopActivity.context = this;
        // check for the specified device or tablet for assigning the layout
        // file
        if (!Utilities.isTablet(this)) {
            // Set force to Portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Phones always use the portrait layout. Tablets pick a layout from the current
            // display shape.
            setContentView(R.layout.copy_selection);
        } else {
            // A display wider than it is tall counts as landscape. For example, 1280x800 uses the
            // landscape tablet layout, while 800x1280 uses the plain tablet layout.
            if (this.getWindowManager().getDefaultDisplay().getWidth() > this
                    .getWindowManager().getDefaultDisplay().getHeight()) {
                // The display orientation is landscape
                setContentView(R.layout.copy_selection_tablet_landscape);
            } else {
                // The display orientation is vertical
                setContentView(R.layout.copy_selection_tablet);
            }
        }
        // The launching intent must carry extras, because b is used without a null check.
        // selectedItems must also be present, because initViews reads its size.
        Bundle b = getIntent().getExtras();
        fragmentType = b.getString("fragmentType") != null ? b
                .getString("fragmentType") : "";
        selectedItems = b.getStringArrayList("selectedItems");
        folderPath = b.getString("folderpath");
        initViews();
        // A phone source is tested by folder path. Any other source is tested through Device by
        // its type name. Either test can only turn the flag off, and the flag starts true.
        if (fragmentType.equalsIgnoreCase("phone")) {
            if (!Utilities
                    .checkStorageIsWritableForKitKat(folderPath)) {
                isStorageWriteable = false;
            }
        } else {
            if(Device.isReadOnly(fragmentType))
            {
                isStorageWriteable = false;
            }
        }
    }

    /**
     * Bind view
     */
    private void initViews() {
        imgTop = (ImageView) findViewById(R.id.img_top);
        txtTop = (TextView) findViewById(R.id.txt_top);
        imgLeft = (ImageView) findViewById(R.id.img_left);
        txtLeft = (TextView) findViewById(R.id.txt_left);
        imgRight = (ImageView) findViewById(R.id.img_right);
        txtRight = (TextView) findViewById(R.id.txt_right);
        desEffectRight = (ImageView) findViewById(R.id.img_selected_destination_right);
        desEffectLeft = (ImageView) findViewById(R.id.img_selected_destination_left);

        txtSelectedCount = (TextView) findViewById(R.id.txtcountselecttion);
        // The singular string is used for exactly one item, the plural otherwise, and "#n" is
        // replaced by the count. For example, 3 items gives the plural string with "#n" replaced
        // by "3".
        txtSelectedCount.setText((selectedItems.size() == 1 ? getString(R.string.item) : getString(R.string.items)).replace("#n", ""
                + selectedItems.size()));

        rdbLeft = (RadioButton) findViewById(R.id.rdbleft);
        rdbRight = (RadioButton) findViewById(R.id.rdbright);
        chkDeleteSource = (CheckBox) findViewById(R.id.del_source);

        // On first creation these fields hold their defaults (no delete, left chosen). After a
        // configuration change they hold the values saved just before the rebuild.
        chkDeleteSource.setChecked(isDeleteSource);

        rdbLeft.setChecked(leftRadioChecked);
        rdbRight.setChecked(!leftRadioChecked);

        desEffectRight.setVisibility(leftRadioChecked ? View.GONE : View.VISIBLE);
        desEffectLeft.setVisibility(leftRadioChecked ? View.VISIBLE : View.GONE);

        // The type is matched case-sensitively against "Card", "Usb" and "Phone". Each source
        // lists the other two types as destinations, and a value matching none leaves strLeft and
        // strRight unset.
        if (fragmentType.equals("Card")) {
            //top
            imgTop.setImageResource(R.drawable.m_a_copy_destination1_card_icon2);
            txtTop.setText(R.string.memory_card);
            //left
            imgLeft.setImageResource(R.drawable.m_a_copy_destination1_usb2);
            txtLeft.setText(R.string.usb_device);
            //right
            imgRight.setImageResource(R.drawable.m_a_copy_destination1_local_icon2);
            // The local storage label reads "tablet" or "smartphone" to match the device.
            txtRight.setText(Utilities.isTablet(this)?R.string.tablet :R.string.smartphone);
            strLeft = "Usb";
            strRight = "Phone";
        }

        
        if (fragmentType.equals("Usb")) {
            //top
            imgTop.setImageResource(R.drawable.m_a_copy_destination1_usb2);
            txtTop.setText(R.string.usb_device);
            //left
            imgLeft.setImageResource(R.drawable.m_a_copy_destination1_card_icon2);
            txtLeft.setText(R.string.memory_card);
            //right
            imgRight.setImageResource(R.drawable.m_a_copy_destination1_local_icon2);
            txtRight.setText(Utilities.isTablet(this)?R.string.tablet :R.string.smartphone);
            strLeft = "Card";
            strRight = "Phone";
        }

        if (fragmentType.equals("Phone")) {
            //top
            imgTop.setImageResource(R.drawable.m_a_copy_destination1_local_icon2);
            txtTop.setText(Utilities.isTablet(this)? R.string.tablet : R.string.smartphone);
            //left
            imgLeft.setImageResource(R.drawable.m_a_copy_destination1_usb2);
            txtLeft.setText(R.string.usb_device);
            //right
            imgRight.setImageResource(R.drawable.m_a_copy_destination1_card_icon2);
            txtRight.setText(R.string.memory_card);
            strLeft = "Usb";
            strRight = "Card";
        }

        findViewById(R.id.copy_ok).setOnClickListener(this);
        findViewById(R.id.copy_back).setOnClickListener(this);

        // Two routes lead to the same choice: the radio listeners react to checking a radio, and
        // the image listeners check the radios directly.
        rdbLeft.setOnCheckedChangeListener(LeftChecked);
        rdbRight.setOnCheckedChangeListener(RightChecked);
        imgLeft.setOnClickListener(LeftClick);
        imgRight.setOnClickListener(RightClick);

    }

    /**
     * Event listener when check destination.
     */
    private CompoundButton.OnCheckedChangeListener LeftChecked = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only a radio becoming checked does anything. Unchecking the other radio fires its
            // listener too, but its isChecked guard is false, so the two listeners do not loop.
            if (rdbLeft.isChecked()) {
                rdbRight.setChecked(false);
                desEffectLeft.setVisibility(View.VISIBLE);
                desEffectRight.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Event listener when check destination.
     */
    private CompoundButton.OnCheckedChangeListener RightChecked = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (rdbRight.isChecked()) {
                rdbLeft.setChecked(false);
                desEffectLeft.setVisibility(View.GONE);
                desEffectRight.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Event listener when click destination.
     */
    private View.OnClickListener LeftClick = new View.OnClickListener() {
        public void onClick(View v) {
            // setChecked(true) also fires LeftChecked, which repeats these visibility changes. The
            // result is the same whether the image or the radio is tapped.
            rdbLeft.setChecked(true);
            rdbRight.setChecked(false);
            desEffectLeft.setVisibility(View.VISIBLE);
            desEffectRight.setVisibility(View.GONE);
        }
    };

    /**
     * Event listener when click destination.
     */
    private View.OnClickListener RightClick = new View.OnClickListener() {
        public void onClick(View v) {

            rdbLeft.setChecked(false);
            rdbRight.setChecked(true);
            desEffectLeft.setVisibility(View.GONE);
            desEffectRight.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.copy_back:
                // Back sends the launching intent itself back as RESULT_CANCELED, with the current
                // folder path and source type added.
                Intent intent = getIntent();
                intent.putExtra("folderPath", folderPath);
                intent.putExtra("fragmentType", fragmentType);
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            case R.id.copy_ok:
                Intent inte = new Intent(this, CopyDestinationActivity.class);

                // Each is assigned inside the branch that reads it. A phone destination never
                // reads them.
                int statusCode;
                boolean isReadOnly;
                if (rdbLeft.isChecked()) {
                    // Status 0 means absent and -1 means unsupported; any other status passes.
                    // Status is tested before read-only, so an absent device reports as absent. A
                    // break inside these branches leaves the whole switch, so the destination
                    // screen is not started.
                    statusCode = Device.getStatus(strLeft);
                    isReadOnly = Device.isReadOnly(strLeft);
                    System.out.println("statusCode=" + statusCode);
                    CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    // For a status of 0, the message depends on the destination type: a card gets
                    // the no-card text, anything else gets the USB text.
                    if (statusCode == 0) {
                        if(strLeft.equalsIgnoreCase("card")){
                            alert.setMessage(R.string.no_memory_card_is_inserted);
                        }else{
                            alert.setMessage(R.string.usb_device_is_not_connected);
                        }
                        alert.show();
                        break;
                    } else if (statusCode == -1) {
                        alert.setMessage(R.string.this_usb_device_is_not_supported);
                        alert.show();
                        break;
                    } else if (isReadOnly) {
                        alert.setMessage(R.string.device_is_read_only);
                        alert.show();
                        break;
                    } else {
                        // Even when Device reports it usable, the chosen USB device or card must
                        // still be available according to Utilities. Otherwise the same
                        // not-connected or not-inserted message is shown.
                        if (strLeft.equalsIgnoreCase("Usb") && !Utilities.isUsbAvailable()) {
                            alert.setMessage(R.string.usb_device_is_not_connected);
                            alert.show();
                            break;
                        } else if (strLeft.equalsIgnoreCase("Card") && !Utilities.isSdAvailable()) {
                            alert.setMessage(R.string.no_memory_card_is_inserted);
                            alert.show();
                            break;
                        }
                    }
                    // The left destination passed every check, so it is recorded as the target.
                    inte.putExtra("fragmentTypeTo", strLeft);
                }
                if (rdbRight.isChecked()) {
                    CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    // Card and USB destinations go through the same status, read-only and
                    // availability checks as the left choice. Phone storage is checked only for
                    // the presence of storage options.
                    if (!strRight.equalsIgnoreCase("phone")) {
                        statusCode = Device.getStatus(strRight);
                        isReadOnly = Device.isReadOnly(strRight);
                        System.out.println("statusCode=" + statusCode);
                        if (statusCode == 0) {
                            if(strRight.equalsIgnoreCase("card")){
                                alert.setMessage(R.string.no_memory_card_is_inserted);
                            }else{
                                alert.setMessage(R.string.usb_device_is_not_connected);
                            }
                            alert.show();
                            break;
                        } else if (statusCode == -1) {
                            alert.setMessage(R.string.this_usb_device_is_not_supported);
                            alert.show();
                            break;
                        } else if (isReadOnly) {
                            alert.setMessage(R.string.device_is_read_only);
                            alert.show();
                            break;
                        } else {
                            if (strRight.equalsIgnoreCase("Usb") && !Utilities.isUsbAvailable()) {
                                alert.setMessage(R.string.usb_device_is_not_connected);
                                alert.show();
                                break;
                            } else if (strRight.equalsIgnoreCase("Card") && !Utilities.isSdAvailable()) {
                                alert.setMessage(R.string.no_memory_card_is_inserted);
                                alert.show();
                                break;
                            }
                        }
                    } else {
                        // The storage options are determined again on each OK tap. A count of zero
                        // shows a plain text message.
                        StorageOptions.determineStorageOptions();
                        if (StorageOptions.count == 0) {
                            alert.setMessage("No Phone Storage");
                            alert.show();
                        }

                    }
                    inte.putExtra("fragmentTypeTo", strRight);
                }

                // The destination screen receives the source type, folder, item names and the
                // delete-source flag. Its request code 30 is matched in onActivityResult.
                inte.putExtra("fragmentTypeFrom", fragmentType);
                inte.putExtra("folderpath", folderPath);
                inte.putExtra("deletesource", chkDeleteSource.isChecked());
                inte.putStringArrayListExtra("selectedItems", selectedItems);
                startActivityForResult(inte, 30);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TopActivity.context = this;
        // Only RESULT_OK for request 30 also finishes this screen, so the caller sees the finished
        // operation as success. Any other result leaves this screen open for another choice.
        if (resultCode == RESULT_OK && requestCode == 30) {
            setResult(RESULT_OK);
            finish();
        }
    }
    /**
     * The field initializer runs before onCreate, so the flag is true unless onCreate finds the
     * source not writable.
     */
    boolean isStorageWriteable = true;

    @Override
    protected void onResume() {
        super.onResume();
        // The delete-source checkbox is disabled and made fully transparent, so it can neither be
        // seen nor changed.
        if (!isStorageWriteable) {
            chkDeleteSource.setEnabled(false);
            chkDeleteSource.setAlpha(0.0f);
        }
    }



    @Override
    protected void onRestart() {
        super.onRestart();
        TopActivity.context = this;
    }

    /**
     * Reset the values again to maintain the values and controls when recreate
     * the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The choices are read from the old views before setContentView replaces them, because
        // initViews restores the new views from these fields.
        isDeleteSource = chkDeleteSource.isChecked();
        leftRadioChecked = rdbLeft.isChecked();

        if (!Utilities.isTablet(this)) {
            // Set force to Portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.copy_selection);
        } else {
            if (this.getWindowManager().getDefaultDisplay().getWidth() > this
                    .getWindowManager().getDefaultDisplay().getHeight()) {
                // The display orientation is landscape
                System.out.println("landscape mode");
                setContentView(R.layout.copy_selection_tablet_landscape);
            } else {
                // The display orientation is vertical
                System.out.println("vertical mode");
                setContentView(R.layout.copy_selection_tablet);
            }
        }
        initViews();
        // The checkbox is hidden again here, because the rebuilt view is a fresh, enabled checkbox
        // and onResume is not part of this path.
        if (!isStorageWriteable) {
            chkDeleteSource.setEnabled(false);
            chkDeleteSource.setAlpha(0.0f);
        }
    }
}
