/*
 * Talks to a battery-powered wireless storage device through its built-in web server to read and
 * change its status and settings: battery, charging, storage, clock, firmware, power timers, its
 * own access point, the upstream network it joins, DHCP, LAN and WAN. All members are static and
 * share one state, the device address, port and credentials, from which prepareRequests rebuilds
 * the base URL, the endpoint URLs and the Base64 auth cookie value. Every public request method
 * calls prepareRequests before building its request, so a new DriveIP, DriveWebPort, Username or
 * Password takes effect on the next call. Reads either POST to a .cgi endpoint and parse a short
 * text or JSON reply, or fetch an .asp page with Jsoup and pick values out of named input and
 * select elements. Writes POST a url-encoded form to apply.cgi or date.cgi, and the declared
 * network exceptions are caught so that methods return a default instead of throwing them.
 */
package com.draratro.pwsmanager;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Device {
	public static String DriveIP = "192.168.40.1";
	public static String DriveWebPort = "8080";
	/**
	 * Built once here from the defaults above, then recomputed by prepareRequests on every call,
	 * so assigning DriveIP or DriveWebPort is enough to retarget all requests.
	 */
	public static String DriveWebURL = "http://" + DriveIP + ":" + DriveWebPort;
	public static String DriveMacAddr = "00:50:18:62:DE:14";
	
	/**
	 * Read only by prepareRequests, which joins them as Username:Password and Base64-encodes the
	 * result into AuthString.
	 */
	public static String Username = "admin";
	public static String Password = "admin";
	/**
	 * Value of the auth cookie sent with every request; it stays null until prepareRequests first
	 * runs.
	 */
	private static String AuthString;
	private static String AccountPwd;
	
	/**
	 * Endpoint paths relative to DriveWebURL; prepareRequests prefixes each with the base URL to
	 * fill the matching full URL below.
	 */
	private static String BaseSurveyPath = "/survey.cgi";
	private static String BaseApplyPath = "/apply.cgi";
	private static String BaseBaterryPath = "/percentage.cgi";
	private static String BaseChargePath = "/charge.cgi";
	private static String BaseStoragePath = "/storage.cgi";
	private static String BaseStorageSpacePath = "/storage_space.cgi";
	private static String BaseDatePath = "/date.cgi";
	private static String BaseUpgradePath = "/upgrade.cgi";
	private static String BaseWanPath = "/exp_wan.asp";
	
	public static boolean notFoundDeviceFlag = false;
	
	/**
	 * Full endpoint URLs, empty until prepareRequests runs with a non-empty DriveIP; methods build
	 * their HttpPost from these only after calling it.
	 */
	private static String SurveyPath = "";
	private static String ApplyPath = "";
	private static String BaterryPath = "";
	private static String ChargePath = "";
	private static String StoragePath = "";
	private static String StorageSpacePath = "";
	private static String DatePath = "";
	private static String UpgradePath = "";
	private static String WanPath = "";


	/**
	 * Rebuilds the base URL from the current address and port, refreshes any endpoint URL that
	 * does not already contain that base URL, then recomputes the auth cookie value. With an empty
	 * DriveIP the endpoint URLs keep whatever they held before, which is the empty string on first
	 * use. Calling it repeatedly is harmless: a path that already contains the current base URL is
	 * left alone.
	 */
	public static void prepareRequests()
	{
		DriveWebURL = "http://" + DriveIP + ":" + DriveWebPort;
		if(!SurveyPath.contains(DriveWebURL) && !DriveIP.equals(""))
			SurveyPath = DriveWebURL + BaseSurveyPath;
		if(!ApplyPath.contains(DriveWebURL) && !DriveIP.equals(""))
			ApplyPath = DriveWebURL + BaseApplyPath;
		if(!BaterryPath.contains(DriveWebURL) && !DriveIP.equals(""))
			BaterryPath = DriveWebURL + BaseBaterryPath;
		if(!ChargePath.contains(DriveWebURL) && !DriveIP.equals(""))
			ChargePath = DriveWebURL + BaseChargePath;
		if(!StoragePath.contains(DriveWebURL) && !DriveIP.equals(""))
			StoragePath = DriveWebURL + BaseStoragePath;
		if(!StorageSpacePath.contains(DriveWebURL) && !DriveIP.equals(""))
			StorageSpacePath = DriveWebURL + BaseStorageSpacePath;
		if(!DatePath.contains(DriveWebURL) && !DriveIP.equals(""))
			DatePath = DriveWebURL + BaseDatePath;
		if(!UpgradePath.contains(DriveWebURL) && !DriveIP.equals(""))
			UpgradePath = DriveWebURL + BaseUpgradePath;
		if(!WanPath.contains(DriveWebURL) && !DriveIP.equals(""))
			WanPath = DriveWebURL + BaseWanPath;
		
		//Account:Pwd
		Base64 base64 = new Base64();
		// The credentials are joined with a colon before encoding; the encoded text is sent as the
		// auth cookie, not as an Authorization header.
		AccountPwd = Username + ":" + Password;
		//Encoding
		AuthString = new String(base64.encode(AccountPwd.getBytes()));
	}

	/**
	 * True when the status page loads within one second and contains an input named model,
	 * whatever its value; any IOException, a timeout included, gives false.
	 */
	public static boolean isAlive(){
		prepareRequests();
		
		boolean isPWSExist = false;
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		String deviceModelName = "";
		try {
			// The one-second timeout bounds how long a probe can block when no device answers at
			// the address.
			Document document = Jsoup
					                .connect(GetVlueURLPath)
					                .header("Cookie", "auth="+AuthString)
					                .timeout(1000)
					                .get();
			
			Element element = document.select("input[name=model]").first();
			if (element != null)
			{
				deviceModelName = element.attr("value");
				isPWSExist = true;
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("Mylog", "document-IOException=" + e);
			
		}
		return isPWSExist;
	}
	
	/**
	 * Same fetch and timeout as isAlive, but true only when the model input's value equals one
	 * specific model string. A missing input leaves the name empty, so the result is false rather
	 * than an exception.
	 */
	public static boolean isPWSDevice()
	{
		prepareRequests();
		
		boolean isPWSExist = false;
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		String deviceModelName = "";
		try {
			Element element = Jsoup
					                .connect(GetVlueURLPath)
					                .header("Cookie", "auth="+AuthString)
					                .timeout(1000)
					                .get()
					                .select("input[name=model]")
					                .first();
			if (element != null)
			{
				deviceModelName = element.attr("value");
			}
			
			
			if(deviceModelName != null)
			{
				if(deviceModelName.equals("WG-C10"))
				{
					isPWSExist = true;
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("Mylog", "document-IOException=" + e);
			
		}
		return isPWSExist;
	}

	/**
	 * POSTs to the charge endpoint with only the auth cookie and parses the trimmed body as an
	 * integer; any non-zero value means charging. Every exception, a non-numeric body included, is
	 * swallowed and leaves result at 0, so a failed request reads as not charging.
	 */
	public static boolean isCharging()
	{
		prepareRequests();
		
		int result = 0;
		try{	
			HttpPost httpRequest = null;
			httpRequest = new HttpPost(ChargePath);
			System.out.println("ChargePath=" + ChargePath);
			httpRequest.addHeader("Cookie", "auth="+AuthString);
			// A fresh DefaultHttpClient is created for this one request, as in the other POST
			// methods here.
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest); //取得HTTP response
			String ResponseContent = EntityUtils.toString(httpResponse.getEntity());
			System.out.println("ResponseContent=" + ResponseContent);
			result = Integer.parseInt(ResponseContent.trim());

		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		}catch (Exception e) {
		}
		
		System.out.println("charging=" + result);
		return (result != 0);
	}

	/**
	 * @param cardOrUsb
	 * @return 0: "NA"; 1: "08" (also when no answer); -1: anything else
	 */
	public static int getStatus(String cardOrUsb)
	{
		prepareRequests();
		
		System.out.println("getStatus=" + cardOrUsb);
		// default not connected
		String result = "08";
		try {
			HttpPost httpRequest = null;
			httpRequest = new HttpPost(StoragePath);
			
			List <NameValuePair> params = new ArrayList <NameValuePair> ();
			// The selector is lowercased before sending, so "USB" and "usb" produce the same
			// request.
			params.add(new BasicNameValuePair("action", cardOrUsb.toLowerCase()));
			System.out.println("StoragePath=" + StoragePath);
			httpRequest.addHeader("Cookie", "auth="+AuthString);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest); //取得HTTP response
			String ResponseContent = EntityUtils.toString(httpResponse.getEntity());
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("getStatus response=" + ResponseContent);

           if (HttpResponseStatus == HttpStatus.SC_OK) {
        	   // Keeps the trimmed text after the first colon, so a body such as "x: NA" gives
        	   // "NA". With no colon, indexOf returns -1, the start offset becomes 0 and the whole
        	   // trimmed body is compared.
        	   result = ResponseContent.substring(ResponseContent.indexOf(":") + 1).trim();
        	   
        	   System.out.println("getStatus=" + result);
           }
        } catch (ClientProtocolException e) {
        } catch (ParseException e) {
        } catch (IOException e) {
        }catch (Exception e) {
        }
        // Any reply other than NA or 08 maps to -1.
        if (result.equals("NA"))
        	return 0;
        else if (result.equals("08"))
        	return 1;
        else
        	return -1;
	}

	/**
	 * Asks the storage-space endpoint about one store and is true only when the text after the
	 * first colon is exactly RO. A failed request or non-200 reply leaves "0" and reads as
	 * writable.
	 */
	public static boolean isReadOnly(String cardOrUsb)
	{
		prepareRequests();
		
		// ReadOnly: "RO"; NA: "NA"
		// 	enUSB = 0x2000, // USB Flash
		// 	enCard = 0x1000, // memory card, struct DiskSprit
		String result = "0";
		try {
			HttpPost httpRequest = null;
			httpRequest = new HttpPost(StorageSpacePath);
			System.out.println("StorageSpacePath=" + StorageSpacePath);
			
			List <NameValuePair> params = new ArrayList <NameValuePair> ();
			params.add(new BasicNameValuePair("action", cardOrUsb.toLowerCase()));
			
			httpRequest.addHeader("Cookie", "auth="+AuthString);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest); //取得HTTP response
			
			String ResponseContent = EntityUtils.toString(httpResponse.getEntity());
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("getFreeSpace response=" + ResponseContent);

           if (HttpResponseStatus == HttpStatus.SC_OK) {
        	   result = ResponseContent.substring(ResponseContent.indexOf(":") + 1).trim();
        	   
        	   System.out.println("getFreeSpace=" + result);
           }
        } catch (ClientProtocolException e) {
        } catch (ParseException e) {
        } catch (IOException e) {
        }catch (Exception e) {
        }
        return result.equals("RO");
	}

	/**
	 * Same request and parsing as isReadOnly, mapped to a number: NA gives -1, RO gives 0, and any
	 * other text is parsed as a long, so a reply of "x: 1024" returns 1024. A failed request
	 * leaves "0" and returns 0, the same value as read-only.
	 */
	public static long getFreeSpace(String cardOrUsb)
	{
		prepareRequests();
		
		
		// ReadOnly: "RO"; NA: "NA"
		// 	enUSB = 0x2000, // USB Flash
		// 	enCard = 0x1000, // memory card, struct DiskSprit
		String result = "0";
		try {
			HttpPost httpRequest = null;
			httpRequest = new HttpPost(StorageSpacePath);
			System.out.println("StorageSpacePath=" + StorageSpacePath);
			
			List <NameValuePair> params = new ArrayList <NameValuePair> ();
			params.add(new BasicNameValuePair("action", cardOrUsb.toLowerCase()));
			
			httpRequest.addHeader("Cookie", "auth="+AuthString);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest); //取得HTTP response
			
			String ResponseContent = EntityUtils.toString(httpResponse.getEntity());
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("getFreeSpace response=" + ResponseContent);

           if (HttpResponseStatus == HttpStatus.SC_OK) {
        	   result = ResponseContent.substring(ResponseContent.indexOf(":") + 1).trim();
        	   
        	   System.out.println("getFreeSpace=" + result);
           }
        } catch (ClientProtocolException e) {
        } catch (ParseException e) {
        } catch (IOException e) {
        }catch (Exception e) {
        }
        if (result.equals("NA"))
        	return -1;
        else if (result.equals("RO"))
        	return 0;
        else
        	return Long.parseLong(result);
	}

	/**
	 * Reads both stores with one POST that carries no form parameters, then maps each value into a
	 * map with usb and card keys, both always present.
	 */
	public static HashMap <String, String> getFreeSpace()
	{
		prepareRequests();
		
		// 	enUSB = 0x2000, // USB Flash
		// 	enCard = 0x1000, // memory card, struct DiskSprit
		// ReadOnly: "RO"; NA: "NA"
		String resultCard = "0";
		String resultUSB = "0";
		try {
			HttpPost httpRequest = null;
			httpRequest = new HttpPost(StorageSpacePath);
			System.out.println("StorageSpacePath=" + StorageSpacePath);
			
			//No params, it can get both ReadOnly status(RO, NA) and free space at the same time.
			
			httpRequest.addHeader("Cookie", "auth="+AuthString);
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest); //取得HTTP response
			
			String ResponseContent = EntityUtils.toString(httpResponse.getEntity());
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("getFreeSpace response=" + ResponseContent);

           if (HttpResponseStatus == HttpStatus.SC_OK) {
        	   // USB: is 4 characters and CARD: is 5, hence the offsets. The USB value is the text
        	   // between the two markers and the card value is everything after CARD:, so "USB:
        	   // 2048 CARD: NA" gives "2048" and "NA". If CARD: comes before USB:, substring
        	   // throws, the catch swallows it, and both stay "0".
        	   resultUSB = ResponseContent.substring(ResponseContent.indexOf("USB:") + 4, ResponseContent.indexOf("CARD:")).trim();
        	   resultCard = ResponseContent.substring(ResponseContent.indexOf("CARD:") + 5).trim();
        	   
        	   System.out.println("resultUSB=" + resultUSB + " resultCard="+ resultCard);
           }
        } catch (ClientProtocolException e) {
        } catch (ParseException e) {
        } catch (IOException e) {
        }catch (Exception e) {
        }
        // After a failed request both entries are "0", the same as a read-only store.
        HashMap <String, String> result = new HashMap <String, String> ();
        //NA free space is put as "-1", RO free space as "0"
        if (resultUSB.equals("NA"))
        {
        	result.put("usb", "-1");
        } else if (resultUSB.equals("RO")){
        	result.put("usb", "0");
        } else {
        	result.put("usb", resultUSB);
        }
        if (resultCard.equals("NA"))
        {
        	result.put("card", "-1");
        } else if (resultCard.equals("RO")){
        	result.put("card", "0");
        } else {
        	result.put("card", resultCard);
        }
        
        return result;
	}
	

	
	/**
	 * Fetches the device clock as text and parses it as UTC. Returns null when the request fails,
	 * the body is empty, or the text does not match the 12-digit layout.
	 */
	public static Date getDate()
	{
		prepareRequests();
		
		String result = "";
		try{	
			
			HttpPost httpRequest = null;
			httpRequest = new HttpPost(DatePath);
			System.out.println("DatePath=" + DatePath);
			
			httpRequest.addHeader("Cookie", "auth="+AuthString);
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest);
			result = EntityUtils.toString(httpResponse.getEntity());
			System.out.println("dateString=" + result);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
		}
		// Device date format: MMddHHmmyyyy, UTC
		Date time = null;
		if (!result.equals(""))
		{
			result = result.trim();
			// Locale.US keeps the digit parsing independent of the phone's locale; the UTC zone
			// makes the returned Date the instant the device reports.
			DateFormat formatter = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		    try {
				time = formatter.parse(result.trim());
				System.out.println("getDate=" + time.toString());
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
		}
		return time;
	}
	
	/**
	 * Formats the date in the same MMddHHmmyyyy UTC layout that getDate reads and posts it with
	 * action Update.
	 */
	public static boolean setDate(Date date)
	{
		boolean result = false;
		System.out.println("setDate");
		
		prepareRequests();
		
		HttpPost httpRequest = null;
		httpRequest = new HttpPost(DatePath);
		httpRequest.addHeader("Cookie", "auth="+AuthString);
		DateFormat formatter = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateString = formatter.format(date);
		System.out.println("setDate=" + dateString);
		
		List <NameValuePair> params = new ArrayList <NameValuePair> ();
		
		params.add(new BasicNameValuePair("action", "Update"));
		params.add(new BasicNameValuePair("date", dateString));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("setDate Status=" + HttpResponseStatus);
			// Set as soon as execute returns, whatever the status code, so only an encoding or I/O
			// error gives false.
			result = true;
			
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		return result;
	}
	
	/** Upgrade firmware API
	 * @param firmwareFile
	 * @return false, don't receive response, seems fail.
	 */ 
    public static boolean upgradeFirmware(File firmwareFile)
    {
    	prepareRequests();
    	
    	boolean isUpgradeSuccess = false;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpRequest = new HttpPost(UpgradePath);
		httpRequest.addHeader("Cookie", "auth="+AuthString);
	    // The firmware goes as a browser-style multipart upload in a part named binfile.
	    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);  
        FileBody fileBody = new FileBody(firmwareFile, "application/octet-stream");
        entity.addPart("binfile", fileBody);
        httpRequest.setEntity(entity);
        try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			String httpResponseString = EntityUtils.toString(httpResponse.getEntity());
			System.out.println("httpResponse=" + httpResponseString);
			// Success is judged only by the word successfully appearing in the reply body; a reply
			// without it, or no reply, gives false.
			if (httpResponseString.contains("successfully"))
			{
				isUpgradeSuccess = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return isUpgradeSuccess;
    }
    
    /**
     * Compares the phone clock with the device clock and pushes the phone time when they differ by
     * 61 seconds or more in either direction. A device 90 seconds behind gives an interval of
     * 90000 ms and triggers setDate; 30 seconds gives 30000 and nothing is sent. When getDate
     * returns null no update is attempted.
     */
    public static void checkOutOfDate()
    {
    	System.out.println("checkOutOfDate");
    	Date phoneDate = new Date();
		Date deviceDate = Device.getDate();
		if(deviceDate != null)
		{
			System.out.println("checkOutOfDate phoneDate=" + phoneDate);
			System.out.println("checkOutOfDate deviceDate=" + deviceDate);
			long timeInterval = phoneDate.getTime() - deviceDate.getTime();
			if (timeInterval > -61000 &&
					timeInterval < 61000)
			{
				System.out.println("checkOutOfDate no need to setDate");
			} else {
				// A new Date is taken here, after the getDate round trip, rather than reusing
				// phoneDate.
				if (Device.setDate(new Date()))
				{
					System.out.println("checkOutOfDate setDate successfully");
				} else {
					System.out.println("checkOutOfDate setDate fail");
				}
			}
		}
    }

	/**
	 * Reads the SSID and BSSID of the upstream network the device has joined from the status page.
	 * A failed fetch or a missing input leaves the hard-coded default in place, so both keys are
	 * always present with non-null values, which getAllWISP relies on when it calls toString on
	 * them.
	 */
	public static HashMap <String, Object> getTargetWireless() {
		prepareRequests();
		
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		System.out.println("GetVlueURLPath=" + GetVlueURLPath);
		HashMap <String, Object> result = new HashMap <String, Object> ();
		
		String ssid = "ExampleNet-HQ";
		String bssid = "00:50:18:63:c8:a0";
		
		// Get connected wireless' ssid and bssid
		try {
			Document document = Jsoup
					                .connect(GetVlueURLPath)
					                .header("Cookie", "auth="+AuthString)
					                .get();
			Element element;
			// Each input is looked up separately, so one can be found while the other keeps its
			// default.
			element = document.select("input[name=wisp_ssid]").first();
			if(element != null)
				ssid = element.attr("value");
			element = document.select("input[name=wisp_bssid]").first();
			if(element != null)
				bssid = element.attr("value");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("Mylog", "document-IOException=" + e);
			
		}
		result.put("ssid", ssid);
		result.put("bssid", bssid);
		
		return result;
	}
	
	/**
	 * Unlike isAlive, no timeout is set on this fetch, so Jsoup's default applies.
	 */
	public static String getModel() {
		prepareRequests();
		
		String deviceModelName = "";
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		System.out.println("GetVlueURLPath=" + GetVlueURLPath);
		try {
			Document document = Jsoup
					                .connect(GetVlueURLPath)
					                .header("Cookie", "auth="+AuthString)
					                .get();
			Element element;
			element = document.select("input[name=model]").first();
			deviceModelName = element.attr("value");
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("Mylog", "document-IOException=" + e);
			
		}
		//On IOException deviceModelName will be "".
		return deviceModelName;
	}

	public static String getFirmwareVersion() {
		prepareRequests();
		
		String deviceFWVersion = "";
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		System.out.println("GetVlueURLPath=" + GetVlueURLPath);
		try {
			Document document = Jsoup
					                .connect(GetVlueURLPath)
					                .header("Cookie", "auth="+AuthString)
					                .get();
			Element element;
			element = document.select("input[name=custom_fw_version]").first();
			// The raw value, such as 1.10A01, is returned trimmed but without the reformatting
			// done by formatFirmwareVersion.
			deviceFWVersion = element.attr("value").trim();
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("Mylog", "document-IOException=" + e);
			
		}
		//On IOException deviceFWVersion will be "".
		return deviceFWVersion;
	}
	
	/**
	 * 
	 * @param fwVersion // e.g. 1.10A01
	 * @return			// e.g. v1.18
	 */
	private static String formatFirmwareVersion(String fwVersion)
	{
		
		String result = fwVersion;
		try {
			// For 1.10A01 the last a (case-insensitive) is at index 4 and the tail 01 parses to 1;
			// the last dot is at index 1, so the prefix is 1. and the result is v plus 1. plus
			// 1+17, giving v1.18. With no a, or no dot, the input comes back unchanged; a
			// non-numeric tail makes parseInt throw and the empty catch returns the input as well.
			int indexOfA = fwVersion.toLowerCase().lastIndexOf("a");
			if (indexOfA == -1)
			{
				return fwVersion;
			} else {
				int number = Integer.parseInt(fwVersion.substring(indexOfA + 1));
				int indexOfDot = fwVersion.lastIndexOf(".");
				if (indexOfDot == -1)
				{
					return fwVersion;
				} else {
					String prefix = fwVersion.substring(0, indexOfDot + 1);
					String suffix = String.valueOf(number + 17);
					result = "v" + prefix + suffix;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * POSTs to the battery endpoint and parses the trimmed body as an integer percentage. Any
	 * failure returns 0, the same value as an empty battery.
	 */
	public static int getBaterryStatus()
	{
		prepareRequests();
		
		int percent = 0;
		try{	
			HttpPost httpRequest = null;
			httpRequest = new HttpPost(BaterryPath);
			System.out.println("BaterryPath=" + BaterryPath);
			httpRequest.addHeader("Cookie", "auth="+AuthString);
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest); //取得HTTP response
			String ResponseContent = EntityUtils.toString(httpResponse.getEntity());
			System.out.println("ResponseContent=" + ResponseContent);
			percent = Integer.parseInt(ResponseContent.trim());

		} catch (ClientProtocolException e) {
		} catch (ParseException e) {
		} catch (IOException e) {
		}catch (Exception e) {
		}

		return percent;
	}


	/**
	 * Fetches the status page twice: the first fetch decides whether wireless auto-off is enabled,
	 * the second reads its countdown. Returns 0 when disabled, when neither enable input exists,
	 * when the countdown input is missing, or on an I/O error, matching the 0-means-off convention
	 * of setPowerSetting.
	 */
	public static int getWLANOffTime()
	{   
		prepareRequests();
		
		int result = 0;
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		boolean enable = false;
		// get "w_enable" item to judge wireless enable or not
		try {
			Document document = Jsoup
					                .connect(GetVlueURLPath)
					                .header("Cookie", "auth="+AuthString)
					                .get();
			Element element;
			element = document.select("input[name=w_enable]").first();
			// older firmwares use "w_enble"
			if(element == null)
			{
				element = document.select("input[name=w_enble]").first();
				if(element == null)
				{
					// Neither spelling is present, so 0 is returned without the second fetch.
					return result;
				}
			}
			// Only the exact value 1 counts as enabled.
			enable = element.attr("value").equals("1");
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("document-IOException=" + e);
		}
		
		if(enable)
		{
			try {
				Document document = Jsoup
						.connect(GetVlueURLPath)
						.header("Cookie", "auth="+AuthString)
						.get();
				Element element;
				element = document.select("input[name=w_countdown]").first();
				if(element == null)
				{
					return result;
				}
				// The countdown text is parsed as an integer and returned as is; a value of 0 here
				// cannot be told apart from disabled.
				result = Integer.parseInt(element.attr("value"));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}
		System.out.println("return WLAN auto off = " + result);
		return result;
	}

	/**
	 * Mirror of getWLANOffTime for automatic power-off, with p_enable, the p_enble fallback and
	 * p_countdown in place of the wireless fields.
	 */
	public static int getPowerOffTime()
	{
		prepareRequests();
		
		int result = 0;
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		boolean enable = false;
		// get "p_enable" item to judge power enable or not
		try {
			Document document = Jsoup
					                .connect(GetVlueURLPath)
					                .header("Cookie", "auth="+AuthString)
					                .get();
			Element element;
			element = document.select("input[name=p_enable]").first();
			// older firmwares use "p_enble"
			if(element == null)
			{
				element = document.select("input[name=p_enble]").first();
				if(element == null)
				{
					// Neither spelling is present, so 0 is returned without the second fetch.
					return result;
				}
				
			}
			// Only the exact value 1 counts as enabled.
			enable = element.attr("value").equals("1");
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("document-IOException=" + e);
		}
		
		if(enable)
		{
			try {
				Document document = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth="+AuthString).get();
				Element element;
				element = document.select("input[name=p_countdown]").first();
				if(element == null)
				{
					return result;
				}
				result = Integer.parseInt(element.attr("value"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("power auto off=" + result);
		return result;
	}

	/**
	 * WLANTime = 0; No WLAN auto off, otherwise WLAN auto off = WLANTime
	 * powerTime = 0; No auto power off, otherwise auto power off = powerTime
	 * @param WLANTime
	 * @param powerTime
	 * @return always true
	 */
	public static boolean setPowerSetting(int WLANTime, int powerTime)
	{
		prepareRequests();
		System.out.println("WLANTime=" + WLANTime + ";powerTime=" + powerTime);

		HttpPost httpRequest = new HttpPost(ApplyPath);
		System.out.println("ApplyPath=" + ApplyPath);
		httpRequest.addHeader("Cookie", "auth="+AuthString);
		
		List <NameValuePair> params = new ArrayList <NameValuePair> ();
		// power_saving_rule, submit_button, action, type and num form the header fields; setWLAN,
		// setDHCP, setLAN and the three set*SecurityWISP methods send the same five with their own
		// rule name and submit_button value.
		params.add(new BasicNameValuePair("power_saving_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "power"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		
		//WLAN
		if (WLANTime == 0)
		{
			// A disabled timer still carries a countdown of 10 alongside enable 0.
			params.add(new BasicNameValuePair("w_enable", "0"));
			params.add(new BasicNameValuePair("w_countdown", "10"));
		} else {
			params.add(new BasicNameValuePair("w_enable", "1"));
			// A non-zero time is sent as the countdown with enable 1, so for example 30 gives
			// w_enable 1 and w_countdown 30.
			params.add(new BasicNameValuePair("w_countdown", String.valueOf(WLANTime)));
		}

		//Power
		if (powerTime == 0)
		{
			params.add(new BasicNameValuePair("p_enable", "0"));
			params.add(new BasicNameValuePair("p_countdown", "10"));
		} else {
			params.add(new BasicNameValuePair("p_enable", "1"));
			params.add(new BasicNameValuePair("p_countdown", String.valueOf(powerTime)));
		}
		
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// The status code is only printed; nothing about the reply changes the result.
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("Status=" + HttpResponseStatus);
			
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		return true;
	}



	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////Update and Get webpage information //////////////////////////////////
	public static HashMap <String, Object> getWLANInfo()
	{
		prepareRequests();
		

		String GetVlueURLPath = DriveWebURL + "/wl_basic.asp";
		System.out.println("GetVlueURLPath=" + GetVlueURLPath);
		HashMap <String, Object> item = new HashMap <String, Object> ();
		String SSIDName = "";
		String password = "";
		String secMode = "";
		
		try {
			Document document = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth="+AuthString).get();
			SSIDName = document.select("input[name=wl0_ssid0_ssid]").first().attr("value");
			System.out.println("SSIDName=" + SSIDName);
			
			Element eleSelect = document.select("select[name=wl0_ssid0_secmode]").first();
			Element eleOption = null;
			eleOption = eleSelect.select("option[selected]").first();
			if (eleOption==null)
			{
				eleOption = eleSelect.select("option[value=disabled]").first();
			}
			secMode = eleOption.attr("value");
			System.out.println("secMode=" + secMode);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Mylog", "document-IOException=" + e);
			return null;
		} 
		
		
		item.put("wl_ssid", SSIDName);
		item.put("wl_security_mode", secMode);
		item.put("wl_password", password);
		
		if (SSIDName.equals(""))
			item = null;
		return item;
	}

	/**
	 * Posts a complete wl_basic form in which radio, mode, power, channel, rate and enable fields
	 * are fixed and only the SSID, security mode and key come from the arguments. Returns true
	 * whether or not the request succeeds; the status code is only printed.
	 */
	public static boolean setWLAN(String ssidName, String secMode, String key)
	{
		prepareRequests();
		
		HttpPost httpRequest = new HttpPost(ApplyPath);
		httpRequest.addHeader("Cookie", "auth="+AuthString);
		
		List <NameValuePair> params = new ArrayList <NameValuePair> ();
		params.add(new BasicNameValuePair("wl0_ssid0_ssid", ssidName));
		params.add(new BasicNameValuePair("wl_basic_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "wl_basic"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		
		params.add(new BasicNameValuePair("wl0_radio_enable", "1"));
		params.add(new BasicNameValuePair("wl0_net_mode", "9"));
		params.add(new BasicNameValuePair("wl0_txpower", "100"));
		params.add(new BasicNameValuePair("wl0_channel", "6"));
		params.add(new BasicNameValuePair("wl0_bisolation_enable", "0"));
		params.add(new BasicNameValuePair("wl0_ssid0_txrate", "0"));
		params.add(new BasicNameValuePair("wl0_ssid0_enable", "1"));
		//disabled
		if (secMode.equals("disabled"))
		{
			params.add(new BasicNameValuePair("wl0_ssid1_hide", "0"));
			params.add(new BasicNameValuePair("wl0_ssid1_wme_enable", "1"));
			params.add(new BasicNameValuePair("wl0_ssid1_isolation_enable", "0"));
			params.add(new BasicNameValuePair("wl0_ssid1_ssid", "ExampleNet2"));
			params.add(new BasicNameValuePair("wl0_ssid1_secmode", "disabled"));
			params.add(new BasicNameValuePair("guest_lan_enable", "0"));
			params.add(new BasicNameValuePair("guest_lan_ipaddr", "192.168.2.1"));
			params.add(new BasicNameValuePair("guest_lan_mask", "24"));
			params.add(new BasicNameValuePair("wl0_ssid0_hide", "0"));
			params.add(new BasicNameValuePair("wl0_ssid0_wme_enable", "1"));
			params.add(new BasicNameValuePair("wl0_ssid0_isolation_enable", "0"));
			params.add(new BasicNameValuePair("wl0_ssid0_secmode", "disabled"));
			params.add(new BasicNameValuePair("wl0_ssid1_txrate", "0"));
			params.add(new BasicNameValuePair("wl0_ssid1_enable", "0"));
		} else {
			params.add(new BasicNameValuePair("wl0_ssid0_hide", "0"));
			params.add(new BasicNameValuePair("wl0_ssid0_wme_enable", "1"));
			params.add(new BasicNameValuePair("wl0_ssid0_isolation_enable", "0"));
			// WEP
			if (secMode.equals("wep"))
			{
				params.add(new BasicNameValuePair("wl0_ssid0_secmode", "wep"));
				params.add(new BasicNameValuePair("wl0_ssid0_keytype", ""));
				params.add(new BasicNameValuePair("wl0_ssid0_encmode", ""));
				params.add(new BasicNameValuePair("wl0_ssid0_key_index", "1"));
				params.add(new BasicNameValuePair("wl0_ssid0_key1", key));
				params.add(new BasicNameValuePair("wl0_ssid0_key2", "AA=="));
				params.add(new BasicNameValuePair("wl0_ssid0_key3", "AA=="));
				params.add(new BasicNameValuePair("wl0_ssid0_key4", "AA=="));
				params.add(new BasicNameValuePair("wl0_ssid1_txrate", "0"));
				params.add(new BasicNameValuePair("wl0_ssid1_enable", "0"));
			} else if (secMode.equals("psk")){
				//WPA-PSK
				params.add(new BasicNameValuePair("wl0_ssid0_secmode", "psk"));
				params.add(new BasicNameValuePair("wl0_ssid0_radius_ipaddr", ""));
				params.add(new BasicNameValuePair("wl0_ssid0_radius_port", "1812"));
				params.add(new BasicNameValuePair("wl0_ssid0_rekey_mode", "disable"));
				params.add(new BasicNameValuePair("wl0_ssid0_rekey_time_interval", ""));
				params.add(new BasicNameValuePair("wl0_ssid0_rekey_pkt_interval", ""));
				params.add(new BasicNameValuePair("wl0_ssid0_session_timeout", "3000"));
				params.add(new BasicNameValuePair("wl0_ssid0_wpacap", "1"));
				params.add(new BasicNameValuePair("wl0_ssid0_key", key));
				params.add(new BasicNameValuePair("wl0_ssid0_crypto", "tkip"));
				params.add(new BasicNameValuePair("wl0_ssid1_txrate", "0"));
				params.add(new BasicNameValuePair("wl0_ssid1_enable", "0"));
			} else if (secMode.equals("psk2")){
			//WPA2-PSK
				params.add(new BasicNameValuePair("wl0_ssid0_secmode", "psk2"));
				params.add(new BasicNameValuePair("wl0_ssid0_radius_ipaddr", ""));
				params.add(new BasicNameValuePair("wl0_ssid0_radius_port", "1812"));
				params.add(new BasicNameValuePair("wl0_ssid0_rekey_mode", "disable"));
				params.add(new BasicNameValuePair("wl0_ssid0_rekey_time_interval", ""));
				params.add(new BasicNameValuePair("wl0_ssid0_rekey_pkt_interval", ""));
				params.add(new BasicNameValuePair("wl0_ssid0_preauth", "0"));
				params.add(new BasicNameValuePair("wl0_ssid0_pmkperiod", "10"));
				params.add(new BasicNameValuePair("wl0_ssid0_session_timeout", "3000"));
				params.add(new BasicNameValuePair("wl0_ssid0_wpacap", "1"));
				params.add(new BasicNameValuePair("wl0_ssid0_key", key));
				params.add(new BasicNameValuePair("wl0_ssid0_crypto", "aes"));
				params.add(new BasicNameValuePair("wl0_ssid1_txrate", "0"));
				params.add(new BasicNameValuePair("wl0_ssid1_enable", "0"));
			}
			
		}

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("SettingDHCP Status=" + HttpResponseStatus);
			
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		return true;
	}
	
	/** get all saved WISP
	 * @return Map <String, HashMap <String, String> > = Map <BSSID, item <key, value> >
	 */
	public static HashMap <String, HashMap <String, String>> getSavedWisp()
	{
		prepareRequests();
		
		HashMap <String, HashMap <String, String> > items = new HashMap <String, HashMap <String, String> > ();
		try {
			HttpPost httpRequest = null;
			httpRequest = new HttpPost(WanPath);
			System.out.println("WanPath=" + WanPath);
			httpRequest.addHeader("Cookie", "auth="+AuthString);
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest); //取得HTTP response
			
			String ResponseContent = EntityUtils.toString(httpResponse.getEntity());
			// The marker "SavedWispData =" is 15 characters, so startIndex falls just past the
			// equals sign, and adding 2 to the index of "}];" keeps "}]" and drops the semicolon,
			// leaving a JSON array. If either marker is absent, the substring throws or is not
			// valid JSON, and the method returns what it has collected, which is empty.
			int startIndex = ResponseContent.indexOf("SavedWispData =") + 15;
			int endIndex = ResponseContent.indexOf("}];") + 2;
			String jsonString = ResponseContent.substring(startIndex, endIndex);
			
	        try {
	        	 
	            // The JSON array is walked in order; a missing field makes getString throw
	            // JSONException, which ends the loop and keeps only the entries already added.
	            JSONArray jArray = new JSONArray(jsonString);
	            for (int i = 0; i < jArray.length(); i++) {
	                JSONObject json_data = jArray.getJSONObject(i);
	 
	                String ssid = json_data.getString("SSID");
	                String bssid = json_data.getString("BSSID");
	                String secMode = json_data.getString("SecMode");
	                String enable = json_data.getString("Enable");
	                String wiFiWan = json_data.getString("WiFiWan");
	                System.out.println("ssid=" + ssid + ", bssid=" + bssid + ", secMode=" + secMode +
	                		", enable=" + enable + ", wiFiWan=" + wiFiWan);
	                
	                // Entries with an empty BSSID are skipped; because the map is keyed by BSSID,
	                // a later entry with the same BSSID replaces an earlier one.
	                if(!bssid.equals(""))
	                {
	                	HashMap <String, String> item = new HashMap <String, String> ();
	                	
	                	item.put("wisp_ssid", ssid);
	                	item.put("wisp_bssid", bssid);
	                	item.put("wisp_security_mode", secMode);
	                	item.put("wisp_enable", enable);
	                	item.put("wisp_wifi_wan", wiFiWan);

	                	items.put(bssid, item);
	                }
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return items;
	}

	/**
	 * Reads the upstream network settings from wl_apcli.asp, choosing the security mode the same
	 * way getWLANInfo does. Returns null on any exception, a missing element included.
	 */
	public static HashMap <String, Object> getWISPInfo()
	{
		prepareRequests();
		

		String GetVlueURLPath = DriveWebURL + "/wl_apcli.asp";
		HashMap <String, Object> item = new HashMap <String, Object> ();

		String ssid = "";
		String bssid = "";
		String secMode = "";
		String key = "";
		
		try {
			Document document = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth="+AuthString).get();
			ssid = document.select("input[name=wl0_apcli0_ssid]").first().attr("value");
			System.out.println("ssid=" + ssid);
			bssid = document.select("input[name=wl0_apcli0_bssid]").first().attr("value");
			System.out.println("bssid=" + bssid);
			
			Element eleSelect = document.select("select[name=wl0_apcli0_secmode]").first();
			Element eleOption = null;
			
			eleOption = eleSelect.select("option[selected]").first();
			if (eleOption==null)
			{
				eleOption = eleSelect.select("option[value=disabled]").first();
			}
			
			secMode = eleOption.attr("value");
			System.out.println("secMode=" + secMode);
			if(!secMode.equals("disabled"))
			{
				System.out.println("!secMode.equals(disabled)");
				System.out.println("key inputs=" + document.select("input[name=wl0_apcli0_key]").size());
				// the key is not read back, it stays ""
			}
			System.out.println("key=" + key);
			item.put("wisp_ssid", ssid);
			item.put("wisp_bssid", bssid);
			item.put("wisp_security_mode", secMode);
			// wisp_key is always the empty string here, because the key input is only counted
			// above.
			item.put("wisp_key", key);
			
		} catch (Exception e) {
			e.printStackTrace();
			item = null;
		} 
		return item;
	}
	
	/**
	 * Builds the list of upstream networks for display. It first reads the joined network and the
	 * saved ones, then asks the survey endpoint for a scan; each scanned entry becomes a map with
	 * channel, SSID, BSSID, security mode, signal, wireless mode, extension channel and an icon
	 * chosen by signal. Entries with a blank SSID are dropped, saved BSSIDs get wisp_saved, and
	 * the joined network gets wisp_connected and is moved to the front. On a network or JSON error
	 * the list is returned as built so far.
	 */
	public static ArrayList <HashMap <String, Object>> getAllWISP()
	{
		prepareRequests();
		
		ArrayList <HashMap <String, Object> > WispList = new ArrayList <HashMap <String, Object> > ();

		HashMap <String, Object> target = getTargetWireless();
		// getTargetWireless always fills both keys with non-null strings, so these toString calls
		// do not meet null.
		String targetSSID = target.get("ssid").toString().trim();
		String targetBSSID = target.get("bssid").toString().trim();
		
		//Add Saved Wireless info
		HashMap <String, HashMap <String, String> > savedWisp = getSavedWisp();
		
		try {
			HttpPost httpRequest = null;
			httpRequest = new HttpPost(SurveyPath);
			System.out.println("GetPath=" + SurveyPath);
			httpRequest.addHeader("Cookie", "auth="+AuthString);
			List <NameValuePair> params = new ArrayList <NameValuePair> ();
			// The survey request is sent with action Update.
			params.add(new BasicNameValuePair("action", "Update"));
			
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest); //取得HTTP response
			String ResponseContent = EntityUtils.toString(httpResponse.getEntity());
			// The reply is a JSON object whose msg string holds every scanned network: entries
			// separated by | and fields within an entry separated by ^.
			JSONObject jsonObject = new JSONObject(ResponseContent);
			System.out.println("ResponseContent=" + ResponseContent);

			String WispList_tmp = jsonObject.get("msg").toString();
			if (!WispList_tmp.equals(""))
			{
				Log.d("Mylog", "WispList_tmp=" + WispList_tmp);
				
				// | and ^ are regex metacharacters, hence the backslash escapes passed to split.
				String EveryWisp[] = WispList_tmp.split("\\|");
				System.out.println("EveryWisp=" + EveryWisp.toString());
				for (int i = 0; i < EveryWisp.length; i ++)
				{
					String WispItem_tmp[] = EveryWisp[i].split("\\^");
					System.out.println("numOfField=" + WispItem_tmp.length);
					int j = 0;
					
					String Channel = "";
					String SSID = "";
					String BssID = "";
					String SecurityMode = "";
					String Signal = "0";
					String WirelessMode = "";
					String Extch = "";
					
					// The first field is always the channel; the fields after it are rejoined into
					// the SSID until a 17-character field, the length of a colon-separated BSSID,
					// is reached. For fields 6, My, Net and then a 17-character BSSID, the loop
					// adds My, sees that Net is 3 characters long, appends ^Net, stops before the
					// BSSID and leaves SSID as My^Net.
					Channel = WispItem_tmp[j ++];
					System.out.println("Channel=" + Channel);
					// We use the Bssid length to get the correct SSID and Bssid, MP version has this problem.
					while(j < WispItem_tmp.length)
					{
						SSID += (j > 1 ? "^" : "") + WispItem_tmp[j ++];
						if (j >= WispItem_tmp.length || WispItem_tmp[j].length() == 17)
						{
							break;
						}
					}
					System.out.println("SSID=" + SSID);
					
					// Each remaining field is taken only if present, so a short entry keeps the
					// empty defaults and Signal stays "0".
					if (j < WispItem_tmp.length) BssID = WispItem_tmp[j ++];
					System.out.println("BssID=" + BssID);
					if (j < WispItem_tmp.length) SecurityMode = WispItem_tmp[j ++];
					System.out.println("SecurityMode=" + SecurityMode);
					if (j < WispItem_tmp.length) Signal = WispItem_tmp[j ++];
					// An empty signal field becomes "0" so the integer parses below never see an
					// empty string.
					if(Signal.equals("")) Signal = "0";
					System.out.println("Signal=" + Signal);
					if (j < WispItem_tmp.length) WirelessMode = WispItem_tmp[j ++];
					System.out.println("WirelessMode=" + WirelessMode);
					//Because the FW missed Extch(exchannel), we must check the WiFiList length
					if (j < WispItem_tmp.length) Extch = WispItem_tmp[j ++];
					System.out.println("Extch=" + Extch);
					HashMap <String, Object> WispItem = new HashMap <String, Object> ();
					WispItem.put("wisp_channel", Channel);
					WispItem.put("wisp_ssid", SSID);
					WispItem.put("wisp_bssid", BssID);
					WispItem.put("wisp_security_mode", SecurityMode);
					WispItem.put("wisp_signal", Signal);
					WispItem.put("wisp_wireless_mode", WirelessMode);
					WispItem.put("wisp_extch", Extch);
					
					// To calculate Signal and set image
					if (Integer.parseInt(Signal) >= 76 && Integer.parseInt(Signal) <= 100)
					{
						WispItem.put("wisp_img", R.drawable.m_a_internet_connection_wavelevel1);
					} else
					
					if (Integer.parseInt(Signal) >= 51 && Integer.parseInt(Signal) <= 75)
					{
						WispItem.put("wisp_img", R.drawable.m_a_internet_connection_wavelevel2);
					} else
					
					if (Integer.parseInt(Signal) >= 26 && Integer.parseInt(Signal) <= 50)
					{
						WispItem.put("wisp_img", R.drawable.m_a_internet_connection_wavelevel3);
					} else 
					{
						WispItem.put("wisp_img", R.drawable.m_a_internet_connection_wavelevel4);
					}
						
					// Matching is by BSSID alone; a scanned entry without a BSSID never matches,
					// because getSavedWisp skips empty BSSIDs.
					if(savedWisp.get(BssID) != null)
					{
						WispItem.put("wisp_saved", true);
					}
					if(!SSID.trim().equals(""))
					{
						// The trimmed SSID and BSSID must both equal the joined network's. add(0,
						// ...) puts it first while the other entries keep scan order.
						if(SSID.trim().equals(targetSSID)
						&& BssID.trim().equals(targetBSSID))
						{
							WispItem.put("wisp_connected", true);
							WispList.add(0, WispItem);
						} else {
							WispList.add(WispItem);
						}
					}
				}
			}
					
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			Log.d("Mylog", "JSONException=" + e);
			e.printStackTrace();
		}
			
			
		return WispList;
	}

	/**
	 * Saves and applies an upstream network taken from a getAllWISP item, using its SSID, BSSID,
	 * channel and extension channel trimmed. item must hold all four keys with non-null values, or
	 * toString throws NullPointerException. secMode is compared ignoring case but sent exactly as
	 * given. Returns true whether or not the request succeeds.
	 */
	public static boolean setWISPNew(HashMap <String, Object> item, String secMode, String key, String encryptMethod)
	{
		System.out.println("setWISPNew");
		
		String ssid = item.get("wisp_ssid").toString().trim();
		String bssid = item.get("wisp_bssid").toString().trim();
		String channel = item.get("wisp_channel").toString().trim();
		String extch = item.get("wisp_extch").toString().trim();
		
		// An empty key is replaced by the literal AA==, the same value sent in the unused key
		// slots, so no key field is sent empty.
		if(key.equals("")) key = "AA==";
		
		System.out.println("wisp_ssid=" + ssid);
		System.out.println("wisp_bssid=" + bssid);
		System.out.println("wisp_channel=" + channel);
		System.out.println("wisp_extch=" + extch);
		System.out.println("secMode=" + secMode);
		System.out.println("key=***");
		System.out.println("encryptMethod=" + encryptMethod);
		
		prepareRequests();
		
		HttpPost httpRequest = new HttpPost(ApplyPath);
		System.out.println("ApplyPath=" + ApplyPath);
		httpRequest.addHeader("Cookie", "auth="+AuthString);
		
		List <NameValuePair> params = new ArrayList <NameValuePair> ();
		params.add(new BasicNameValuePair("access_type", "Apps"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("submit_button", "save"));
		params.add(new BasicNameValuePair("wisp_swap_rule", ""));
		
		//Base setting
		params.add(new BasicNameValuePair("wl0_apcli0_ssid", ssid));
		params.add(new BasicNameValuePair("wl0_apcli0_bssid", bssid));
		params.add(new BasicNameValuePair("wl0_channel", channel));
		params.add(new BasicNameValuePair("wl0_extcha", extch));
		
		params.add(new BasicNameValuePair("wl0_apcli0_key2", "AA=="));
		params.add(new BasicNameValuePair("wl0_apcli0_key3", "AA=="));
		params.add(new BasicNameValuePair("wl0_apcli0_key4", "AA=="));
		params.add(new BasicNameValuePair("wl0_apcli0_key_index", "1"));
		params.add(new BasicNameValuePair("wl0_apcli0_secmode", secMode));
		//None / WEP / WPA keys
		if (secMode.equalsIgnoreCase("disabled"))
		{
			// disabled and wep both send tkip as crypto; wep carries the key in slot 1, while
			// every other mode carries it in the WPA key field together with encryptMethod.
			params.add(new BasicNameValuePair("wl0_apcli0_key1", "AA=="));
			params.add(new BasicNameValuePair("wl0_apcli0_key", "AA=="));
			params.add(new BasicNameValuePair("wl0_apcli0_crypto", "tkip"));
		} else if (secMode.equalsIgnoreCase("wep")){
			params.add(new BasicNameValuePair("wl0_apcli0_key1", key));
			params.add(new BasicNameValuePair("wl0_apcli0_key", "AA=="));
			params.add(new BasicNameValuePair("wl0_apcli0_crypto", "tkip"));
		} else {
			params.add(new BasicNameValuePair("wl0_apcli0_key1", "AA=="));
			params.add(new BasicNameValuePair("wl0_apcli0_key", key));
			params.add(new BasicNameValuePair("wl0_apcli0_crypto", encryptMethod));
		}
		// Logs every parameter but masks the values whose name contains _key, which covers key,
		// key1 to key4 and key_index.
		for(NameValuePair nameValuePair : params)
		{
			// key values are not printed
			System.out.println(nameValuePair.getName() + "=" + (nameValuePair.getName().contains("_key") ? "***" : nameValuePair.getValue()));
		}
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("setWISPNew Status=" + HttpResponseStatus);
			
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		return true;
	}
	
	/** fogetWISP
	 * @param ssid
	 * @param bssid
	 * @return true once the request was sent; use the UI to check that it was really forgotten
	 */
	public static boolean fogetWISP(String ssid, String bssid)
	{
		boolean isFogetSuccess = false;
		
		System.out.println("fogetWISP");
		System.out.println("ssid=" + ssid);
		System.out.println("bssid=" + bssid);
		
		prepareRequests();
		
		HttpPost httpRequest = new HttpPost(ApplyPath);
		System.out.println("ApplyPath=" + ApplyPath);
		httpRequest.addHeader("Cookie", "auth="+AuthString);
		
		List <NameValuePair> params = new ArrayList <NameValuePair> ();
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("submit_button", "forget"));
		params.add(new BasicNameValuePair("wisp_swap_rule", ""));
		params.add(new BasicNameValuePair("wl0_apcli0_ssid", ssid));
		params.add(new BasicNameValuePair("wl0_apcli0_bssid", bssid));
		
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("Status=" + HttpResponseStatus);
			// Set as soon as execute returns, without looking at the status code, so true means a
			// reply came back, not that the device accepted it.
			isFogetSuccess = true;
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isFogetSuccess;
	}

	/**
	 * Switches the WAN side to wisp mode and joins the item's network with security disabled,
	 * using the wan form rather than the save form of setWISPNew. It has the same item
	 * precondition as setWISPNew, but the values are sent untrimmed. Returns true whether or not
	 * the request succeeds.
	 */
	public static boolean setNoneSecurityWISP(HashMap <String, Object> item)
	{
		System.out.println("setNoneSecurityWISP");
		
		String SSID = item.get("wisp_ssid").toString();
		String BssID = item.get("wisp_bssid").toString();
		String Channel = item.get("wisp_channel").toString();
		String Extch = item.get("wisp_extch").toString();
		
		System.out.println("SSID=" + SSID);
		System.out.println("BssID=" + BssID);
		System.out.println("Channel=" + Channel);
		System.out.println("Extch=" + Extch);
		
		prepareRequests();
		
		HttpPost httpRequest = new HttpPost(ApplyPath);
		System.out.println("ApplyPath=" + ApplyPath);
		httpRequest.addHeader("Cookie", "auth="+AuthString);
		
		List <NameValuePair> params = new ArrayList <NameValuePair> ();
		params.add(new BasicNameValuePair("wan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "wan"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		//Apply from Item
		params.add(new BasicNameValuePair("wan0_now_proto", "wisp"));
		params.add(new BasicNameValuePair("wan0_enable", "1"));
		params.add(new BasicNameValuePair("wan0_proto", "wisp"));
		params.add(new BasicNameValuePair("wan0_mtu", "1500"));
		params.add(new BasicNameValuePair("wl0_apcli0_ssid", SSID));
		params.add(new BasicNameValuePair("wl0_apcli0_bssid", BssID));
		params.add(new BasicNameValuePair("wl0_channel", Channel));
		params.add(new BasicNameValuePair("wl0_extcha", Extch));
		//None
		params.add(new BasicNameValuePair("wl0_apcli0_secmode", "disabled"));
		//remain
		params.add(new BasicNameValuePair("wan0_vpnc_enable", "0"));
		params.add(new BasicNameValuePair("wan0_stp", "0"));
		params.add(new BasicNameValuePair("wanupnp_enable", "1"));
		params.add(new BasicNameValuePair("action", "Apply"));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("NoneSecurity Status=" + HttpResponseStatus);
			
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Same wan form as setNoneSecurityWISP, but with secmode wep, key index 1, the given key in
	 * slot 1 and the literal AA== in slots 2 to 4. Returns true whether or not the request
	 * succeeds.
	 */
	public static boolean setWEPSecurityWISP(HashMap <String, Object> item, String key)
	{
		System.out.println("setWEPSecurityWISP");
		
		String SSID = item.get("wisp_ssid").toString();
		String BssID = item.get("wisp_bssid").toString();
		String Channel = item.get("wisp_channel").toString();
		String Extch = item.get("wisp_extch").toString();
		
		System.out.println("SSID=" + SSID);
		System.out.println("BssID=" + BssID);
		System.out.println("Channel=" + Channel);
		System.out.println("Extch=" + Extch);
		
		prepareRequests();
		
		HttpPost httpRequest = new HttpPost(ApplyPath);
		System.out.println("ApplyPath=" + ApplyPath);
		httpRequest.addHeader("Cookie", "auth="+AuthString);
		
		List <NameValuePair> params = new ArrayList <NameValuePair> ();
		params.add(new BasicNameValuePair("wan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "wan"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		//Apply from Item
		params.add(new BasicNameValuePair("wan0_now_proto", "wisp"));
		params.add(new BasicNameValuePair("wan0_enable", "1"));
		params.add(new BasicNameValuePair("wan0_proto", "wisp"));
		params.add(new BasicNameValuePair("wan0_mtu", "1500"));
		params.add(new BasicNameValuePair("wl0_apcli0_ssid", SSID));
		params.add(new BasicNameValuePair("wl0_apcli0_bssid", BssID));
		params.add(new BasicNameValuePair("wl0_channel", Channel));
		params.add(new BasicNameValuePair("wl0_extcha", Extch));
		//Key
		params.add(new BasicNameValuePair("wl0_apcli0_secmode", "wep"));
		params.add(new BasicNameValuePair("wl0_apcli0_key_index", "1"));
		params.add(new BasicNameValuePair("wl0_apcli0_key1", key));
		params.add(new BasicNameValuePair("wl0_apcli0_key2", "AA=="));
		params.add(new BasicNameValuePair("wl0_apcli0_key3", "AA=="));
		params.add(new BasicNameValuePair("wl0_apcli0_key4", "AA=="));
		//remain
		params.add(new BasicNameValuePair("wan0_vpnc_enable", "0"));
		params.add(new BasicNameValuePair("wan0_stp", "0"));
		params.add(new BasicNameValuePair("wanupnp_enable", "1"));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("WEPSecurity Status=" + HttpResponseStatus);
			
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	
	/**
	 * The API issue, only support WPA and WPA2-PSK, don't support WPA/WPA2 mixed mode.
	 */
	public static boolean setWPAPSKSecurityWISP(HashMap <String, Object> item, String secMode, String encryptMethod, String key)
	{
		System.out.println("setWPAPSKSecurityWISP");
		
		String SSID = item.get("wisp_ssid").toString();
		String BssID = item.get("wisp_bssid").toString();
		String Channel = item.get("wisp_channel").toString();
		String Extch = item.get("wisp_extch").toString();
		
		System.out.println("SSID=" + SSID);
		System.out.println("BssID=" + BssID);
		System.out.println("Channel=" + Channel);
		System.out.println("Extch=" + Extch);
		
		prepareRequests();
		
		HttpPost httpRequest = new HttpPost(ApplyPath);
		System.out.println("ApplyPath=" + ApplyPath);
		httpRequest.addHeader("Cookie", "auth="+AuthString);
		

		List <NameValuePair> params = new ArrayList <NameValuePair> ();
		params.add(new BasicNameValuePair("wan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "wan"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		//Update from UI
		params.add(new BasicNameValuePair("wan0_enable", "1"));
		params.add(new BasicNameValuePair("wan0_mtu", "1500"));
		params.add(new BasicNameValuePair("wan0_vpnc_enable", "0"));
		params.add(new BasicNameValuePair("wan0_stp", "0"));
		params.add(new BasicNameValuePair("wanupnp_enable", "1"));
		//Set Key and encryption method
		params.add(new BasicNameValuePair("wl0_apcli0_key", key));
		params.add(new BasicNameValuePair("wl0_apcli0_crypto", encryptMethod));
		
		//Apply from Item
		params.add(new BasicNameValuePair("wan0_now_proto", "wisp"));
		params.add(new BasicNameValuePair("wan0_proto", "wisp"));
		params.add(new BasicNameValuePair("wl0_apcli0_ssid", SSID));
		params.add(new BasicNameValuePair("wl0_apcli0_bssid", BssID));
		params.add(new BasicNameValuePair("wl0_channel", Channel));
		params.add(new BasicNameValuePair("wl0_extcha", Extch));
		//Key, here security mode should be different from each other
		params.add(new BasicNameValuePair("wl0_apcli0_secmode", secMode));
		
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("WPAPSKSecurity Status=" + HttpResponseStatus);
			
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Reads DHCP start, lease, DNS type and two DNS addresses, first from the status page and, if
	 * anything there throws, including a missing input, again from dhcp.asp using the dhcp0_ names
	 * and select options. The fallback overwrites keys the first attempt had already written. A
	 * failure in the fallback is only logged, so the map can be empty or partial but is never
	 * null.
	 */
	public static HashMap <String, Object> getDHCPInfo()
	{
		prepareRequests();
		
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		System.out.println("GetVlueURLPath=" + GetVlueURLPath);
		
		HashMap <String, Object> item = new HashMap <String, Object> ();
		String dhcpStart = "";
		String dhcpLease = "";
		String dnsType = "";
		String dnsDns1 = "";
		String dnsDns2 = "";
		try {
			Document document = Jsoup
					                .connect(GetVlueURLPath)
					                .header("Cookie", "auth="+AuthString)
					                .get();
			Element eleInput = null;
			
			
			eleInput = document.select("input[name=dhcp_start]").first();
			dhcpStart = eleInput.attr("value");
			System.out.println("dhcpStart=" + dhcpStart);
			// The start address is stored under the key dpcp_start, and the fallback uses the same
			// key.
			item.put("dpcp_start", dhcpStart);
			
			eleInput = document.select("input[name=dhcp_lease]").first();
			dhcpLease = eleInput.attr("value");
			System.out.println("dhcpLease=" + dhcpLease);
			item.put("dhcp_lease", dhcpLease);
			
			eleInput = document.select("input[name=dns_type]").first();
			dnsType = eleInput.attr("value");
			System.out.println("dnsType=" + dnsType);
			item.put("dns_type", dnsType);
			
			eleInput = document.select("input[name=dns_addr1]").first();
			dnsDns1 = eleInput.attr("value");
			System.out.println("dnsDns1=" + dnsDns1);
			item.put("dns_dns1", dnsDns1);
			
			eleInput = document.select("input[name=dns_addr2]").first();
			dnsDns2 = eleInput.attr("value");
			System.out.println("dnsDns2=" + dnsDns2);
			item.put("dns_dns2", dnsDns2);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Mylog", "document-IOException=" + e);
			
			// fall back to the DHCP settings page
			String UrlPath = DriveWebURL + "/dhcp.asp";
			try {
				Document document = Jsoup
						                .connect(UrlPath)
						                .header("Cookie", "auth="+AuthString)
						                .get();
				Element eleSelect = null;
				Element eleOption = null;
				Element eleInput = null;
				
				
				eleInput = document.select("input[name=dhcp0_start]").first();
				dhcpStart = eleInput.attr("value");
				System.out.println("dhcpStart=" + dhcpStart);
				item.put("dpcp_start", dhcpStart);
				
				eleSelect = document.select("select[name=dhcp0_lease]").first();
				eleOption = eleSelect.select("option[selected]").first();
				// When no option is marked selected, the select's own value attribute is used,
				// which Jsoup returns as the empty string when it is absent.
				if (eleOption!=null)
				{
					dhcpLease = eleOption.attr("value");
				} else {
					dhcpLease = eleSelect.attr("value");
				}
				System.out.println("dhcpLease=" + dhcpLease);
				item.put("dhcp_lease", dhcpLease);
				
				eleSelect = document.select("select[name=dhcp0_dnstype]").first();
				eleOption = eleSelect.select("option[selected]").first();
				if (eleOption!=null)
				{
					dnsType = eleOption.attr("value");
				} else {
					dnsType = eleSelect.attr("value");
				}
				
				System.out.println("dnsType=" + dnsType);
				item.put("dns_type", dnsType);
				
				eleInput = document.select("input[name=dhcp0_dnsaddr1]").first();
				dnsDns1 = eleInput.attr("value");
				System.out.println("dnsDns1=" + dnsDns1);
				item.put("dns_dns1", dnsDns1);
				
				eleInput = document.select("input[name=dhcp0_dnsaddr2]").first();
				dnsDns2 = eleInput.attr("value");
				System.out.println("dnsDns2=" + dnsDns2);
				item.put("dns_dns2", dnsDns2);
				
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return item;
	}
	
	/**
	 * @param dnsType	"dnsrelay": DNS relay; anything else: custom DNS with dns1 and dns2
	 * @return always true
	 */
	public static boolean setDHCP(String dhcpStart, String dnsType, String dns1, String dns2)
	{
		//DHCP
		System.out.println("setDHCP");
		System.out.println("dhcpStart=" + dhcpStart);
		System.out.println("dnsType=" + dnsType);
		System.out.println("dns1=" + dns1);
		System.out.println("dns2=" + dns2);
		
		prepareRequests();
		
		HttpPost httpRequest = new HttpPost(ApplyPath);
		System.out.println("ApplyPath=" + ApplyPath);
		httpRequest.addHeader("Cookie", "auth="+AuthString);
		
		List <NameValuePair> params = new ArrayList <NameValuePair> ();
		params.add(new BasicNameValuePair("dhcp_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "dhcp"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		//remain
		params.add(new BasicNameValuePair("dhcp0_enable", "1"));
		//from item
		params.add(new BasicNameValuePair("dhcp0_start", dhcpStart));
		// Pool size 10, lease 43200 and domain lan are fixed; only the start address and the DNS
		// settings come from the arguments.
		params.add(new BasicNameValuePair("dhcp0_num", "10"));
		//remain
		params.add(new BasicNameValuePair("dhcp0_lease", "43200"));
		params.add(new BasicNameValuePair("dhcp0_domain", "lan"));
		//DNS type & addr
		if (dnsType.equalsIgnoreCase("dnsrelay"))
		{
			System.out.println("dnsrelay");
			params.add(new BasicNameValuePair("dhcp0_dnstype", "dnsrelay"));
			params.add(new BasicNameValuePair("dhcp0_dnsaddr1", ""));
			params.add(new BasicNameValuePair("dhcp0_dnsaddr2", ""));
		} else {
			System.out.println("manual");
			params.add(new BasicNameValuePair("dhcp0_dnstype", "custom"));
			params.add(new BasicNameValuePair("dhcp0_dnsaddr1", dns1));
			params.add(new BasicNameValuePair("dhcp0_dnsaddr2", dns2));
		}
		
		//remain
		params.add(new BasicNameValuePair("dhcp0_wins", ""));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("setDHCP Status=" + HttpResponseStatus);
			
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	

	
	/**
	 * Reads the LAN address and netmask from the status page and falls back to lan.asp when
	 * anything there throws. The fallback reads the mask from the selected option of
	 * lan0_static_mask, or from the select's value when none is selected, and catches only
	 * IOException. When it returns, the map is never null but may be empty or partial.
	 */
	public static HashMap <String, Object> getLANInfo()
	{
		prepareRequests();
		
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";
		System.out.println("GetVlueURLPath=" + GetVlueURLPath);

		HashMap <String, Object> item = new HashMap <String, Object> ();
		String address = "";
		String netmask = "";
		
		try {
			Document document = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth="+AuthString).get();
			address = document.select("input[name=lan0_ipaddr]").first().attr("value");
			System.out.println("address=" + address);
			item.put("lan_address", address);
			netmask = document.select("input[name=lan0_mask]").first().attr("value");
			System.out.println("netmask=" + netmask);
			item.put("lan_netmask", netmask);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Mylog", "document-IOException=" + e);
			
			// fall back to the LAN settings page
			String UrlPath = DriveWebURL + "/lan.asp";
			
			try {
				Document document = Jsoup.connect(UrlPath).header("Cookie", "auth="+AuthString).get();
				address = document.select("input[name=lan0_static_ipaddr]").first().attr("value");
				System.out.println("address=" + address);
				item.put("lan_address", address);
				
				Element eleSelect = document.select("select[name=lan0_static_mask]").first();
				Element eleOption = null;
				eleOption = eleSelect.select("option[selected]").first();
				
				if (eleOption!=null)
				{
					netmask = eleOption.attr("value");
				} else {
					netmask = eleSelect.attr("value");
				}
				System.out.println("netmask=" + netmask);
				item.put("lan_netmask", netmask);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			
			
		}
		return item;
	}
	
	/**
	 * Sets the LAN address with a fixed mask of 24, no gateway, and the same address as DNS
	 * server. Returns true whether or not the request succeeds.
	 */
	public static boolean setLAN(String address)
	{
		System.out.println("setLAN");
		prepareRequests();
		
		HttpPost httpRequest = new HttpPost(ApplyPath);
		System.out.println("ApplyPath=" + ApplyPath);
		httpRequest.addHeader("Cookie", "auth="+AuthString);
		
		List <NameValuePair> params = new ArrayList <NameValuePair> ();
		params.add(new BasicNameValuePair("lan_rule", ""));
		params.add(new BasicNameValuePair("submit_button", "lan"));
		params.add(new BasicNameValuePair("action", "Apply"));
		params.add(new BasicNameValuePair("type", ""));
		params.add(new BasicNameValuePair("num", ""));
		params.add(new BasicNameValuePair("lan0_enable", "1"));
		params.add(new BasicNameValuePair("lan0_static_ipaddr", address));
		params.add(new BasicNameValuePair("lan0_static_mask", "24"));
		params.add(new BasicNameValuePair("lan0_static_gateway", ""));
		params.add(new BasicNameValuePair("lan0_static_dns", address));
		params.add(new BasicNameValuePair("lan0_static_wins", ""));
		params.add(new BasicNameValuePair("lan0_stp", "0"));
		params.add(new BasicNameValuePair("lan0_mtu", "1500"));
		params.add(new BasicNameValuePair("lan0_weight", "1"));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = (new DefaultHttpClient()).execute(httpRequest);
			int HttpResponseStatus = httpResponse.getStatusLine().getStatusCode();
			System.out.println("setLAN Status=" + HttpResponseStatus);
			
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Reads WAN address, netmask, DNS and gateway from the status page.
	 */
	public static HashMap <String, Object> getWANInfo()
	{
		prepareRequests();
		
		String GetVlueURLPath = DriveWebURL + "/togo_value.asp";

		System.out.println("GetVlueURLPath=" + GetVlueURLPath);

		HashMap <String, Object> item = new HashMap <String, Object> ();

		String address = "";
		String netmask = "";
		String dns = "";
		String gateway = "";
		
		try {
			Document document = Jsoup.connect(GetVlueURLPath).header("Cookie", "auth="+AuthString).get();
			address = document.select("input[name=wan0_ipaddr]").first().attr("value");
			System.out.println("address=" + address);
			item.put("wan_address", address);
			
			netmask = document.select("input[name=wan0_mask]").first().attr("value");
			System.out.println("netmask=" + netmask);
			item.put("wan_netmask", netmask);
			
			dns = document.select("input[name=wan0_dns]").first().attr("value");
			System.out.println("dns=" + dns);
			item.put("wan_dns", dns);
			
			gateway = document.select("input[name=wan0_gateway]").first().attr("value");
			System.out.println("gateway=" + gateway);
			item.put("wan_gateway", gateway);
			
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("document-IOException=" + e);
			// Any exception, a missing input included, discards the values already read and
			// returns null rather than a partial map.
			item = null;
		} 
		
		return item;
	}
}
