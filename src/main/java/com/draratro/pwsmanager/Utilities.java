package com.draratro.pwsmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.pwsmanager.thumnail.ThumbnailsLoader;
import com.draratro.pwsmanager.utils.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.DigestScheme;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.CopyMethod;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Node;

/**
 * Shared helpers: the device's address and its WebDAV file server (port 8081, Digest auth with
 * Device.Username / Device.Password), the phone's files, images, text checks, assets and
 * firmware. WebDAV helpers take URLs that may be raw, encoded or mixed (see encode), and paths
 * starting with "/" are taken as paths on the device.
 */
public class Utilities
{
	// ---------------------------------------------------------------- the device's address

	public static String HostName = "192.168.40.1";
	public static String HostPort = "8081";
	public static String baseURI = "http://" + HostName + ":" + HostPort;
	public static boolean notFoundAirDriveFlag = false;
	public static boolean isSearchedDrive = false;

	/** The memory card and the USB drive are these two top folders of the WebDAV server. */
	public static final String CARD_BASE = "/SD";
	public static final String USB_BASE = "/USB";

	/** Set to stop a running transfer or asset copy; each new transfer clears it. */
	public static volatile boolean stopThreadFlag = false;

	public static void setBaseURI()
	{
		baseURI = "http://" + HostName + ":" + HostPort;
	}

	/**
	 * The Wi-Fi address (WifiInfo.getIpAddress(), lowest byte first) with host part 1, e.g.
	 * 192.168.40.23 gives 192.168.40.1.
	 */
	public static InetAddress intToDefaultGateway(int ipAddress) throws UnknownHostException
	{
		byte[] bytes = new byte[] { (byte) (ipAddress & 0xff), (byte) ((ipAddress >> 8) & 0xff),
				(byte) ((ipAddress >> 16) & 0xff), 1 };
		return InetAddress.getByAddress(bytes);
	}

	// ---------------------------------------------------------------- the phone's files

	public static String SDDIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String MOSRA_CACHE_NAME = "/mosra_cache";
	public static final String MOSRA_HELP_NAME = "/mosra_help";
	public static final String MOSRA_THUMBNAILS_NAME = "/thumbnails";
	public static String MOSRA_CACHE = SDDIR + "/Android/data/com.draratro.pwsmanager/cache" + MOSRA_CACHE_NAME;
	public static String MOSRA_HELP = SDDIR + "/Android/data/com.draratro.pwsmanager/cache" + MOSRA_HELP_NAME;
	public static String MOSRA_THUMBNAILS = MOSRA_CACHE + MOSRA_THUMBNAILS_NAME;

	// ---------------------------------------------------------------- images

	public static int THUMBNAIL_SIZE = 53;
	public static final long MEGABYTE = 1024L * 1024L;
	/** decreaseImage shrinks until both sides are at most this many pixels. */
	private static final int DECREASED_IMAGE_SIZE = 1024;

	// ================================================================ WebDAV client

	private static HttpClient httpClient;
	/** The Digest challenge of the last authenticated request, sent ahead with uploads. */
	private static DigestScheme digestScheme;
	private static final Object uploadLock = new Object();
	private static PutMethod runningUpload;
	private static UploadRequestEntity runningEntity;

