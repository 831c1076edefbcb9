/*
 * Runs a local HTTP proxy on a loopback port that forwards GET requests to one fixed target URL
 * and answers Digest challenges with stored credentials. The constructor binds the server socket
 * and starts an Acceptor thread. The Acceptor gives each accepted client its own Handler thread. A
 * Handler reads the request line and headers and sends them to the configured URL, whatever path
 * the client asked for. On a 401 it retries once with a computed Authorization header, then relays
 * the status, headers and body back to the client. getUrl gives the local address clients should
 * use, and close stops new connections from being accepted.
 */
package com.draratro.pwsmanager.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class HttpAuthBroker {
    private URL url;
    private String username;
    private String password;
    /**
     * Created unbound here and bound in the constructor; the Acceptor, getUrl, close and finalize
     * all use this one socket.
     */
    private ServerSocket socket = new ServerSocket();

    public HttpAuthBroker(URL url, String username, String password)
            throws IOException {
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        this.url = url;
        this.username = username;
        this.password = password;
        // Started last, so handlers see url and the credentials already assigned.
        new Thread(new Acceptor()).start();
    }

    public void close() throws IOException {
        // Closing makes the Acceptor's blocked accept() throw, which ends its loop; handlers
        // already running keep their own client sockets.
        socket.close();
    }

    public String getUrl() {
        return String.format("http://127.0.0.1:%d%s",
                socket.getLocalPort(), url.getPath());
    }

    private void log(String format, Object... args) {
        System.out.println(String.format(format, args));
    }

    @Override
    protected void finalize() throws Throwable {
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable t) {
            }
        }
        super.finalize();
    }

    /**
     * Each character of separator splits tokens; a token without '=' is dropped, the key is
     * trimmed but the value is not, and quotes are stripped only when they wrap the value. A
     * repeated key keeps its last value. Example: realm="r",nonce="n1" gives realm -> r and nonce
     * -> n1.
     */
    private Map<String, String> parseParams(String params, String separator) {
        Map<String, String> map = new TreeMap<String, String>();
        StringTokenizer st = new StringTokenizer(params, separator);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int i = token.indexOf("=");
            if (i != -1) {
                String key = token.substring(0, i).trim();
                String value = token.substring(i + 1);
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                map.put(key, value);
            }
        }
        return map;
    }

    private String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            // Two lowercase hex digits per byte; a negative byte prints unsigned, so -1 becomes
            // ff.
            sb.append(String.format("%02x", bytes[i]));
        }
        return sb.toString();
    }

    // Compute the Digest authorization header...
    private String authHeader(String method, String uri, String authenticate)
            throws Exception {
        final String prefix = "Digest ";
        // The match on "Digest " is case-sensitive and needs the trailing space.
        if (authenticate == null || !authenticate.startsWith(prefix)) {
            throw new Exception("Unsupported auth mechanism.");
        }
        Map<String, String> params = parseParams(
                authenticate.substring(prefix.length()), ",");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.reset();
        // HA1 = MD5(username:realm:password); a challenge without realm puts the text null into
        // the hash.
        md5.update(String.format("%s:%s:%s", this.username,
                params.get("realm"), this.password).getBytes("ISO-8859-1"));
        String ha1 = toHexString(md5.digest());
        md5.reset();
        // HA2 = MD5(method:uri), with the same uri that is sent in the header below.
        md5.update(String.format("%s:%s", method, uri)
                .getBytes("ISO-8859-1"));
        String ha2 = toHexString(md5.digest());
        md5.reset();
        // response = MD5(HA1:nonce:HA2), all three in lowercase hex.
        md5.update(String.format("%s:%s:%s", ha1, params.get("nonce"), ha2)
                .getBytes("ISO-8859-1"));
        String response = toHexString(md5.digest());
        StringBuffer sb = new StringBuffer();
        // realm and nonce are echoed exactly as parsed from the challenge.
        sb.append(prefix)
                .append("username").append("=\"").append(this.username)
                .append("\",")
                .append("realm").append("=\"").append(params.get("realm"))
                .append("\",")
                .append("nonce").append("=\"").append(params.get("nonce"))
                .append("\",")
                .append("uri").append("=\"").append(uri)
                .append("\",")
                .append("response").append("=\"").append(response)
                .append("\"");
        return sb.toString();
    }

    // Copy request headers
    private void copyHeaders(HttpURLConnection conn, Map<String, String> headers) {
        // Copy headers over...
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // The client's Host names this local broker, not the target, so it is left for the
            // connection to set.
            if (entry.getKey().equalsIgnoreCase("Host")) {
                log("Skipping header: %s => %s", entry.getKey(),
                        entry.getValue());
                continue;
            }
            log("Copying header: %s => %s", entry.getKey(), entry.getValue());
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    // Accepts connections on the local socket; each one is served on its own
    // thread by a Handler that forwards the request to the target URL.
    private class Acceptor implements Runnable {
        @Override
        public void run() {
            log("Accepting socket from port: %d", socket.getLocalPort());
            try {
                // Ends only when accept() throws, for example after close().
                while (true) {
                    Socket s = socket.accept();
                    log("Socket accepted: %s", s.getRemoteSocketAddress()
                            .toString());
                    Handler handler = new Handler(s);
                    new Thread(handler).start();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Serves one client socket: relays one GET to the target URL and writes the reply back, then
     * closes the socket.
     */
    private class Handler implements Runnable {
        private Socket socket;

        private Handler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                // A 1 MiB buffer per request, used only for copying the response body.
                byte[] buffer = new byte[1024 * 1024];

                // The reader is used only for the request line and headers; no request body is
                // read.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new BufferedInputStream(
                                socket.getInputStream())));
                String line = reader.readLine();
                if (line == null) {
                    throw new ProtocolException("No first line.");
                }
                StringTokenizer st = new StringTokenizer(line, " ");
                // The line must have exactly three space-separated parts, such as GET /x HTTP/1.1;
                // only the method is used.
                if (st.countTokens() != 3) {
                    throw new ProtocolException("Invalid first line: " + line);
                }
                String method = st.nextToken();
                if (!method.equals("GET")) {
                    throw new ProtocolException("Unsupported method: " + method);
                }

                // Obtain request headers
                Map<String, String> headers = new TreeMap<String, String>();
                while (true) {
                    line = reader.readLine();
                    // A blank line ends the headers; null means the client closed its side first.
                    if (line == null || line.length() == 0) {
                        break;
                    }
                    log("Processing header: %s", line);
                    int i = line.indexOf(":");
                    if (i != -1) {
                        String key = line.substring(0, i).trim();
                        String value = line.substring(i + 1).trim();
                        headers.put(key, value);
                    }
                }

                // Connect to real host...
                log("Connecting to %s", url.toString());
                // Always the configured URL; the path in the client's request line is ignored.
                conn = (HttpURLConnection) url.openConnection();
                try {
                    // First set up headers and then see if we have 401
                    copyHeaders(conn, headers); // Copy headers
                    // The first attempt carries no credentials; getResponseCode sends the request
                    // and waits for the status.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        String authenticate = conn
                                .getHeaderField("WWW-Authenticate");
                        final String prefix = "Digest ";
                        if (authenticate == null
                                || !authenticate.startsWith(prefix)) {
                            throw new Exception(
                                    "Unsupported auth mechanism.");
                        }
                        // A fresh connection is needed because request properties cannot be set on
                        // one that has already sent its request.
                        conn.disconnect();
                        conn = (HttpURLConnection) url.openConnection();
                        copyHeaders(conn, headers); // Copy headers
                        // The digest uri is the request target: the path with its query.
                        conn.addRequestProperty("Authorization", authHeader(
                                conn.getRequestMethod(),
                                conn.getURL().getFile(), authenticate));
                    }

                    // Write output...
                    long contentLength = conn.getContentLength();
                    // An error status (such as 404, or 401 again) is passed on with its body.
                    InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream()
                            : conn.getInputStream();
                    // An empty stream stands in when there is no body, so the copy loop below ends
                    // at once.
                    if (in == null) {
                        in = new ByteArrayInputStream(new byte[0]);
                    }
                    try {
                        OutputStream out = socket.getOutputStream();
                        try {
                            log("Writing headers to %s", socket
                                    .getRemoteSocketAddress().toString());
                            StringBuffer sb = new StringBuffer();
                            // The status line always says HTTP/1.1, whatever version the target
                            // used.
                            sb.append(String.format("HTTP/1.1 %d %s\r\n",
                                    conn.getResponseCode(), // Status
                                    conn.getResponseMessage()));
                            for (Map.Entry<String, List<String>> entry : conn
                                    .getHeaderFields().entrySet()) {
                                // The null key holds the target's status line, which is already
                                // written above. Transfer-Encoding is dropped: the connection has
                                // already decoded a chunked body, which goes out as is and ends
                                // when the socket closes.
                                if (entry.getKey() != null && !entry.getKey()
                                        .equalsIgnoreCase("Transfer-Encoding")) {
                                    for (String value : entry.getValue()) {
                                        log("Appending header: %s => %s",
                                                entry.getKey(), value);
                                        sb.append(entry.getKey()).append(": ")
                                                .append(value).append("\r\n");
                                    }
                                }
                            }
                            sb.append("\r\n");
                            // Header text goes out in ISO-8859-1, the same encoding used for the
                            // digest input.
                            out.write(sb.toString().getBytes("ISO-8859-1"));
                            out.flush();

                            log("Writing data body to %s", socket
                                    .getRemoteSocketAddress().toString());

                            // Turns off Nagle's algorithm so body writes go out without waiting to
                            // fill a packet.
                            socket.setTcpNoDelay(true);

                            while (true) {
                                int len = in.read(buffer);
                                if (len < 0) {
                                    break;
                                } else if (len > 0) {
                                    out.write(buffer, 0, len);
                                    // Counts down from the declared length. With 100 declared, 100
                                    // bytes leave 0 and copying goes on to end of stream. A read
                                    // that goes past 100 is still written, and then copying stops.
                                    // Without a declared length (-1) it copies to end of stream.
                                    if (contentLength >= 0) {
                                        contentLength -= len;
                                        if (contentLength < 0) {
                                            log("All data written; breaking.");
                                            break;
                                        }
                                    }
                                }
                            }
                        } finally {
                            // Closing the output stream also closes the socket, which is how the
                            // client sees the end of the body.
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                } finally {
                    // Runs on success and on failure, after the streams above are closed.
                    conn.disconnect();
                }
            } catch (Exception ex) {
                // Any failure, such as a bad request line, a method other than GET or a non-Digest
                // challenge, is only printed; the client gets no reply, just a closed socket.
                ex.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
