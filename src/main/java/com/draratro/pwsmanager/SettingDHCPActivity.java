/*
 * Shows the device's LAN and DHCP settings as a six-row list and lets the user edit three rows
 * (network, DNS server, address pool) through dialogs. loadDHCPData queries Device on a worker
 * thread, stores the raw values in the string fields, builds the rows and posts them to the UI
 * thread through handler. Each dialog's OK path sends its change through Device.setLAN or
 * Device.setDHCP on a worker thread behind myProgress. Those fields are shared state: a save sends
 * the last loaded values for every setting it does not edit. handler, myProgress and listView must
 * exist before the first load, which onCreate ensures.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingDHCPActivity extends ListActivity {

	/**
	 * Kept so the runnable posted in loadDHCPData can pass the activity to the adapter, where this
	 * would mean the runnable.
	 */
	Activity activity = this;
	Intent inte;
	ListView listView;
	Handler handler;
	/**
	 * Shared by loads and saves; shown when work starts and cancelled once results are posted back
	 * to the UI thread.
	 */
	Dialog myProgress;

	TextView txtDnsType;

	DHCPAdapter adapter;
	EditText edtDns1, edtDns2;

	/**
	 * Rows currently shown; onListItemClick reads them by index, and each load replaces the whole
	 * list.
	 */
	ArrayList<HashMap<String, String>> items;

	/**
	 * Toggles the DNS mode dropdown open and closed; a pick in the list resets it to closed.
	 */
	boolean modeClick = false;

	String network = "";
	String address = "";
	String netmask = "";
	/**
	 * Holds only the last octet of the pool start, such as "100"; it is appended to the gateway's
	 * first three octets for display and sent alone to Device.setDHCP.
	 */
	String dhcpStart = "";
	String dhcpLease = "";
	/**
	 * Raw device value; "dnsrelay" is shown as the auto choice, anything else as manual.
	 */
	String dnsType = "";
	String dns1 = "";
	String dns2 = "";

	protected void onCreate(Bundle savedInstanceState) {
		// Set before anything else so code reading TopActivity.context finds this screen.
		TopActivity.context = this;
		super.onCreate(savedInstanceState);
		// Phones are held in portrait; tablets may rotate.
		if (!Utilities.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setDivider(getResources().getDrawable(R.drawable.divider));
		getListView().setDividerHeight(1);

		TextView text = (TextView) this.findViewById(android.R.id.title);
		text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		listView = this.getListView();
		handler = new Handler();

		// Built once and reused; its delete text is hidden so only the progress content shows.
		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_fir_checking);
		myProgress.findViewById(R.id.txtdialogdelete).setVisibility(View.GONE);

		// Runs last because it posts to handler at once and later uses myProgress and listView.
		loadDHCPData();
	}

	/**
	 * Only rows 0, 3 and 5 react; the index order is fixed by loadDHCPData.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (position == 0) {
			final String[] octets = items.get(0).get("value").toString().split("\\.");
			if (octets.length == 4) {
				CustomAlertDialogBuilder addressDialog = new CustomAlertDialogBuilder(this);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.dialog_network_address, null);

				TextView txtOctet1 = (TextView) view.findViewById(R.id.txt_octet1);
				txtOctet1.setText(octets[0]);

				TextView txtOctet2 = (TextView) view.findViewById(R.id.txt_octet2);
				txtOctet2.setText(octets[1]);

				final EditText edtOctet3 = (EditText) view.findViewById(R.id.edt_octet3);
				edtOctet3.setFilters(new InputFilter[] { Utilities.filter1_255 });
				edtOctet3.setText(octets[2].trim());

				view.findViewById(R.id.btn_up).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts from the loaded third octet; if the field does not parse, the
						// field is reset to that value and no step is taken. Up stops at 255, so
						// 254 gives 255 and 255 stays 255.
						int value = Integer.valueOf(octets[2].trim());
						try {
							value = Integer.parseInt(edtOctet3.getText().toString());
						} catch (Exception e) {
							edtOctet3.setText(String.valueOf(value));
							return;
						}
						edtOctet3.setText(value <= 254 ? String.valueOf(value + 1) : String.valueOf(255));
					}
				});

				view.findViewById(R.id.btn_down).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int value = Integer.valueOf(octets[2].trim());
						try {
							value = Integer.parseInt(edtOctet3.getText().toString());
						} catch (Exception e) {
							edtOctet3.setText(String.valueOf(value));
							return;
						}
						// Down stops at 1: 2 gives 1, and 1 or 0 give 1.
						edtOctet3.setText(value > 1 ? String.valueOf(value - 1) : String.valueOf(1));
					}
				});

				TextView txtOctet4 = (TextView) view.findViewById(R.id.txt_octet4);
				txtOctet4.setText(octets[3]);

				addressDialog.setTitle(R.string.network_address);
				addressDialog.setView(view);
				addressDialog.setCancelable(false);
				// The button labelled cancel closes the dialog and reloads, dropping any edit.
				addressDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						loadDHCPData();
					}
				});
				addressDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Falls back to the loaded octet when the field does not parse, so the
						// check below treats it as unchanged and nothing is sent.
						int num = Integer.parseInt(octets[2].trim());
						try {
							num = Integer.parseInt(edtOctet3.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (num > 0 && num <= 255 && num != Integer.parseInt(octets[2].trim())) {
							// Keeps the first two octets, uses the new third and fixes the host
							// part at 1; e.g. 192.168 with 5 gives 192.168.5.1.
							final String newAddress = octets[0] + "." + octets[1] + "." + num + ".1";
							System.out.println("newAddress=" + newAddress);
							final CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
									SettingDHCPActivity.this);
							alert.setTitle(R.string.reestablish_wireless_lan);
							alert.setMessage(R.string.reestablish_wireless_lan_message);
							alert.setCancelable(false);
							alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
								}
							});

							dialog.cancel();
							myProgress.show();
							// After the LAN change, HostName, DriveIP and the base URI point to
							// the new address so later requests reach the device there.
							new Thread(new Runnable() {
								@Override
								public void run() {
									Device.setLAN(newAddress);
									Utilities.HostName = Device.DriveIP = newAddress;
									Utilities.setBaseURI();
									Device.prepareRequests();
								}
							}).start();
							// The progress dialog stays a fixed ten seconds, whether or not the
							// thread is done; then the alert's OK opens the system Wi-Fi settings.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									myProgress.cancel();
									alert.show();
								}
							}, 10 * 1000);
						}
					}
				});
				addressDialog.show();
			}
		} else if (position == 3) {
			// The row's displayed label, auto or manual, picks the dialog's starting state.
			final String mode = items.get(3).get("value").toString().trim();

			final CustomAlertDialogBuilder dnsDialog = new CustomAlertDialogBuilder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_dns_server, null);
			dnsDialog.setView(view);
			dnsDialog.setTitle(R.string.dns_server_address);
			dnsDialog.setCancelable(false);

			final LinearLayout linearDNS = (LinearLayout) view.findViewById(R.id.linear_dns);

			txtDnsType = (TextView) view.findViewById(R.id.txt_mode);
			txtDnsType.setText(mode);
			if (mode.equalsIgnoreCase(getString(R.string.auto))) {
				linearDNS.setVisibility(View.GONE);
			} else {
				linearDNS.setVisibility(View.VISIBLE);
			}

			// Index 0 is auto and 1 is manual, matching the branch in the item click below.
			final String modeChoices[] = new String[] { getString(R.string.auto), getString(R.string.manual) };

			final RelativeLayout dropdownlist = (RelativeLayout) view.findViewById(R.id.dropdownlist);
			dropdownlist.setVisibility(View.GONE);

			ListView modeList = (ListView) dropdownlist.findViewById(R.id.list_mode);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dns_mode_choice, modeChoices);
			modeList.setAdapter(adapter);
			modeList.setCacheColorHint(Color.TRANSPARENT);
			modeList.setDivider(getResources().getDrawable(R.drawable.divider));
			modeList.setDividerHeight(1);
			modeList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					modeClick = false;
					dropdownlist.setVisibility(View.GONE);
					txtDnsType.setText(modeChoices[position]);

					if (position == 0) {
						linearDNS.setVisibility(View.GONE);
					} else {
						linearDNS.setVisibility(View.VISIBLE);
					}
				}
			});
			txtDnsType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					modeClick = !modeClick;
					if (modeClick)
						dropdownlist.setVisibility(View.VISIBLE);
					else
						dropdownlist.setVisibility(View.GONE);
				}
			});

			edtDns1 = (EditText) view.findViewById(R.id.edt_dns1);
			edtDns2 = (EditText) view.findViewById(R.id.edt_dns2);
			// Prefilled with the last loaded servers so a mode switch keeps them.
			edtDns1.setText(dns1);
			edtDns2.setText(dns2);

			dnsDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					loadDHCPData();
				}
			});

			dnsDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Both addresses are checked even in auto mode; the alert names which one
					// failed by putting 1 or 2 in place of "#", and nothing is sent.
					dns1 = edtDns1.getText().toString();
					dns2 = edtDns2.getText().toString();

					if (!Utilities.checkValidIp(dns1)) {
						AlertDialog.Builder alert = new AlertDialog.Builder(SettingDHCPActivity.this);
						alert.setMessage(getString(R.string.ip_address_on_dns_is_invalid).replace("#", "1"));
						alert.setNegativeButton("OK", null);
						alert.show();
					} else if (!Utilities.checkValidIp(dns2)) {
						AlertDialog.Builder alert = new AlertDialog.Builder(SettingDHCPActivity.this);
						alert.setMessage(getString(R.string.ip_address_on_dns_is_invalid).replace("#", "2"));
						alert.setNegativeButton("OK", null);
						alert.show();
					} else {
						dialog.cancel();
						myProgress.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Maps the label back to the device value, the reverse of the
								// mapping used when rows are built.
								dnsType = txtDnsType.getText().toString().trim().equals(getString(R.string.auto)) ? "dnsrelay"
										: "manual";

								// Sends the loaded pool start unchanged along with the new DNS
								// settings.
								Device.setDHCP(dhcpStart, dnsType, dns1, dns2);
								handler.post(new Runnable() {
									@Override
									public void run() {
										myProgress.cancel();
									}
								});
								// Can run from this worker because its UI steps go through
								// handler.
								loadDHCPData();
							}
						}).start();
					}
				}
			});
			dnsDialog.show();
		} else if (position == 5) {
			String[] octets = items.get(5).get("value").toString().split("\\.");
			System.out.println(octets.length);
			if (octets.length == 4) {
				CustomAlertDialogBuilder addressDialog = new CustomAlertDialogBuilder(this);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.dialog_network_pool, null);

				TextView txtOctet1 = (TextView) view.findViewById(R.id.txt_octet1);
				txtOctet1.setText(octets[0]);

				TextView txtOctet2 = (TextView) view.findViewById(R.id.txt_octet2);
				txtOctet2.setText(octets[1]);

				TextView txtOctet3 = (TextView) view.findViewById(R.id.txt_octet3);
				txtOctet3.setText(octets[2]);

				final EditText edtOctet4 = (EditText) view.findViewById(R.id.edt_octet4);
				// Prefilled from dhcpStart, the same source as the row's last part.
				edtOctet4.setText(dhcpStart);
				edtOctet4.setFilters(new InputFilter[] { Utilities.filter2_254 });

				view.findViewById(R.id.btn_up).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int value = Integer.valueOf(dhcpStart);
						try {
							value = Integer.parseInt(edtOctet4.getText().toString());
						} catch (Exception e) {
							edtOctet4.setText(String.valueOf(value));
							return;
						}
						// Up stops at 254 (253 gives 254, 254 stays); down stops at 2 (3 gives 2,
						// 2 stays).
						edtOctet4.setText(value < 254 ? String.valueOf(value + 1) : String.valueOf(254));
					}
				});

				view.findViewById(R.id.btn_down).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int value = Integer.valueOf(dhcpStart);
						try {
							value = Integer.parseInt(edtOctet4.getText().toString());
						} catch (Exception e) {
							edtOctet4.setText(String.valueOf(value));
							return;
						}
						edtOctet4.setText(value > 2 ? String.valueOf(value - 1) : String.valueOf(2));
					}
				});

				addressDialog.setTitle(R.string.network_address);
				addressDialog.setView(view);
				addressDialog.setCancelable(false);
				addressDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						loadDHCPData();
					}
				});
				addressDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Falls back to the current start when the field does not parse; a value
						// is sent only if it lies in 2..254 and differs.
						int num = Integer.parseInt(dhcpStart);
						try {
							num = Integer.valueOf(edtOctet4.getText().toString());
						} catch (Exception e) {
						}
						if (num >= 2 && num <= 254 && num != Integer.parseInt(dhcpStart)) {
							// Updated before the thread starts so setDHCP sends the new start with
							// the loaded DNS type and servers.
							dhcpStart = String.valueOf(num);
							dialog.cancel();
							myProgress.show();
							new Thread(new Runnable() {
								@Override
								public void run() {
									Device.setDHCP(dhcpStart, dnsType, dns1, dns2);
									handler.post(new Runnable() {
										@Override
										public void run() {
											myProgress.cancel();
										}
									});
									loadDHCPData();
								}
							}).start();
						}
					}
				});
				addressDialog.show();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		TopActivity.context = this;
		loadDHCPData();
	}

	/**
	 * Shows progress through handler, fetches LAN and DHCP info on a worker thread, then posts the
	 * new rows, the adapter and the progress cancel back to the UI thread.
	 */
	private void loadDHCPData() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				myProgress.show();
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The rows are rebuilt off the UI thread in a local list and handed to the field and
				// the list only inside the posted runnable. onListItemClick relies on this fixed
				// order: 0 network, 1 mask, 2 gateway, 3 DNS, 4 lease, 5 pool.
				final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

				HashMap<String, Object> lanInfo = Device.getLANInfo();
				// Missing keys fall back to defaults: an empty address, netmask "24" and lease
				// "0".
				address = lanInfo.get("lan_address") != null ? lanInfo.get("lan_address").toString() : "";
				// Netmask is a prefix length; it is parsed as an int for the subnet mask row, so
				// 24 is handed to Utilities.convertNetmask.
				netmask = lanInfo.get("lan_netmask") != null ? lanInfo.get("lan_netmask").toString() : "24";

				HashMap<String, Object> dhcpInfo = Device.getDHCPInfo();
				dhcpStart = dhcpInfo.get("dpcp_start") != null ? dhcpInfo.get("dpcp_start").toString() : "";
				dhcpLease = dhcpInfo.get("dhcp_lease") != null ? dhcpInfo.get("dhcp_lease").toString() : "0";
				dnsType = dhcpInfo.get("dns_type") != null ? dhcpInfo.get("dns_type").toString() : "";
				dns1 = dhcpInfo.get("dns_dns1") != null ? dhcpInfo.get("dns_dns1").toString() : "";
				dns2 = dhcpInfo.get("dns_dns2") != null ? dhcpInfo.get("dns_dns2").toString() : "";

				HashMap<String, String> item = new HashMap<String, String>();
				item.put("name", getString(R.string.network));
				// Keeps the address through its last dot and puts 0 after it; with an empty
				// address lastIndexOf returns -1 and the value starts with "0".
				item.put("value", address.substring(0, address.lastIndexOf(".") + 1) + "0\0");
				item.put("clickable", "true");
				items.add(item);

				item = new HashMap<String, String>();
				item.put("name", getString(R.string.subnet_mask));
				item.put("value", Utilities.convertNetmask(Integer.parseInt(netmask)));
				items.add(item);

				item = new HashMap<String, String>();
				item.put("name", getString(R.string.gateway));
				item.put("value", address);
				items.add(item);

				item = new HashMap<String, String>();
				item.put("name", getString(R.string.dns_server));
				// Only "dnsrelay", in any case, shows as auto; any other value, including empty,
				// shows as manual.
				item.put("value", dnsType.equalsIgnoreCase("dnsrelay") ? getString(R.string.auto) : getString(R.string.manual));
				item.put("clickable", "true");
				items.add(item);

				item = new HashMap<String, String>();
				item.put("name", getString(R.string.address_lease_time));
				// Lease is in seconds; values convertTime does not know, including the default 0,
				// show as an empty string.
				item.put("value", convertTime(Integer.parseInt(dhcpLease)));
				items.add(item);

				item = new HashMap<String, String>();
				item.put("name", getString(R.string.address_pool));
				item.put("value", address.substring(0, address.lastIndexOf(".") + 1) + dhcpStart);
				item.put("clickable", "true");
				items.add(item);

				handler.post(new Runnable() {
					@Override
					public void run() {
						// The field and the adapter change together on the UI thread, so a click
						// always indexes the rows on screen.
						SettingDHCPActivity.this.items = items;
						adapter = new DHCPAdapter(activity, items);
						listView.setAdapter(adapter);
						myProgress.cancel();
					}
				});
			}
		}).start();
	}

	/**
	 * Maps seven exact second counts to labels, e.g. 10800 gives "3 " plus the hours string and
	 * 604800 gives "7 " plus the days string; any other count gives "".
	 */
	public String convertTime(int second) {
		return second == 3600 ? "1 " + getString(R.string.hour) : second == 10800 ? "3 " + getString(R.string.hours)
				: second == 21600 ? "6 " + getString(R.string.hours) : second == 43200 ? "12 " + getString(R.string.hours)
						: second == 86400 ? "1 " + getString(R.string.day)
								: second == 259200 ? "3 " + getString(R.string.days)
										: second == 604800 ? "7 " + getString(R.string.days) : "";
	}
}
