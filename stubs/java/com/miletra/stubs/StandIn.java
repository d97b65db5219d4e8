package com.miletra.stubs;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the stand-ins for the servers outside the app, in one process: the web API with the update
 * address (ApiServer) and the push server (PushServer), over the stall data of stubs/shop.json.
 * Run alone, it reads the customer's side from its console: place, cancel and pay orders.
 */
public class StandIn {
    private final Path stubs;
    public Shop shop;
    public final ApiServer api;
    public final PushServer push;

    private StandIn(Path stubs, int httpPort, int pushPort) throws IOException {
        this.stubs = stubs;
        push = new PushServer(pushPort);
        api = new ApiServer(httpPort, "127.0.0.1");
        api.seedAlbum = Files.readAllBytes(stubs.resolve("album.png"));
        reset();
        api.start();
    }

    /** Starts over from the data file: its accounts and goods, no sessions, orders or uploads. */
    public void reset() throws IOException {
        Shop fresh = new Shop(JSON.parseObject(new String(Files.readAllBytes(stubs.resolve("shop.json")), StandardCharsets.UTF_8)));
        fresh.orders.push = push::send;
        fresh.baseUrl = shop == null ? "" : shop.baseUrl;
        shop = fresh;
        api.shop = fresh;
    }

    /**
     * Starts the stand-ins (httpPort 0 takes a free port) and points this JVM's HTTP proxy at the
     * web stand-in, so the app's fixed update address reaches it.
     */
    public static StandIn start(Path stubs, int httpPort, int pushPort) throws IOException {
        StandIn standIn = new StandIn(stubs, httpPort, pushPort);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.api.getListeningPort()));
        return standIn;
    }

    /** Usage: StandIn [httpPort] — then commands on standard input, "help" lists them. */
    public static void main(String[] args) throws IOException {
        StandIn standIn = start(Paths.get("stubs"), args.length > 0 ? Integer.parseInt(args[0]) : 8080, 36633);
        System.out.println("web API and update address on " + standIn.shop.baseUrl + " (use it as the HTTP proxy),"
                + " push server on 127.0.0.1:36633");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        System.out.print("> ");
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] w = line.trim().split("\\s+", 4);
            try {
                switch (w[0]) {
                    case "order":
                        System.out.println(standIn.shop.orders.place(w[1], w[2], w.length > 3 ? w[3] : ""));
                        break;
                    case "cancel":
                        standIn.shop.orders.cancel(w[1]);
                        break;
                    case "pay":
                        standIn.shop.orders.pay(w[1]);
                        break;
                    case "show":
                        System.out.println(standIn.shop.orders.get(w[1]));
                        break;
                    case "":
                        break;
                    default:
                        System.out.println("order <goodsId> <num> [note] | cancel <oid> | pay <oid> | show <oid> | quit");
                }
            } catch (RuntimeException e) {
                System.out.println("not done: " + e.getMessage());
            }
            System.out.print("> ");
        }
        standIn.api.stop();
        standIn.push.stop();
    }
}
