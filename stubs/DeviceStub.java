// Stand-in for the Wi-Fi storage device's admin web server (port 8080) and its mDNS announcement:
// plain code that lets the app run, not the device's firmware. stubs/device.sh starts it beside
// lighttpd (WebDAV, port 8081) over the same data folder. It answers each page and CGI that
// src/main/java/com/draratro/pwsmanager/Device.java calls, in the forms Device.java parses.
// State lives in memory (seeded from device.properties in the runtime folder, which is re-read);
// storage status and free space come from the data folder; it writes storage.conf for lighttpd.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class DeviceStub
{
	static final String AUTH = "auth=" + Base64.getEncoder().encodeToString("admin:admin".getBytes());
	static final String TOGO = "model custom_fw_version w_enable w_countdown p_enable p_countdown wisp_ssid wisp_bssid"
			+ " dhcp_start dhcp_lease dns_type dns_addr1 dns_addr2 lan0_ipaddr lan0_mask wan0_ipaddr wan0_mask wan0_dns wan0_gateway";
	// apply.cgi: submit_button -> posted field>state key
	static final Map<String, String> APPLY = Map.of(
			"wl_basic", "wl0_ssid0_ssid>wl0_ssid0_ssid wl0_ssid0_secmode>wl0_ssid0_secmode",
			"power", "w_enable>w_enable w_countdown>w_countdown p_enable>p_enable p_countdown>p_countdown",
			"dhcp", "dhcp0_start>dhcp_start dhcp0_lease>dhcp_lease dhcp0_dnstype>dns_type dhcp0_dnsaddr1>dns_addr1 dhcp0_dnsaddr2>dns_addr2",
			"lan", "lan0_static_ipaddr>lan0_ipaddr lan0_static_mask>lan0_mask",
			"wan", "wl0_apcli0_ssid>wisp_ssid wl0_apcli0_bssid>wisp_bssid wl0_apcli0_secmode>wisp_secmode",
			"save", "wl0_apcli0_ssid>wisp_ssid wl0_apcli0_bssid>wisp_bssid wl0_apcli0_secmode>wisp_secmode");

	static final Map<String, String> state = new HashMap<String, String>();
	static final List<String[]> saved = new ArrayList<String[]>(); // SSID, BSSID, SecMode
	static Properties fileProps = new Properties();
	static long clockOffset = 0;
	static String addr, storageConf = null;
	static Path run, data;
	static JmDNS jmdns;
	static int age = 0;

	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			if (args[i].equals("--addr")) addr = args[i + 1];
			if (args[i].equals("--data")) data = Path.of(args[i + 1]);
			if (args[i].equals("--run")) run = Path.of(args[i + 1]);
		}
		// bound to 127.0.0.1, lo's own address, so mDNS stays on loopback; another 127.0.0.x has no
		// interface here and JmDNS would join the group on the default one. TXT "ip" names addr.
		jmdns = JmDNS.create(InetAddress.getLoopbackAddress(), "pws-stand-in");
		sync();
		seed();
		sync();
		if (state.get("wisp_bssid").length() > 0)
			saved.add(new String[] { state.get("wisp_ssid"), state.get("wisp_bssid"), state.get("wisp_secmode") });
		HttpServer server = HttpServer.create(new InetSocketAddress(addr, 8080), 50);
		server.createContext("/", DeviceStub::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { jmdns.close(); } catch (Exception e) { } }));
		System.out.println("admin server on " + addr + ":8080, data " + data);
		while (true)
		{
			Thread.sleep(300);
			try
			{
				sync();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/** Re-reads device.properties, applies the keys that changed, and keeps lighttpd and mDNS in step. */
	static synchronized void sync() throws Exception
	{
		Properties p = new Properties();
		try (InputStreamReader r = new InputStreamReader(Files.newInputStream(run.resolve("device.properties")), StandardCharsets.UTF_8))
		{
			p.load(r);
		}
		boolean mdnsChanged = false;
		for (String k : p.stringPropertyNames())
		{
			String v = p.getProperty(k).trim();
			if (v.equals(fileProps.getProperty(k, "").trim()) && fileProps.containsKey(k)) continue;
			if (k.equals("date"))
				clockOffset = v.isEmpty() ? 0 : dateFormat().parse(v).getTime() - System.currentTimeMillis();
			if (k.equals("lan0_ipaddr") && v.isEmpty()) v = addr;
			mdnsChanged |= k.equals("mdns") || k.equals("mac") || k.equals("model");
			state.put(k, v);
		}
		fileProps = p;
		String conf = "";
		for (String s : new String[] { "card", "usb" })
		{
			String st = storage(s), url = "$HTTP[\"url\"] =~ \"^/" + state.get(s + "_dir") + "(/|$)\" { ";
			if (st.equals("readonly")) conf += url + "webdav.is-readonly = \"enable\" }\n";
			else if (!st.equals("present")) conf += url + "server.document-root = \"" + run.resolve("gone") + "\" }\n";
		}
		if (!conf.equals(storageConf))
		{
			storageConf = conf;
			Files.writeString(run.resolve("storage.conf"), conf);
			Path pid = run.resolve("lighttpd.pid");
			if (Files.exists(pid))
			{
				// graceful restart: lighttpd reads its config (and storage.conf) again, same pid
				new ProcessBuilder("kill", "-USR1", Files.readString(pid).trim()).inheritIO().start().waitFor();
				Thread.sleep(300);
			}
		}
		if (mdnsChanged)
		{
			jmdns.unregisterAllServices();
			if (state.get("mdns").equals("1"))
			{
				Map<String, String> txt = Map.of("ip", addr, "port", "8081", "mac", state.get("mac"));
				ServiceInfo info = ServiceInfo.create("_drive._tcp.local.", state.get("model"), 8081, 0, 0, txt);
				new Thread(() -> { try { jmdns.registerService(info); } catch (Exception e) { e.printStackTrace(); } }).start();
			}
		}
	}

	/** present | readonly | absent | unsupported | bad; a missing folder is absent. */
	static String storage(String s)
	{
		return Files.isDirectory(data.resolve(state.get(s + "_dir"))) ? state.get(s) : "absent";
	}

	static String space(String s)
	{
		String st = storage(s);
		if (st.equals("readonly")) return "RO";
		if (!st.equals("present")) return "NA";
		String free = state.getOrDefault(s + "_free", "");
		return free.isEmpty() ? String.valueOf(data.resolve(state.get(s + "_dir")).toFile().getUsableSpace()) : free;
	}

	static SimpleDateFormat dateFormat()
	{
		SimpleDateFormat f = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	static void handle(HttpExchange ex)
	{
		try
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> form = new LinkedHashMap<String, String>();
			if (type == null || !type.startsWith("multipart/"))
				parseForm(new String(body, StandardCharsets.UTF_8), form);
			parseForm(ex.getRequestURI().getRawQuery(), form);
			String cookie = String.valueOf(ex.getRequestHeaders().get("Cookie"));
			String path = ex.getRequestURI().getPath(), out;
			int code = 200;
			synchronized (DeviceStub.class)
			{
				sync();
				if (!cookie.contains(AUTH))
				{
					code = 401;
					out = "<html><body>Unauthorized</body></html>";
				}
				else
					out = answer(path, form, new String(body, StandardCharsets.ISO_8859_1));
			}
			if (out == null)
			{
				code = 404;
				out = "Not Found";
			}
			System.out.println(ex.getRequestMethod() + " " + path + " " + form.keySet() + " -> " + code);
			byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", (path.endsWith(".asp") ? "text/html" : "text/plain") + "; charset=utf-8");
			ex.sendResponseHeaders(code, bytes.length);
			ex.getResponseBody().write(bytes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try { ex.sendResponseHeaders(500, -1); } catch (Exception e2) { }
		}
		ex.close();
	}

	static void parseForm(String s, Map<String, String> form)
	{
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&"))
		{
			int i = pair.indexOf('=');
			if (i > 0)
				form.putIfAbsent(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	static String answer(String path, Map<String, String> form, String raw) throws Exception
	{
		String action = form.getOrDefault("action", "").toLowerCase();
		switch (path)
		{
		case "/togo_value.asp":
			String page = "";
			for (String k : TOGO.split(" "))
				page += input("hidden", k, state.getOrDefault(k, ""));
			return html(page);
		case "/wl_basic.asp":
			return html(input("text", "wl0_ssid0_ssid", state.get("wl0_ssid0_ssid"))
					+ select("wl0_ssid0_secmode", state.get("wl0_ssid0_secmode"), "disabled wep psk psk2"));
		case "/wl_apcli.asp":
			return html(input("text", "wl0_apcli0_ssid", state.get("wisp_ssid")) + input("text", "wl0_apcli0_bssid", state.get("wisp_bssid"))
					+ select("wl0_apcli0_secmode", state.get("wisp_secmode"), "disabled wep psk psk2") + input("password", "wl0_apcli0_key", ""));
		case "/dhcp.asp":
			return html(input("text", "dhcp0_start", state.get("dhcp_start"))
					+ select("dhcp0_lease", state.get("dhcp_lease"), "3600 10800 21600 43200 86400 259200 604800")
					+ select("dhcp0_dnstype", state.get("dns_type"), "dnsrelay custom")
					+ input("text", "dhcp0_dnsaddr1", state.get("dns_addr1")) + input("text", "dhcp0_dnsaddr2", state.get("dns_addr2")));
		case "/lan.asp":
			return html(input("text", "lan0_static_ipaddr", state.get("lan0_ipaddr")) + select("lan0_static_mask", state.get("lan0_mask"), "8 16 24"));
		case "/exp_wan.asp":
			String list = "";
			for (String[] w : saved)
				list += (list.isEmpty() ? "" : ",") + "{\"SSID\":" + json(w[0]) + ",\"BSSID\":" + json(w[1]) + ",\"SecMode\":" + json(w[2])
						+ ",\"Enable\":\"1\",\"WiFiWan\":\"" + (w[1].equals(state.get("wisp_bssid")) ? 1 : 0) + "\"}";
			return html("<script type=\"text/javascript\">\nvar SavedWispData = [" + list + "];\n</script>");
		case "/survey.cgi":
			String msg = "";
			for (String line : Files.readAllLines(run.resolve("networks.txt")))
				if (!line.isBlank() && !line.startsWith("#"))
					msg += (msg.isEmpty() ? "" : "|") + line.trim();
			return "{\"msg\": " + json(msg) + "}";
		case "/apply.cgi":
			String button = form.getOrDefault("submit_button", "");
			if (APPLY.containsKey(button))
				for (String m : APPLY.get(button).split(" "))
				{
					String[] kv = m.split(">");
					if (form.containsKey(kv[0])) state.put(kv[1], form.get(kv[0]).trim());
				}
			if (button.equals("wan") || button.equals("save") || button.equals("forget"))
			{
				String bssid = form.getOrDefault("wl0_apcli0_bssid", "").trim();
				saved.removeIf(w -> w[1].equalsIgnoreCase(bssid));
				if (!button.equals("forget"))
					saved.add(new String[] { state.get("wisp_ssid"), bssid, state.get("wisp_secmode") });
				else if (bssid.equalsIgnoreCase(state.get("wisp_bssid")))
				{
					state.put("wisp_ssid", "");
					state.put("wisp_bssid", "");
				}
			}
			return html("<script>history.back();</script>");
		case "/percentage.cgi":
			return state.get("battery");
		case "/charge.cgi":
			return state.get("charging");
		case "/storage.cgi":
			String s = action.equals("usb") ? "usb" : "card", st = storage(s);
			return s.toUpperCase() + ": " + (st.equals("absent") ? "NA" : st.equals("bad") ? "01" : "08");
		case "/storage_space.cgi":
			if (action.equals("usb") || action.equals("card"))
				return action.toUpperCase() + ": " + space(action);
			return "USB: " + space("usb") + "\nCARD: " + space("card");
		case "/date.cgi":
			if (form.containsKey("date"))
				clockOffset = dateFormat().parse(form.get("date")).getTime() - System.currentTimeMillis();
			return dateFormat().format(new Date(System.currentTimeMillis() + clockOffset));
		case "/upgrade.cgi":
			// multipart part "binfile": the file's name without ".bin" becomes the firmware version
			int name = raw.indexOf("name=\"binfile\"; filename=\""), start = raw.indexOf("\r\n\r\n", name) + 4;
			if (name < 0 || start < 4 || raw.indexOf("\r\n--", start) <= start)
				return "Firmware upgrade failed";
			String file = raw.substring(name + 26, raw.indexOf('"', name + 26));
			if (file.endsWith(".bin"))
				state.put("custom_fw_version", new String(file.substring(0, file.length() - 4).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			return "Firmware upgraded successfully";
		}
		return null;
	}

	static String html(String body)
	{
		return "<html><head><title>PWS</title></head><body><form method=\"post\" action=\"apply.cgi\">\n" + body + "</form></body></html>\n";
	}

	static String input(String type, String name, String value)
	{
		return "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + esc(value) + "\">\n";
	}

	static String select(String name, String value, String options)
	{
		String s = "<select name=\"" + name + "\">\n";
		for (String o : options.split(" "))
			s += "<option value=\"" + o + "\"" + (o.equals(value) ? " selected" : "") + ">" + o + "</option>\n";
		return s + "</select>\n";
	}

	static String esc(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String json(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A data folder with nothing in it gets the two storages with a few small files of each kind, a day apart. */
	static void seed() throws Exception
	{
		Files.createDirectories(data);
		if (data.toFile().list().length > 0) return;
		String card = state.get("card_dir") + "/", usb = state.get("usb_dir") + "/";
		jpeg(card + "DCIM/100PWS/IMG_0001.jpg", Color.BLUE);
		jpeg(card + "DCIM/100PWS/IMG_0002.jpg", Color.RED);
		jpeg(card + "sunset.jpg", Color.ORANGE);
		file(card + "Music/song.mp3", "ID3 placeholder, not real audio");
		file(card + "Video/clip.mp4", "placeholder, not real video");
		file(card + "notes.txt", "A text file on the memory card.\n");
		Files.createDirectories(data.resolve(card + "Empty folder"));
		jpeg(usb + "Photos/holiday.jpg", Color.GREEN);
		file(usb + "Music/track.mp3", "ID3 placeholder, not real audio");
		file(usb + "movie.mp4", "placeholder, not real video");
		file(usb + "Documents/report.txt", "A text file on the USB drive.\n");
	}

	static void file(String name, String text) throws Exception
	{
		Files.createDirectories(data.resolve(name).getParent());
		Files.writeString(data.resolve(name), text);
		data.resolve(name).toFile().setLastModified(System.currentTimeMillis() - ++age * 86400000L);
	}

	static void jpeg(String name, Color color) throws Exception
	{
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		g.fillOval(50, 30, 60, 60);
		g.dispose();
		File f = data.resolve(name).toFile();
		f.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", f);
		f.setLastModified(System.currentTimeMillis() - ++age * 86400000L);
	}
}
