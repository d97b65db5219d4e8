package com.miletra.stubs;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the app's two web addresses over HTTP: the update address (http://url.example/url.php,
 * reached through this server as the HTTP proxy) and the stall API that the update reply names as
 * weburl. Sessions go by the PHPSESSID cookie, sent as "Set-Cookie" exactly, since the app looks the
 * header up by that name.
 */
public class ApiServer extends NanoHTTPD {
    Shop shop;
    private final String pushHost;
    /** the album shown until the stall uploads one */
    public byte[] seedAlbum = new byte[0];

    public ApiServer(int port, String pushHost) {
        super("127.0.0.1", port);
        this.pushHost = pushHost;
    }

    @Override
    public void start() throws IOException {
        super.start(SOCKET_READ_TIMEOUT, true);
        shop.baseUrl = "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.contains("/album/")) {
                return album(uri.substring(uri.indexOf("/album/") + 7).split("/")[0]);
            }
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            Map<String, String> p = new HashMap<>();
            session.getParameters().forEach((k, v) -> p.put(k, v.get(0)));
            // NanoHTTPD keeps every multipart part that has a Content-Type as a file, the app's text fields too
            for (Map.Entry<String, String> part : files.entrySet()) {
                if (!part.getKey().equals("img")) {
                    p.put(part.getKey(), new String(Files.readAllBytes(Paths.get(part.getValue())), StandardCharsets.UTF_8));
                }
            }
            if (uri.endsWith("/url.php")) {
                return text(update());
            }
            String sid = session.getCookies().read("PHPSESSID");
            boolean fresh = !shop.hasSession(sid);
            if (fresh) {
                sid = shop.newSession();
            }
            byte[] file = files.containsKey("img") ? Files.readAllBytes(Paths.get(files.get("img"))) : null;
            Response response = text(shop.answer(sid, p, file));
            if (fresh) {
                response.addHeader("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    /** The update reply: where the API and the push server are, and the lowest version allowed. */
    private String update() {
        return new JSONObject().fluentPut("weburl", shop.baseUrl + "/app_sj_v1.php").fluentPut("wssurl", pushHost)
                .fluentPut("xbb", shop.data.getString("minVersion")).fluentPut("downurl", shop.baseUrl + "/download/app.apk")
                .fluentPut("text", "请升级到最新版本后使用").toJSONString();
    }

    private Response album(String userid) {
        Object[] album = shop.album(userid);
        byte[] bytes = album == null ? seedAlbum : (byte[]) album[1];
        String type = album == null ? "image/png" : album[0].equals("video") ? "video/mp4" : "image/jpeg";
        return newFixedLengthResponse(Response.Status.OK, type, new ByteArrayInputStream(bytes), bytes.length);
    }

    private static Response text(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", body);
    }
}
