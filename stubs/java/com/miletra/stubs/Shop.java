package com.miletra.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the stall's web API (the server behind ServerApiUrl): the stall accounts and their
 * goods, seeded from stubs/shop.json, with sessions, orders and uploads kept in memory. It answers
 * each "go" request with the fields that the app reads.
 */
public class Shop {
    static final int PAGE = 10;

    public final JSONObject data;
    /** session id to the session's userid and device; the userid is null until login */
    private final Map<String, String[]> sessions = new HashMap<>();
    /** userid to the device it last logged in from */
    private final Map<String, String> devices = new HashMap<>();
    /** userid to its uploaded album: type and bytes */
    private final Map<String, Object[]> albums = new HashMap<>();
    /** userid to its days marked as paid back (ck) */
    private final Map<String, Map<String, Integer>> paidBack = new HashMap<>();
    private int nextGoodsId;
    /** where this stand-in is reached, for the URLs that it hands out */
    public String baseUrl = "";
    public final Orders orders;

    public Shop(JSONObject data) {
        this.data = data;
        this.orders = new Orders(this);
        for (Object g : data.getJSONArray("goods")) {
            nextGoodsId = Math.max(nextGoodsId, ((JSONObject) g).getIntValue("id"));
        }
    }

    /** A new session, for a client that brings none. */
    public synchronized String newSession() {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, new String[]{null, null});
        return sid;
    }

    public synchronized boolean hasSession(String sid) {
        return sid != null && sessions.containsKey(sid);
    }

    /** Answers one API request of session sid; file is the multipart upload, or null. */
    public synchronized String answer(String sid, Map<String, String> p, byte[] file) {
        String go = p.getOrDefault("go", "");
        if (go.equals("tanzhu_login")) {
            return login(sid, p);
        }
        String[] session = sessions.get(sid);
        if (session == null || session[0] == null) {
            return "not_login";
        }
        JSONObject account = account("userid", session[0]);
        if (account.getBooleanValue("locked")) {
            return "003";
        }
        if (!session[1].equals(devices.get(session[0]))) {
            return "006";
        }
        return answer(go, account, p, file, sid);
    }

    private String answer(String go, JSONObject account, Map<String, String> p, byte[] file, String sid) {
        String userid = account.getString("userid");
        switch (go) {
            case "out":
                sessions.remove(sid);
                return ok();
            case "tanzhu_Info":
                return info(account);
            case "tanzhu_mallList": {
                JSONArray rows = new JSONArray();
                for (JSONObject g : goodsOf(userid)) {
                    rows.add(new JSONObject(new LinkedHashMap<>()).fluentPut("id", g.getString("id"))
                            .fluentPut("name", g.getString("name")).fluentPut("state", g.getIntValue("state")));
                }
                return page(rows, p);
            }
            case "tanzhu_mallInfo": {
                JSONObject g = goods(userid, p.get("id"));
                if (g == null) {
                    return fail("商品不存在");
                }
                JSONObject mall = new JSONObject();
                for (String k : new String[]{"name", "jiage", "danwei", "size", "state", "info"}) {
                    mall.put(k, g.get(k));
                }
                return new JSONObject().fluentPut("mall", mall).toJSONString();
            }
            case "tanzhu_mallAdd":
            case "tanzhu_mallEdit": {
                JSONObject g = go.equals("tanzhu_mallAdd") ? new JSONObject() : goods(userid, p.get("id"));
                if (g == null) {
                    return fail("商品不存在");
                }
                String error = setGoods(g, p);
                if (error != null) {
                    return fail(error);
                }
                if (!g.containsKey("id")) {
                    g.put("id", ++nextGoodsId);
                    g.put("userid", userid);
                    data.getJSONArray("goods").add(g);
                }
                return ok();
            }
            case "tanzhu_mallDel": {
                JSONObject g = goods(userid, p.get("id"));
                if (g == null) {
                    return fail("商品不存在");
                }
                data.getJSONArray("goods").remove(g);
                return ok();
            }
            case "tanzhu_pwd":
                if (!account.getString("pwd").equals(p.get("ypwd"))) {
                    return fail("原密码不正确");
                }
                if (p.getOrDefault("npwd", "").length() < 6) {
                    return fail("新密码不得少于6个字符");
                }
                account.put("pwd", p.get("npwd"));
                return ok();
            case "tanzhu_album": {
                Object[] album = albums.get(userid);
                return new JSONObject().fluentPut("type", album == null ? "image" : album[0])
                        .fluentPut("album", baseUrl + "/album/" + userid + "/" + (album == null ? 0 : album[2]))
                        .toJSONString();
            }
            case "tanwei_album_add": {
                String type = p.getOrDefault("type", "");
                if (file == null || file.length == 0 || !(type.equals("image") || type.equals("video"))) {
                    return fail("请上传图片或视频");
                }
                Object[] old = albums.get(userid);
                albums.put(userid, new Object[]{type, file, old == null ? 1 : (Integer) old[2] + 1});
                return ok();
            }
            case "tanzhu_orderList":
                return page(orderRows(userid), p);
            case "tanzhu_zijinList":
                return page(fundRows(userid), p);
            case "tanzhu_setFanHuan": {
                String riqi = p.getOrDefault("riqi", "");
                if (riqi.isEmpty()) {
                    return fail("日期不能为空");
                }
                paidBack.computeIfAbsent(userid, k -> new HashMap<>()).put(riqi, "1".equals(p.get("state")) ? 1 : 0);
                return ok();
            }
            default:
                return orders.answer(go, account, p);
        }
    }

    private String login(String sid, Map<String, String> p) {
        JSONObject account = account("tel", p.get("tel"));
        if (account == null || !account.getString("pwd").equals(p.get("pwd"))) {
            return fail("手机号码或密码错误");
        }
        if (account.getBooleanValue("locked")) {
            return "003";
        }
        String userid = account.getString("userid");
        String device = p.getOrDefault("imei", "");
        sessions.put(sid, new String[]{userid, device});
        devices.put(userid, device);
        return new JSONObject(new LinkedHashMap<>()).fluentPut("state", "1").fluentPut("userid", userid)
                .fluentPut("dname", account.getString("dname")).toJSONString();
    }

    /** The stall's figures of today: finished orders, rating and turnover. */
    private String info(JSONObject account) {
        String today = day(System.currentTimeMillis());
        int count = 0;
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject o : orders.finished(account.getString("userid"))) {
            if (day(o.getLongValue("finished")).equals(today)) {
                count++;
                total = total.add(o.getBigDecimal("jine"));
            }
        }
        return new JSONObject().fluentPut("order", String.valueOf(count)).fluentPut("star", account.getString("star"))
                .fluentPut("jine", total.setScale(2, RoundingMode.HALF_UP).toPlainString()).toJSONString();
    }

    /** Copies the form's fields into the goods, or tells what is wrong with them. */
    private static String setGoods(JSONObject g, Map<String, String> p) {
        for (String k : new String[]{"name", "jiage", "danwei", "size"}) {
            if (p.getOrDefault(k, "").trim().isEmpty()) {
                return "商品信息不完整";
            }
        }
        try {
            if (new BigDecimal(p.get("jiage")).signum() <= 0) {
                return "商品价格不正确";
            }
            g.put("size", Integer.parseInt(p.get("size")));
        } catch (NumberFormatException e) {
            return "商品价格不正确";
        }
        g.put("name", p.get("name"));
        g.put("jiage", p.get("jiage"));
        g.put("danwei", p.get("danwei"));
        g.put("state", "0".equals(p.get("state")) ? 0 : 1);
        g.put("info", p.getOrDefault("info", ""));
        return null;
    }

    /** The stall's orders, newest first, as the order list shows them. */
    private JSONArray orderRows(String userid) {
        JSONArray rows = new JSONArray();
        for (JSONObject o : orders.all(userid)) {
            JSONObject item = new JSONObject().fluentPut("addtime", o.getString("addtime"))
                    .fluentPut("cname", o.getString("name")).fluentPut("num", o.getString("num") + o.getString("danwei"));
            rows.add(0, new JSONObject().fluentPut("bianhao", o.getString("bianhao"))
                    .fluentPut("state", Orders.stateText(o.getIntValue("state")))
                    .fluentPut("jine", o.containsKey("jine") ? o.getBigDecimal("jine").toPlainString() : "0.00")
                    .fluentPut("addtime", o.getString("addtime")).fluentPut("item", item));
        }
        return rows;
    }

    /** A row a day of the stall's finished orders, newest day first, with its total and paid-back mark. */
    private JSONArray fundRows(String userid) {
        Map<String, JSONObject> days = new LinkedHashMap<>();
        for (JSONObject o : orders.finished(userid)) {
            String riqi = day(o.getLongValue("finished"));
            JSONObject row = days.computeIfAbsent(riqi, d -> new JSONObject().fluentPut("riqi", d)
                    .fluentPut("heji", BigDecimal.ZERO).fluentPut("list", new JSONArray())
                    .fluentPut("ck", paidBack.getOrDefault(userid, new HashMap<>()).getOrDefault(d, 0)));
            row.put("heji", row.getBigDecimal("heji").add(o.getBigDecimal("jine")));
            row.getJSONArray("list").add(new JSONObject().fluentPut("danjia", o.getString("danjia"))
                    .fluentPut("name", o.getString("name")).fluentPut("num", o.getString("liang") + o.getString("danwei"))
                    .fluentPut("heji", o.getBigDecimal("jine").toPlainString()));
        }
        JSONArray rows = new JSONArray();
        for (JSONObject row : days.values()) {
            row.put("heji", row.getBigDecimal("heji").setScale(2, RoundingMode.HALF_UP).toPlainString());
            rows.add(0, row);
        }
        return rows;
    }

    /** One page of rows, or "null" when that page has none. */
    private static String page(JSONArray rows, Map<String, String> p) {
        int page;
        try {
            page = Integer.parseInt(p.getOrDefault("page", "0"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        int from = page * PAGE;
        if (page < 0 || from >= rows.size()) {
            return "null";
        }
        return new JSONArray(rows.subList(from, Math.min(rows.size(), from + PAGE))).toJSONString();
    }

    JSONObject account(String key, String value) {
        for (Object a : data.getJSONArray("accounts")) {
            if (((JSONObject) a).getString(key).equals(value)) {
                return (JSONObject) a;
            }
        }
        return null;
    }

    List<JSONObject> goodsOf(String userid) {
        List<JSONObject> list = new ArrayList<>();
        for (Object g : data.getJSONArray("goods")) {
            if (((JSONObject) g).getString("userid").equals(userid)) {
                list.add((JSONObject) g);
            }
        }
        return list;
    }

    public JSONObject goods(String userid, String id) {
        for (JSONObject g : goodsOf(userid)) {
            if (g.getString("id").equals(id)) {
                return g;
            }
        }
        return null;
    }

    /** The album a stall uploaded: its type, bytes and number; null until one is (ApiServer then serves the seed). */
    public synchronized Object[] album(String userid) {
        return albums.get(userid);
    }

    static String ok() {
        return "{\"state\":1}";
    }

    static String fail(String text) {
        return new JSONObject(new LinkedHashMap<>()).fluentPut("state", 0).fluentPut("text", text).toJSONString();
    }

    static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }
}
