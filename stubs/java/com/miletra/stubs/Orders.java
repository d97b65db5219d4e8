package com.miletra.stubs;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for the orders side of the stall's web API. A customer places an order, the stall
 * accepts it (0 to 1), quotes the weighed quantity (1 to 2), the customer pays (2 to 3) and the
 * stall hands the goods over (3 to finished); the stall may reject or sell out before payment, the
 * customer may cancel before payment. Each customer step is pushed to the stall.
 */
public class Orders {
    public static final int NEW = 0, ACCEPTED = 1, QUOTED = 2, PAID = 3, FINISHED = 4, CANCELLED = 5;
    private static final String[] STATE_TEXT = {"新订单", "称重报价中", "等待付款", "已付款", "已完成", "已取消"};

    private final Shop shop;
    private final List<JSONObject> list = new ArrayList<>();
    /** sends a push message (JSON) to the stall with the given userid */
    public BiConsumer<String, String> push = (userid, message) -> { };

    Orders(Shop shop) {
        this.shop = shop;
    }

    static String stateText(int state) {
        return STATE_TEXT[state];
    }

    /** The customer orders num of goods goodsId, with a note; the stall gets a newOrder push. */
    public synchronized JSONObject place(String goodsId, String num, String beizhu) {
        JSONObject goods = null;
        for (Object g : shop.data.getJSONArray("goods")) {
            if (((JSONObject) g).getString("id").equals(goodsId)) {
                goods = (JSONObject) g;
            }
        }
        if (goods == null || goods.getIntValue("state") != 0) {
            throw new IllegalArgumentException("goods " + goodsId + " is not on sale");
        }
        int oid = list.size() + 1;
        long now = System.currentTimeMillis();
        JSONObject o = new JSONObject(new LinkedHashMap<>()).fluentPut("oid", String.valueOf(oid))
                .fluentPut("userid", goods.getString("userid")).fluentPut("goodsid", goodsId)
                .fluentPut("name", goods.getString("name")).fluentPut("num", num)
                .fluentPut("danwei", goods.getString("danwei")).fluentPut("danjia", goods.getString("jiage"))
                .fluentPut("beizhu", beizhu == null ? "" : beizhu).fluentPut("bianhao", String.format("A%04d", oid))
                .fluentPut("state", NEW).fluentPut("liang", "").fluentPut("isprint", 0)
                .fluentPut("addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)))
                .fluentPut("deadline", now + 1000L * shop.data.getIntValue("orderDeadline"));
        list.add(o);
        push.accept(o.getString("userid"), new JSONObject(new LinkedHashMap<>()).fluentPut("type", "newOrder")
                .fluentPut("name", o.getString("name")).fluentPut("num", num).fluentPut("danwei", o.getString("danwei"))
                .fluentPut("oid", o.getString("oid")).fluentPut("allnum", String.valueOf(open(o.getString("userid")).size()))
                .fluentPut("beizhu", o.getString("beizhu")).toJSONString());
        return o;
    }

    /** The customer cancels an unpaid order; the stall gets an orderQX push. */
    public synchronized void cancel(String oid) {
        JSONObject o = move(oid, CANCELLED, NEW, ACCEPTED, QUOTED);
        push.accept(o.getString("userid"), "{\"type\":\"orderQX\",\"oid\":\"" + oid + "\"}");
    }

    /** The customer pays a quoted order; the stall gets an orderPayOK push. */
    public synchronized void pay(String oid) {
        JSONObject o = move(oid, PAID, QUOTED);
        push.accept(o.getString("userid"), "{\"type\":\"orderPayOK\",\"oid\":\"" + oid + "\"}");
    }

    public synchronized JSONObject get(String oid) {
        for (JSONObject o : list) {
            if (o.getString("oid").equals(oid)) {
                return o;
            }
        }
        return null;
    }

    /** Answers the stall's order requests. */
    synchronized String answer(String go, JSONObject account, Map<String, String> p) {
        String userid = account.getString("userid");
        if (go.equals("tanzhu_newOrder")) {
            List<JSONObject> open = open(userid);
            if (open.isEmpty()) {
                return "{\"state\":-1}";
            }
            JSONObject o = (JSONObject) open.get(0).clone();
            o.put("allnum", String.valueOf(open.size()));
            o.put("endtime", Math.max(0, (o.getLongValue("deadline") - System.currentTimeMillis()) / 1000));
            o.put("twname", account.getString("dname"));
            return o.toJSONString();
        }
        JSONObject o = get(p.getOrDefault("oid", ""));
        if (o == null || !o.getString("userid").equals(userid)) {
            return Shop.fail("订单不存在");
        }
        try {
            switch (go) {
                case "tanzhu_jiedan":
                    move(o, ACCEPTED, NEW);
                    break;
                case "tanzhu_baojia":
                    quote(o, p.getOrDefault("liang", ""));
                    break;
                case "tanzhu_zhunbeihao":
                    move(o, FINISHED, PAID);
                    o.put("finished", System.currentTimeMillis());
                    break;
                case "tanzhu_judan":
                    move(o, CANCELLED, NEW, ACCEPTED, QUOTED);
                    break;
                case "tanzhu_shouwan":
                    move(o, CANCELLED, NEW, ACCEPTED, QUOTED);
                    JSONObject goods = shop.goods(userid, o.getString("goodsid"));
                    if (goods != null) {
                        goods.put("state", 1);
                    }
                    break;
                case "tanzhu_printok":
                    if (o.getIntValue("state") != PAID && o.getIntValue("state") != FINISHED) {
                        return Shop.fail("订单未付款");
                    }
                    o.put("isprint", 1);
                    break;
                default:
                    return Shop.fail("未知请求");
            }
        } catch (IllegalStateException e) {
            return Shop.fail(e.getMessage());
        }
        return Shop.ok();
    }

    private void quote(JSONObject o, String liang) {
        BigDecimal quantity;
        try {
            quantity = new BigDecimal(liang);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("数量不正确");
        }
        if (quantity.signum() <= 0) {
            throw new IllegalStateException("数量不正确");
        }
        move(o, QUOTED, ACCEPTED);
        o.put("liang", quantity.stripTrailingZeros().toPlainString());
        o.put("jine", quantity.multiply(new BigDecimal(o.getString("danjia"))).setScale(2, RoundingMode.HALF_UP));
    }

    private JSONObject move(String oid, int to, int... from) {
        JSONObject o = get(oid);
        if (o == null) {
            throw new IllegalArgumentException("no order " + oid);
        }
        return move(o, to, from);
    }

    private static JSONObject move(JSONObject o, int to, int... from) {
        for (int state : from) {
            if (o.getIntValue("state") == state) {
                o.put("state", to);
                return o;
            }
        }
        throw new IllegalStateException("订单" + stateText(o.getIntValue("state")) + "，不能这样处理");
    }

    /** The stall's open orders, oldest first. */
    synchronized List<JSONObject> open(String userid) {
        List<JSONObject> open = new ArrayList<>();
        for (JSONObject o : all(userid)) {
            if (o.getIntValue("state") < FINISHED) {
                open.add(o);
            }
        }
        return open;
    }

    synchronized List<JSONObject> all(String userid) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : list) {
            if (o.getString("userid").equals(userid)) {
                mine.add(o);
            }
        }
        return mine;
    }

    synchronized List<JSONObject> finished(String userid) {
        List<JSONObject> done = new ArrayList<>();
        for (JSONObject o : all(userid)) {
            if (o.getIntValue("state") == FINISHED) {
                done.add(o);
            }
        }
        return done;
    }
}
