// Stand-in for the frames and stickers web services, a plain stand-in written for this project:
// a small HTTP server on 127.0.0.1 that lists and serves the images in its data folder
// (stubs/server-data/frames/ and stubs/server-data/stickers/<category>/).
package com.example.utility.galleryapp.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class StandInServer {

    public static final String FRAMES_PATH = "/~example/photo-frames/webservice.php";
    public static final String STICKERS_PATH = "/~example/stickers/webservice.php";
    private static final String[] CATEGORIES = {"mouths", "faces", "glasses", "mustaches", "hairs", "hats", "others"};

    private final HttpServer server;
    private final File data;

    private StandInServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    // Starts a server on a free port over stubs/server-data (relative to the working directory).
    public static StandInServer start() throws IOException {
        return new StandInServer(new File("stubs/server-data"));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // "127.0.0.1:PORT", the value for the app's "server_host" setting.
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        byte[] body = null;
        try {
            if (path.equals(FRAMES_PATH) && action(exchange).equals("getPhotoFramesUrls")) {
                JSONArray frames = new JSONArray();
                for (String url : urls("frames")) {
                    frames.put(new JSONObject().put("URL", url));
                }
                body = new JSONObject().put("Return", frames).toString().getBytes("UTF-8");
            } else if (path.equals(STICKERS_PATH) && action(exchange).equals("getAllCategories")) {
                JSONObject categories = new JSONObject();
                for (String category : CATEGORIES) {
                    categories.put(category, new JSONArray(Arrays.asList(urls("stickers/" + category))));
                }
                body = new JSONObject().put("Categories", categories).toString().getBytes("UTF-8");
            } else if (exchange.getRequestMethod().equals("GET") && path.endsWith(".png") && !path.contains("..")
                    && new File(data, path).isFile()) {
                type = "image/png";
                body = Files.readAllBytes(new File(data, path).toPath());
            }
        } catch (JSONException e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    // The "action" of the request's JSON body ("" if there is none).
    private static String action(HttpExchange exchange) throws IOException, JSONException {
        String text = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        return text.isEmpty() ? "" : new JSONObject(text).optString("action");
    }

    // Absolute URLs of the images in one folder of the data, sorted by name.
    private String[] urls(String folder) {
        String[] names = new File(data, folder).list();
        if (names == null) {
            names = new String[0];
        }
        Arrays.sort(names);
        String[] urls = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            urls[i] = "http://" + getHost() + "/" + folder + "/" + names[i];
        }
        return urls;
    }
}
