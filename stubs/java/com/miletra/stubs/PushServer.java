package com.miletra.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push server (ServerWSS, TCP port 36633). socketService writes frames of "x1"
 * and a JSON object: a login names the connection's user, a ping is answered with a ping. Other
 * text, such as BackService's lines, is taken a line at a time. Every message received is kept,
 * and a message for a user goes to each of that user's connections as one write.
 */
public class PushServer {
    private final ServerSocket server;
    private final Map<Socket, String> users = new ConcurrentHashMap<>();
    /** every message received, in order */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public PushServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    users.put(socket, "");
                    Thread reader = new Thread(() -> serve(socket), "push-connection");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "push-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Sends the message to each connection that logged in as userid; false when there is none. */
    public boolean send(String userid, String message) {
        boolean sent = false;
        for (Map.Entry<Socket, String> e : users.entrySet()) {
            if (e.getValue().equals(userid)) {
                sent |= write(e.getKey(), message);
            }
        }
        return sent;
    }

    /** The connections that logged in as userid. */
    public int connections(String userid) {
        return (int) users.values().stream().filter(userid::equals).count();
    }

    private void serve(Socket socket) {
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[4096];
        try (InputStream in = socket.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                pending.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                String message;
                while ((message = take(pending)) != null) {
                    received.add(message);
                    if (message.startsWith("{")) {
                        handle(socket, JSON.parseObject(message));
                    }
                }
            }
        } catch (Exception e) {
            // the connection ends
        } finally {
            users.remove(socket);
        }
    }

    private void handle(Socket socket, JSONObject message) {
        String type = message.getString("type");
        if ("login".equals(type)) {
            users.put(socket, message.getString("userid"));
        } else if ("ping".equals(type)) {
            write(socket, "{\"type\":\"ping\"}");
        }
    }

    /** Takes one whole message off the front of pending: an "x1" frame's JSON, or a line. */
    static String take(StringBuilder pending) {
        if (pending.indexOf("x1{") == 0) {
            int depth = 0;
            boolean quoted = false;
            for (int i = 2; i < pending.length(); i++) {
                char c = pending.charAt(i);
                if (quoted) {
                    if (c == '\\') {
                        i++;
                    } else if (c == '"') {
                        quoted = false;
                    }
                } else if (c == '"') {
                    quoted = true;
                } else if (c == '{') {
                    depth++;
                } else if (c == '}' && --depth == 0) {
                    String json = pending.substring(2, i + 1);
                    pending.delete(0, i + 1);
                    return json;
                }
            }
            return null;
        }
        int end = pending.indexOf("\n");
        if (end < 0) {
            return null;
        }
        String line = pending.substring(0, end).trim();
        pending.delete(0, end + 1);
        return line;
    }

    private boolean write(Socket socket, String message) {
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (socket) {
                out.write(message.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void stop() throws IOException {
        server.close();
        for (Socket socket : users.keySet()) {
            socket.close();
        }
    }
}