	private static synchronized HttpClient getClient()
	{
		if (httpClient == null)
		{
			MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
			HttpConnectionManagerParams params = manager.getParams();
			params.setDefaultMaxConnectionsPerHost(8);
			params.setMaxTotalConnections(16);
			params.setConnectionTimeout(5000);
			params.setSoTimeout(30000);
			httpClient = new HttpClient(manager);
		}
		httpClient.getState().setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(Device.Username, Device.Password));
		return httpClient;
	}

	private static int execute(HttpMethod method) throws IOException
	{
		int status = getClient().executeMethod(method);
		AuthScheme scheme = method.getHostAuthState().getAuthScheme();
		if (scheme instanceof DigestScheme && scheme.isComplete())
			digestScheme = (DigestScheme) scheme;
		return status;
	}

	/** A device path ("/SD/a") gets baseURI in front; full URLs are kept. */
	private static String resolve(String url)
	{
		if (url.startsWith("http://") || url.startsWith("https://"))
			return url;
		return baseURI + (url.startsWith("/") ? "" : "/") + url;
	}

	/**
	 * Percent-encodes a URL or path as UTF-8, leaving letters, digits, "-._~", "/" and ":" as
	 * they are. An existing escape ("%" and two hex digits) is kept, so an encoded or half
	 * encoded URL comes out the same: "http://h:8081/SD/My Photos/#1 é.jpg" and
	 * "http://h:8081/SD/My%20Photos/%231%20%C3%A9.jpg" both give the latter. A raw name that
	 * itself holds "%" and two hex digits is therefore read as escaped.
	 */
	public static String encode(String url)
	{
		if (url == null)
			return null;
		byte[] bytes;
		try
		{
			bytes = url.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return url;
		}
		StringBuilder sb = new StringBuilder(bytes.length + 16);
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '.' || b == '_' || b == '~' || b == '/' || b == ':')
			{
				sb.append((char) b);
			}
			else if (b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]))
			{
				sb.append('%');
			}
			else
			{
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return sb.toString();
	}

	private static boolean isHex(byte b)
	{
		return (b >= '0' && b <= '9') || (b >= 'a' && b <= 'f') || (b >= 'A' && b <= 'F');
	}

	/** Decodes an href; "+" stays "+" (it is not a space in a path). */
	private static String decodePath(String href)
	{
		try
		{
			return URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
		}
		catch (Exception e)
		{
			return href;
		}
	}

	/** The last segment of an href, decoded: "/SD/DCIM/My%20Photos/" gives "My Photos". */
	private static String childName(String href)
	{
		String path = decodePath(href);
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * A depth-1 PROPFIND of a folder. The folder's own response comes first, then its children.
	 * On any failure the array is empty.
	 */
	public static MultiStatusResponse[] findMethod(String url)
	{
		PropFindMethod propFind = null;
		try
		{
			propFind = new PropFindMethod(encode(resolve(url)), DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
			int status = execute(propFind);
			if (status != HttpStatus.SC_MULTI_STATUS)
			{
				System.out.println("findMethod " + url + " status=" + status);
				return new MultiStatusResponse[0];
			}
			MultiStatusResponse[] responses = propFind.getResponseBodyAsMultiStatus().getResponses();
			// The folder's href is the shortest one; move it to the front.
			int self = 0;
			for (int i = 1; i < responses.length; i++)
			{
				if (decodePath(responses[i].getHref()).length() < decodePath(responses[self].getHref()).length())
					self = i;
			}
			if (self != 0)
			{
				MultiStatusResponse folder = responses[self];
				System.arraycopy(responses, 0, responses, 1, self);
				responses[0] = folder;
			}
			return responses;
		}
		catch (Exception e)
		{
			System.out.println("findMethod " + url + " failed: " + e);
			return new MultiStatusResponse[0];
		}
		finally
		{
			if (propFind != null)
				propFind.releaseConnection();
		}
	}

	/** Type, length and resource type of one resource (depth-0 PROPFIND), or null if missing. */
	private static DavPropertySet getProperties(String url)
	{
		PropFindMethod propFind = null;
		try
		{
			DavPropertyNameSet names = new DavPropertyNameSet();
			names.add(DavPropertyName.GETCONTENTTYPE);
			names.add(DavPropertyName.GETCONTENTLENGTH);
			names.add(DavPropertyName.RESOURCETYPE);
			propFind = new PropFindMethod(encode(resolve(url)), names, DavConstants.DEPTH_0);
			if (execute(propFind) != HttpStatus.SC_MULTI_STATUS)
				return null;
			MultiStatusResponse[] responses = propFind.getResponseBodyAsMultiStatus().getResponses();
			if (responses.length == 0)
				return null;
			return responses[0].getProperties(HttpStatus.SC_OK);
		}
		catch (Exception e)
		{
			System.out.println("getProperties " + url + " failed: " + e);
			return null;
		}
		finally
		{
			if (propFind != null)
				propFind.releaseConnection();
		}
	}

	private static boolean isCollection(DavPropertySet props)
	{
		DavProperty<?> type = props.get(DavPropertyName.GETCONTENTTYPE);
		if (type != null && "httpd/unix-directory".equals(String.valueOf(type.getValue()).trim()))
			return true;
		DavProperty<?> resourceType = props.get(DavPropertyName.RESOURCETYPE);
		if (resourceType != null)
		{
			Object value = resourceType.getValue();
			if (value instanceof Node)
				return "collection".equals(((Node) value).getLocalName());
			if (value instanceof Collection)
			{
				for (Object node : (Collection<?>) value)
				{
					if (node instanceof Node && "collection".equals(((Node) node).getLocalName()))
						return true;
				}
			}
		}
		return false;
	}

	private static long contentLength(DavPropertySet props)
	{
		DavProperty<?> length = props.get(DavPropertyName.GETCONTENTLENGTH);
		try
		{
			return length != null ? Long.parseLong(String.valueOf(length.getValue()).trim()) : -1;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private static boolean isSuccess(int status)
	{
		return status >= 200 && status < 300;
	}

	/** The encoded URL, with a trailing "/" for a folder (lighttpd redirects MOVE/COPY without it). */
	private static String davURL(String url, DavPropertySet props)
	{
		String result = encode(resolve(url));
		if (props != null && isCollection(props) && !result.endsWith("/"))
			result += "/";
		return result;
	}

	/**
	 * GETs a file. "inputStream" is the body (closing it early aborts the transfer) and
	 * "fileLength" its Content-Length as a Long (-1 if unknown). Throws unless the answer is 200.
	 */
	public static HashMap<String, Object> getMethod(String url) throws IOException
	{
		final GetMethod get = new GetMethod(encode(resolve(url)));
		int status;
		try
		{
			status = execute(get);
		}
		catch (IOException e)
		{
			get.releaseConnection();
			throw e;
		}
		if (status != HttpStatus.SC_OK)
		{
			get.releaseConnection();
			throw new IOException("GET " + url + " answered " + status);
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("inputStream", new MethodInputStream(get));
		result.put("fileLength", Long.valueOf(get.getResponseContentLength()));
		return result;
	}

	/** A response body that aborts its request when closed before the end. */
	private static class MethodInputStream extends FilterInputStream
	{
		private final HttpMethod method;
		private boolean ended = false;

		MethodInputStream(HttpMethod method) throws IOException
		{
			super(method.getResponseBodyAsStream());
			this.method = method;
		}

		@Override
		public int read() throws IOException
		{
			int b = super.read();
			if (b == -1)
				ended = true;
			return b;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			int n = super.read(buffer, offset, length);
			if (n == -1)
				ended = true;
			return n;
		}

		@Override
		public void close() throws IOException
		{
			if (!ended)
				method.abort();
			method.releaseConnection();
		}
	}

	/** Size in bytes of a file on the device, or of a local file; -1 if unknown. */
	public static long getFileSize(String url)
	{
		File local = new File(url);
		if (!url.startsWith("http") && local.isFile())
			return local.length();
		DavPropertySet props = getProperties(url);
		return props != null ? contentLength(props) : -1;
	}

	/** True when a file (not a folder) exists at url. */
	public static boolean existsFile(String url)
	{
		DavPropertySet props = getProperties(url);
		return props != null && !isCollection(props);
	}

	/** True when a folder exists at url. */
	public static boolean isDirectory(String url)
	{
		DavPropertySet props = getProperties(url);
		return props != null && isCollection(props);
	}

	public static boolean isSdAvailable()
	{
		return isDirectory(baseURI + CARD_BASE);
	}

	public static boolean isUsbAvailable()
	{
		return isDirectory(baseURI + USB_BASE);
	}

	/** Deletes a file or a whole folder on the device. */
	public static boolean delete(String url)
	{
		DeleteMethod method = null;
		try
		{
			method = new DeleteMethod(davURL(url, getProperties(url)));
			int status = execute(method);
			System.out.println("delete " + url + " status=" + status);
			return isSuccess(status);
		}
		catch (Exception e)
		{
			System.out.println("delete " + url + " failed: " + e);
			return false;
		}
		finally
		{
			if (method != null)
				method.releaseConnection();
		}
	}

	/**
	 * Renames / moves a file or folder on the device; an existing target is not replaced. False
	 * when the device refuses, IOException when it cannot be reached.
	 */
	public static boolean move(String fromURL, String toURL) throws IOException
	{
		DavPropertySet props = getProperties(fromURL);
		if (props == null)
			return false;
		MoveMethod method = new MoveMethod(davURL(fromURL, props), davURL(toURL, props), false);
		try
		{
			int status = execute(method);
			System.out.println("move " + fromURL + " -> " + toURL + " status=" + status);
			return isSuccess(status);
		}
		finally
		{
			method.releaseConnection();
		}
	}

	/**
	 * Copies folderFrom/fileName into folderTo on the device itself (card to USB or back). A
	 * name already in existingNames gets a free one ("a(1).jpg"). Returns 1 when copied, -1 when
	 * the destination has no room (free space of storageType, or 507 from the server), else 0.
	 */
	public static int copy(String folderFrom, String folderTo, String fileName, String storageType,
			ArrayList<String> existingNames)
	{
		String source = folderFrom + "/" + fileName;
		DavPropertySet props = getProperties(source);
		if (props == null)
			return 0;
		if (!isCollection(props))
		{
			// 0 also stands for "read-only" or "no answer": the server's 507 decides then
			long free = Device.getFreeSpace(storageType.toLowerCase());
			if (free > 0 && contentLength(props) > free)
				return -1;
		}
		String target = folderTo + "/" + getUniqueName(fileName, existingNames);
		CopyMethod method = null;
		try
		{
			method = new CopyMethod(davURL(source, props), davURL(target, props), false);
			int status = execute(method);
			System.out.println("copy " + source + " -> " + target + " status=" + status);
			if (isSuccess(status))
				return 1;
			return status == HttpStatus.SC_INSUFFICIENT_STORAGE ? -1 : 0;
		}
		catch (Exception e)
		{
			System.out.println("copy failed: " + e);
			return 0;
		}
		finally
		{
			if (method != null)
				method.releaseConnection();
		}
	}

	/** Creates folderURL/name on the device. */
	public static boolean createFolder(String folderURL, String name)
	{
		return createCollection(folderURL + "/" + name);
	}

	private static boolean createCollection(String url)
	{
		MkColMethod method = null;
		try
		{
			method = new MkColMethod(encode(resolve(url)));
			int status = execute(method);
			System.out.println("createFolder " + url + " status=" + status);
			if (status == HttpStatus.SC_CREATED)
				return true;
		}
		catch (Exception e)
		{
			System.out.println("createFolder " + url + " failed: " + e);
		}
		finally
		{
			if (method != null)
				method.releaseConnection();
		}
		return isDirectory(url);
	}

	/** name, or "name(1).ext", "name(2).ext"... when it is taken (a folder name may end in "/"). */
	private static String getUniqueName(String name, ArrayList<String> existingNames)
	{
		HashSet<String> taken = new HashSet<String>();
		if (existingNames != null)
		{
			for (String existing : existingNames)
			{
				if (existing != null)
					taken.add((existing.endsWith("/") ? existing.substring(0, existing.length() - 1) : existing).toLowerCase());
			}
		}
		if (!taken.contains(name.toLowerCase()))
			return name;
		int dot = name.lastIndexOf(".");
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		int n = 1;
		while (taken.contains((base + "(" + n + ")" + ext).toLowerCase()))
			n++;
		return base + "(" + n + ")" + ext;
	}

	// ---------------------------------------------------------------- transfers with progress

	private static void showProgress(Handler handler, final TextView txtPercent, final ProgressBar progressPercent, final int percent)
	{
		if (handler == null || (txtPercent == null && progressPercent == null))
			return;
		handler.post(new Runnable()
		{
			public void run()
			{
				if (txtPercent != null)
					txtPercent.setText(percent + "%");
				if (progressPercent != null)
					progressPercent.setProgress(percent);
			}
		});
	}

	/** Shows "Copying name" for a file inside a copied folder. */
	private static void showFileName(Handler handler, final TextView txtFileName, final String name)
	{
		if (handler == null || txtFileName == null)
			return;
		handler.post(new Runnable()
		{
			public void run()
			{
				txtFileName.setText(txtFileName.getContext().getString(R.string.copying) + " " + name);
			}
		});
	}

	private static long localSize(File file)
	{
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				size += localSize(child);
		}
		return size;
	}

	/**
	 * Uploads localFolder/fileName (a file or a whole folder) into folderURL with PUT, showing
	 * the percentage of each file. A name already in existingNames gets a free one. Returns 1
	 * when done, -1 when the device's storageType ("Card"/"Usb") has no room, 0 on failure or
	 * stopUpload().
	 */
	public static int uploadWithProcess(String folderURL, String localFolder, String fileName, String storageType,
			ArrayList<String> existingNames, TextView txtFileName, TextView txtPercent, ProgressBar progressPercent,
			Handler handler)
	{
		stopThreadFlag = false;
		File source = new File(localFolder, fileName);
		if (!source.exists())
			return 0;
		// 0 also stands for "read-only" or "no answer": the server's 507 decides then
		long free = Device.getFreeSpace(storageType.toLowerCase());
		if (free > 0 && localSize(source) > free)
			return -1;
		String target = folderURL + "/" + getUniqueName(fileName, existingNames);
		return upload(source, target, false, txtFileName, txtPercent, progressPercent, handler);
	}

	private static int upload(File source, String url, boolean nested, TextView txtFileName, TextView txtPercent,
			ProgressBar progressPercent, Handler handler)
	{
		if (stopThreadFlag)
			return 0;
		if (source.isDirectory())
		{
			if (!createCollection(url))
				return 0;
			File[] children = source.listFiles();
			if (children == null)
				return 0;
			for (File child : children)
			{
				int result = upload(child, url + "/" + child.getName(), true, txtFileName, txtPercent, progressPercent, handler);
				if (result != 1)
					return result;
			}
			return 1;
		}
		if (nested)
			showFileName(handler, txtFileName, source.getName());
		return putFile(source, url, txtPercent, progressPercent, handler);
	}

	private static int putFile(File file, String url, final TextView txtPercent, final ProgressBar progressPercent,
			final Handler handler)
	{
		showProgress(handler, txtPercent, progressPercent, 0);
		// A fresh Digest challenge, sent with the PUT so that the body goes out only once.
		isDirectory(url.substring(0, url.lastIndexOf("/")));
		final int[] lastPercent = { 0 };
		Observer observer = new Observer()
		{
			public void update(Observable observable, Object data)
			{
				// UploadProgressListener reports 25 for the whole file.
				int percent = Math.min(100, (int) (((Float) data).floatValue() * 4));
				if (percent != lastPercent[0])
				{
					lastPercent[0] = percent;
					showProgress(handler, txtPercent, progressPercent, percent);
				}
			}
		};
		UploadRequestEntity entity = new UploadRequestEntity(
				new FileRequestEntity(file, "application/octet-stream"),
				new UploadProgressListener(observer, file.length()));
		PutMethod put = null;
		int status = 0;
		try
		{
			put = new PutMethod(encode(resolve(url)));
			put.setRequestEntity(entity);
			put.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
			if (digestScheme != null)
				put.getHostAuthState().setAuthScheme(digestScheme);
			synchronized (uploadLock)
			{
				runningUpload = put;
				runningEntity = entity;
			}
			if (!stopThreadFlag)
				status = execute(put);
		}
		catch (Exception e)
		{
			System.out.println("upload " + url + " failed: " + e);
		}
		finally
		{
			synchronized (uploadLock)
			{
				runningUpload = null;
				runningEntity = null;
			}
			if (put != null)
				put.releaseConnection();
		}
		System.out.println("upload " + url + " status=" + status);
		if (stopThreadFlag)
		{
			delete(url);
			return 0;
		}
		if (isSuccess(status))
			return 1;
		return status == HttpStatus.SC_INSUFFICIENT_STORAGE ? -1 : 0;
	}

	/** Stops the running upload at once: its request is aborted and the partial file removed. */
	public static void stopUpload()
	{
		stopThreadFlag = true;
		PutMethod put;
		UploadRequestEntity entity;
		synchronized (uploadLock)
		{
			put = runningUpload;
			entity = runningEntity;
		}
		if (entity != null)
			entity.stopUpload();
		if (put != null)
			put.abort();
	}

	/**
	 * Downloads folderURL/fileName (a file or a whole folder) into localFolder, replacing what is
	 * there, and shows the percentage. Returns 1 when done, 0 on failure or stopThreadFlag.
	 */
	public static int downloadWithProcess(String folderURL, String localFolder, String fileName, TextView txtFileName,
			TextView txtPercent, ProgressBar progressPercent, Handler handler)
	{
		stopThreadFlag = false;
		return download(folderURL + "/" + fileName, new File(localFolder), fileName, false, false,
				txtFileName, txtPercent, progressPercent, handler);
	}

	/** As downloadWithProcess, but returns -1 when a file does not fit in the local free space. */
	public static int downloadWithProcessAndCheck(String folderURL, String localFolder, String fileName,
			TextView txtFileName, TextView txtPercent, ProgressBar progressPercent, Handler handler)
	{
		stopThreadFlag = false;
		return download(folderURL + "/" + fileName, new File(localFolder), fileName, true, false,
				txtFileName, txtPercent, progressPercent, handler);
	}

	/**
	 * Downloads the file folderURL/fileName into a document the user picked (Storage Access
	 * Framework). Returns -1 when it is larger than freeSpace, 1 when done, else 0.
	 */
	public static int downloadWithProcessAndCheck(Context context, String folderURL, Uri document, String fileName,
			TextView txtFileName, TextView txtPercent, ProgressBar progressPercent, Handler handler, long freeSpace)
	{
		String url = folderURL + "/" + fileName;
		DavPropertySet props = getProperties(url);
		if (props == null || isCollection(props))
			return 0;
		long length = contentLength(props);
		if (length > freeSpace)
			return -1;
		try
		{
			OutputStream out = context.getContentResolver().openOutputStream(document);
			if (out == null)
				return 0;
			return transfer(url, out, length, txtPercent, progressPercent, handler);
		}
		catch (Exception e)
		{
			System.out.println("download " + url + " failed: " + e);
			return 0;
		}
	}

	private static int download(String url, File localFolder, String name, boolean checkSpace, boolean nested,
			TextView txtFileName, TextView txtPercent, ProgressBar progressPercent, Handler handler)
	{
		if (stopThreadFlag)
			return 0;
		DavPropertySet props = getProperties(url);
		if (props == null)
			return 0;
		if (!localFolder.isDirectory() && !localFolder.mkdirs())
			return 0;
		if (isCollection(props))
		{
			File folder = new File(localFolder, name);
			if (!folder.isDirectory() && !folder.mkdirs())
				return 0;
			MultiStatusResponse[] responses = findMethod(url);
			if (responses.length == 0)
				return 0;
			for (int i = 1; i < responses.length; i++)
			{
				String child = childName(responses[i].getHref());
				int result = download(url + "/" + child, folder, child, checkSpace, true,
						txtFileName, txtPercent, progressPercent, handler);
				if (result != 1)
					return result;
			}
			return 1;
		}
		long length = contentLength(props);
		if (checkSpace && length > localFolder.getUsableSpace())
			return -1;
		if (nested)
			showFileName(handler, txtFileName, name);
		File target = new File(localFolder, name);
		int result;
		try
		{
			result = transfer(url, new FileOutputStream(target), length, txtPercent, progressPercent, handler);
		}
		catch (IOException e)
		{
			System.out.println("download " + url + " failed: " + e);
			result = 0;
		}
		if (result != 1)
			target.delete();
		return result;
	}

	/** GETs url into out (closed at the end); 1 when the whole body arrived. */
	private static int transfer(String url, OutputStream out, long expectedLength, TextView txtPercent,
			ProgressBar progressPercent, Handler handler)
	{
		InputStream in = null;
		try
		{
			showProgress(handler, txtPercent, progressPercent, 0);
			HashMap<String, Object> response = getMethod(url);
			in = (InputStream) response.get("inputStream");
			long length = (Long) response.get("fileLength");
			if (length < 0)
				length = expectedLength;
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastPercent = 0;
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				if (stopThreadFlag)
					return 0;
				out.write(buffer, 0, n);
				done += n;
				int percent = length > 0 ? (int) (done * 100 / length) : 0;
				if (percent != lastPercent)
				{
					lastPercent = percent;
					showProgress(handler, txtPercent, progressPercent, percent);
				}
			}
			out.flush();
			return (length < 0 || done == length) ? 1 : 0;
		}
		catch (IOException e)
		{
			System.out.println("download " + url + " failed: " + e);
			return 0;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	// ================================================================ the phone's files

	/** Deletes a file or a folder with everything in it. */
	public static boolean deleteInternalFile(String path)
	{
		return deleteRecursive(new File(path));
	}

	private static boolean deleteRecursive(File file)
	{
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			if (children != null)
			{
				for (File child : children)
					deleteRecursive(child);
			}
		}
		return file.delete();
	}

	public static boolean renameInternalFile(String fromPath, String toPath)
	{
		return new File(fromPath).renameTo(new File(toPath));
	}

	public static boolean createInternalFolder(String parentPath, String name)
	{
		return new File(parentPath, name).mkdirs();
	}

	public static void copyInternal(File source, File target) throws IOException
	{
		copyStream(new FileInputStream(source), target);
	}

	/** Writes in to target (making its folder) and closes in. */
	private static void copyStream(InputStream in, File target) throws IOException
	{
		File parent = target.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		OutputStream out = new FileOutputStream(target);
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
			out.close();
		}
	}

	/** One row per file of a listing; an unreadable folder (null) gives none. */
	public static ArrayList<Item> getItemList(File[] files)
	{
		ArrayList<Item> items = new ArrayList<Item>();
		if (files != null)
		{
			for (File file : files)
				items.add(new Item(file));
		}
		return items;
	}

	public static ArrayList<String> getNameItemList(ArrayList<Item> items)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (Item item : items)
			names.add(item.getName());
		return names;
	}

	/**
	 * Whether a phone folder can be written: from Android 4.4 a removable card can only be
	 * written through the Storage Access Framework. path is absolute or relative to SDDIR; a
	 * file is tested through its folder, by creating and removing a probe file there.
	 */
	public static boolean checkStorageIsWritableForKitKat(String path)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return true;
		File folder;
		if (!SDDIR.equals("") && path.startsWith(SDDIR))
			folder = new File(path);
		else
			folder = new File(SDDIR + path);
		if (!folder.exists())
			folder = new File(path);
		if (folder.isFile())
			folder = folder.getParentFile();
		if (folder == null || !folder.isDirectory())
			return false;
		File probe = new File(folder, ".pws_write_test_" + System.currentTimeMillis());
		try
		{
			if (probe.createNewFile())
			{
				probe.delete();
				return true;
			}
		}
		catch (IOException e)
		{
			System.out.println("not writable: " + folder + " " + e);
		}
		return false;
	}

	/** Drops the thumbnails an adapter holds in memory. */
	public static void clearCache(BaseAdapter adapter)
	{
		ThumbnailsLoader loader = null;
		if (adapter instanceof LazyAdapter)
			loader = ((LazyAdapter) adapter).thumbnailsLoader;
		else if (adapter instanceof LazyAdapterPhone)
			loader = ((LazyAdapterPhone) adapter).thumbnailsLoader;
		if (loader != null)
			loader.clearCache();
	}

	/** False when less than 4 MB of the app's heap is left. */
	public static boolean checkFreeMemory()
	{
		Runtime runtime = Runtime.getRuntime();
		long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
		return free >= 4 * MEGABYTE;
	}

	/** Memory the system still has free, in bytes (-1 without a context). */
	public static long getAvailableMemory(Context context)
	{
		if (context == null)
			return -1;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(info);
		return info.availMem;
	}

	public static double folderSizebyMB(File folder)
	{
		return (double) localSize(folder) / MEGABYTE;
	}

	// ================================================================ images

	/** Bounds of an image file as "width" and "height", or null if it is no image. */
	public static HashMap<String, Integer> getImageDimensions(File file)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		HashMap<String, Integer> dimension = new HashMap<String, Integer>();
		dimension.put("width", options.outWidth);
		dimension.put("height", options.outHeight);
		return dimension;
	}

	/**
	 * Shrinks an image file in place to at most 1024 pixels a side (halving), turned upright
	 * by its EXIF orientation; PNG and GIF become PNG, others JPEG.
	 */
	public static void decreaseImage(File file)
	{
		try
		{
			String path = file.getAbsolutePath();
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
				return;
			int sampleSize = 1;
			while (bounds.outWidth / sampleSize > DECREASED_IMAGE_SIZE || bounds.outHeight / sampleSize > DECREASED_IMAGE_SIZE)
				sampleSize *= 2;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null)
				return;
			bitmap = rotateImage(path, bitmap);
			boolean png = "image/png".equals(bounds.outMimeType) || "image/gif".equals(bounds.outMimeType);
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);
			}
			finally
			{
				out.close();
				bitmap.recycle();
			}
		}
		catch (IOException e)
		{
			System.out.println("decreaseImage failed: " + e);
		}
		catch (OutOfMemoryError e)
		{
			System.out.println("decreaseImage out of memory: " + file);
		}
	}

	/** Turns a decoded bitmap by the EXIF orientation (90, 180, 270) of its file. */
	public static Bitmap rotateImage(String imagePath, Bitmap bitmap)
	{
		if (bitmap == null)
			return null;
		try
		{
			ExifInterface exif = new ExifInterface(imagePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int rotate = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				rotate = 90;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				rotate = 180;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				rotate = 270;
			if (rotate != 0)
			{
				Matrix matrix = new Matrix();
				matrix.preRotate(rotate);
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				if (rotated != bitmap)
					bitmap.recycle();
				bitmap = rotated;
			}
		}
		catch (IOException e)
		{
			System.out.println("rotateImage failed: " + e);
		}
		return bitmap;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height)
	{
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width)), Math.max(1, Math.round(height)), true);
		if (scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}

	/** The largest texture side the GPU takes (2048 when it cannot be asked). */
	public static int getMaximumTextureSize()
	{
		int maximum = 0;
		try
		{
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			int[] count = new int[1];
			egl.eglGetConfigs(display, null, 0, count);
			EGLConfig[] configs = new EGLConfig[count[0]];
			egl.eglGetConfigs(display, configs, count[0], count);
			int[] size = new int[1];
			for (int i = 0; i < count[0]; i++)
			{
				egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, size);
				maximum = Math.max(maximum, size[0]);
			}
			egl.eglTerminate(display);
		}
		catch (Throwable e)
		{
			System.out.println("getMaximumTextureSize: " + e);
		}
		return maximum > 0 ? maximum : 2048;
	}

	// ================================================================ text and checks

	/** Text after the last dot of the last path segment, "" if none: "a/b.JPG" gives "JPG". */
	public static String getFileExtension(String url)
	{
		String name = url.substring(url.lastIndexOf("/") + 1);
		int dot = name.lastIndexOf(".");
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	/** e.g. 1536 gives "1.5 KB"; 0 or less gives "0 B". */
	public static String readableFileSize(long size)
	{
		if (size <= 0)
			return "0 B";
		String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
	}

	/** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
	public static String formatTime(long milliseconds)
	{
		long seconds = Math.max(0, milliseconds) / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		seconds = seconds % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	/** A file or folder name: not "." or "..", no \ / : * ? " < > | or control characters. */
	public static boolean checkValidName(String name)
	{
		if (name == null || name.length() == 0 || name.equals(".") || name.equals(".."))
			return false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c < 0x20 || c == 0x7f || "\\/:*?\"<>|".indexOf(c) >= 0)
				return false;
		}
		return true;
	}

	/** A dotted IPv4 address (four numbers 0-255); an empty field (no address) also passes. */
	public static boolean checkValidIp(String ip)
	{
		if (ip == null)
			return false;
		ip = ip.trim();
		if (ip.length() == 0)
			return true;
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String part : parts)
		{
			if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}

	/** "" for a WEP key of 5 or 13 characters or 10 or 26 hex digits, else the hint (shown too). */
	public static String valid_wl_sec_wep_key(String key)
	{
		int length = key.length();
		if ((length == 5 || length == 13) && isPrintableAscii(key))
			return "";
		if ((length == 10 || length == 26) && key.matches("[0-9A-Fa-f]+"))
			return "";
		return keyError(R.string.wep_hint);
	}

	/** "" for a WPA key of 8 to 63 characters or 64 hex digits, else the hint (shown too). */
	public static String valid_wl_sec_wpa_psk_key(String key)
	{
		int length = key.length();
		if (length >= 8 && length <= 63 && isPrintableAscii(key))
			return "";
		if (length == 64 && key.matches("[0-9A-Fa-f]+"))
			return "";
		return keyError(R.string.wpa_hint);
	}

	private static boolean isPrintableAscii(String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) < 0x20 || text.charAt(i) > 0x7e)
				return false;
		}
		return true;
	}

	private static String keyError(int hint)
	{
		Context context = TopActivity.context;
		if (context == null)
			return "invalid key";
		String message = context.getString(hint);
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		return message;
	}

	/** A prefix length as a dotted mask: 24 gives "255.255.255.0". */
	public static String convertNetmask(int prefixLength)
	{
		int bits = Math.max(0, Math.min(32, prefixLength));
		long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
		return ((mask >> 24) & 0xff) + "." + ((mask >> 16) & 0xff) + "." + ((mask >> 8) & 0xff) + "." + (mask & 0xff);
	}

	/** Lets a field hold only a number min..max being typed (no leading zero). */
	private static class RangeFilter implements InputFilter
	{
		private final int min, max;

		RangeFilter(int min, int max)
		{
			this.min = min;
			this.max = max;
		}

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
					+ dest.subSequence(dend, dest.length());
			if (result.length() == 0)
				return null;
			if (!result.matches("[1-9][0-9]{0,2}"))
				return "";
			int value = Integer.parseInt(result);
			// too small only if no further digit can bring it into range
			if (value > max || (value < min && value * 10 > max))
				return "";
			return null;
		}
	}

	public static final InputFilter filter1_255 = new RangeFilter(1, 255);
	public static final InputFilter filter2_254 = new RangeFilter(2, 254);

	/** Keeps only printable ASCII (what a Wi-Fi key may hold). */
	public static final InputFilter printableAsciiFilter = new InputFilter()
	{
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			StringBuilder kept = new StringBuilder();
			for (int i = start; i < end; i++)
			{
				char c = source.charAt(i);
				if (c >= 0x20 && c <= 0x7e)
					kept.append(c);
			}
			return kept.length() == end - start ? null : kept.toString();
		}
	};

	// ================================================================ assets and firmware

	/** Whether the intro page assets/index/fileName exists. */
	public static boolean checkIndexFileName(AssetManager assetManager, String fileName)
	{
		try
		{
			String[] names = assetManager.list("index");
			if (names != null)
			{
				for (String name : names)
				{
					if (name.equals(fileName))
						return true;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/** The licence agreement page shown on first run: the PWS Manager licence, Japanese or English. */
	public static String getEULAFileName()
	{
		if (Locale.getDefault().getLanguage().equals("ja"))
			return "file:///android_asset/JP_Android_PWSManager.htm";
		return "file:///android_asset/EN_Android_PWSManager.htm";
	}

	/** Copies the assets folder folderName to destination/folderName. */
	public static boolean copyFolderFromAssets(AssetManager assetManager, String destination, String folderName)
	{
		return copyAssets(assetManager, destination, folderName, null, null, false);
	}

	/**
	 * Copies the assets folder folderName to destination/folderName, showing "copied/total" in
	 * txtCount; stops when stopThreadFlag is set.
	 */
	public static boolean copyFolderFromAssets(AssetManager assetManager, String destination, String folderName,
			TextView txtCount, Handler handler)
	{
		stopThreadFlag = false;
		return copyAssets(assetManager, destination, folderName, txtCount, handler, true);
	}

	private static boolean copyAssets(AssetManager assetManager, String destination, String folderName,
			final TextView txtCount, Handler handler, boolean stoppable)
	{
		ArrayList<String> files = new ArrayList<String>();
		try
		{
			listAssetFiles(assetManager, folderName, files);
			for (int i = 0; i < files.size(); i++)
			{
				if (stoppable && stopThreadFlag)
					return false;
				copyStream(assetManager.open(files.get(i)), new File(destination, files.get(i)));
				if (txtCount != null && handler != null)
				{
					final String count = (i + 1) + "/" + files.size();
					handler.post(new Runnable()
					{
						public void run()
						{
							txtCount.setText(count);
						}
					});
				}
			}
			return true;
		}
		catch (IOException e)
		{
			System.out.println("copyFolderFromAssets " + folderName + " failed: " + e);
			return false;
		}
	}

	private static void listAssetFiles(AssetManager assetManager, String path, ArrayList<String> files) throws IOException
	{
		String[] children = assetManager.list(path);
		if (children == null || children.length == 0)
		{
			files.add(path);
			return;
		}
		for (String child : children)
			listAssetFiles(assetManager, path + "/" + child, files);
	}

	/** The bundled firmware's version: the name of assets/firmware/<version>.bin without ".bin". */
	public static String getCurrentFirmwareVersion(AssetManager assetManager)
	{
		try
		{
			String[] names = assetManager.list("firmware");
			if (names != null)
			{
				for (String name : names)
				{
					if (name.toLowerCase().endsWith(".bin"))
						return name.substring(0, name.length() - 4);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Compares versions number by number ("v3.0.50" against "v3.0.48" is positive): positive
	 * when first is newer, 0 when equal, negative when older. A version without numbers is oldest.
	 */
	public static int compareFirmwareVersion(String first, String second)
	{
		ArrayList<Long> a = versionNumbers(first);
		ArrayList<Long> b = versionNumbers(second);
		for (int i = 0; i < Math.max(a.size(), b.size()); i++)
		{
			if (i >= a.size())
				return -1;
			if (i >= b.size())
				return 1;
			int compare = a.get(i).compareTo(b.get(i));
			if (compare != 0)
				return compare;
		}
		return 0;
	}

	private static ArrayList<Long> versionNumbers(String version)
	{
		ArrayList<Long> numbers = new ArrayList<Long>();
		if (version != null)
		{
			Matcher matcher = Pattern.compile("[0-9]+").matcher(version);
			while (matcher.find())
			{
				try
				{
					numbers.add(Long.valueOf(matcher.group()));
				}
				catch (NumberFormatException e)
				{
					numbers.add(Long.MAX_VALUE);
				}
			}
		}
		return numbers;
	}

	// ================================================================ the rest

	/** Stores a list of strings in mosra_preferences (as a JSON array). */
	public static void setStringArrayPref(Context context, String key, ArrayList<String> values)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("mosra_preferences", Context.MODE_PRIVATE).edit();
		JSONArray array = new JSONArray();
		if (values != null)
		{
			for (String value : values)
				array.put(value);
		}
		editor.putString(key, array.toString());
		editor.commit();
	}

	/** The list setStringArrayPref stored under key (empty if none). */
	public static ArrayList<String> getStringArrayPref(Context context, String key)
	{
		ArrayList<String> values = new ArrayList<String>();
		String json = context.getSharedPreferences("mosra_preferences", Context.MODE_PRIVATE).getString(key, null);
		if (json != null)
		{
			try
			{
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++)
					values.add(array.optString(i));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return values;
	}

	/** Large and extra-large screens count as tablets. */
	public static boolean isTablet(Context context)
	{
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The Wi-Fi network's name without quotes, "" when not connected. */
	public static String getCurrentSsid(Context context)
	{
		WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (manager == null)
			return "";
		WifiInfo info = manager.getConnectionInfo();
		if (info == null || info.getSSID() == null)
			return "";
		String ssid = info.getSSID();
		if (ssid.equals("<unknown ssid>") || ssid.equals("0x"))
			return "";
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}
}
