// Stand-in for the app's own server, the Cloud Endpoints service "isapi" v2, whose host can't be
// reached: a small HTTP server on a free port of 127.0.0.1. It answers get_carriers from
// libphonenumber's carrier data ("landline" for a fixed-line number), and get_std_list/{iso}
// and get_packages/{timestamp}/{iso} from the data files in stubs/server, sealed with the app's
// own AesCrypto. It also stands in, plainly, for the phone-number verification service (a sign-in
// service): send_verification_sms answers whether the PIN SMS went out and prints that SMS, having
// no phone network to send it on. The app talks to it once the default preference
// CredentialProvider.KEY_ROOT_URL holds getRootUrl().
package com.quavero.api.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.pincode.codec.PinCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torviren.quavero.util.AesCrypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public final class StandInServer {

    private static final String SERVICE_PATH = "/_ah/api/isapi/v2/";

    private final HttpServer server;
    private final File dataDir;
    private final Gson gson = new Gson();
    /** Each owner's answered lookup, given again when the client polls with the owner alone. */
    private final Map<String, List<String>> lookups = new ConcurrentHashMap<>();

    private StandInServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Starts the server on a free port of 127.0.0.1, answering from the files in dataDir. */
    public static StandInServer start(File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final StandInServer standIn = new StandInServer(http, dataDir);
        http.createContext(SERVICE_PATH, standIn::handle);
        http.start();
        return standIn;
    }

    /** Starts the server on the data files in args[0], default stubs/server, and prints its root URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(start(new File(args.length > 0 ? args[0] : "stubs/server")).getRootUrl());
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/_ah/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(SERVICE_PATH.length()).split("/");
        JsonObject reply;
        try {
            if (path.length == 1 && path[0].equals("get_carriers")) {
                reply = getCarriers(readBody(exchange));
            } else if (path.length == 1 && path[0].equals("send_verification_sms")) {
                reply = sendVerificationSms(readBody(exchange));
            } else if (path.length == 2 && path[0].equals("get_std_list")) {
                reply = seal(readData("std_list_", path[1]));
            } else if (path.length == 3 && path[0].equals("get_packages")) {
                reply = getPackages(Long.parseLong(path[1]), path[2]);
            } else {
                send(exchange, 404, "{\"error\": {\"code\": 404, \"message\": \"Not Found\"}}");
                return;
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        send(exchange, 200, reply.toString());
    }

    /** The first request carries to_lookup; a poll carries only the owner. Both end completed. */
    private JsonObject getCarriers(JsonObject request) {
        String owner = request.get("owner").getAsString();
        List<String> results;
        if (request.has("to_lookup")) {
            results = new ArrayList<>();
            for (JsonElement number : request.getAsJsonArray("to_lookup")) {
                results.add(number.getAsString() + "|" + carrierOf(number.getAsString()));
            }
            lookups.put(owner, results);
        } else {
            results = lookups.containsKey(owner) ? lookups.remove(owner) : new ArrayList<String>();
        }
        JsonObject reply = new JsonObject();
        reply.add("results", gson.toJsonTree(results));
        reply.addProperty("results_count", String.valueOf(results.size()));
        reply.addProperty("status", "Completed.");
        return reply;
    }

    /** The PIN SMS goes to a possible number (digits with their country code, the owner). */
    private static JsonObject sendVerificationSms(JsonObject request) {
        String number = request.get("owner").getAsString();
        boolean sent;
        try {
            sent = PhoneNumberUtil.getInstance().isPossibleNumber(PhoneNumberUtil.getInstance().parse("+" + number, "ZZ"));
        } catch (NumberParseException e) {
            sent = false;
        }
        if (sent) {
            int lastFive = Integer.parseInt(number.substring(number.length() - 5));
            System.out.println(String.format(Locale.US, "SMS to +%s: %05d", number, new PinCodec().encode(lastFive)));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", sent ? "VERIFICATION SMS SENT." : "VERIFICATION SMS NOT SENT.");
        return reply;
    }

    /** "landline" for a fixed-line number, else the carrier's name, or "" if the data can't place it. */
    private static String carrierOf(String e164) {
        try {
            Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(e164, "ZZ");
            if (PhoneNumberUtil.getInstance().getNumberType(number) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE) {
                return "landline";
            }
            return PhoneNumberToCarrierMapper.getInstance().getNameForNumber(number, Locale.ENGLISH);
        } catch (NumberParseException e) {
            return "";
        }
    }

    /** Packages and offers whose "updated" time is after since, with the newest time as lastUpdate. */
    private JsonObject getPackages(long since, String iso) throws IOException, GeneralSecurityException {
        String data = readData("packages_", iso);
        if (data == null) {
            return seal(null);
        }
        JsonObject all = gson.fromJson(data, JsonObject.class);
        JsonObject changed = new JsonObject();
        long lastUpdate = since;
        for (String list : new String[]{"packages", "offers"}) {
            JsonArray items = new JsonArray();
            for (JsonElement item : all.getAsJsonArray(list)) {
                long updated = item.getAsJsonObject().get("updated").getAsLong();
                if (updated > since) {
                    items.add(item);
                    lastUpdate = Math.max(lastUpdate, updated);
                }
            }
            changed.add(list, items);
        }
        changed.addProperty("lastUpdate", String.valueOf(lastUpdate));
        return seal(changed.toString());
    }

    /** The {success, msg, data} envelope with data sealed by AesCrypto; no data is a failure. */
    private static JsonObject seal(String data) throws GeneralSecurityException {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", data != null);
        reply.addProperty("msg", data != null ? "OK" : "No data for this country");
        if (data != null) {
            reply.addProperty("data", AesCrypto.encrypt(data));
        }
        return reply;
    }

    private String readData(String prefix, String iso) throws IOException {
        File file = new File(dataDir, prefix + iso.toUpperCase(Locale.US) + ".json");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private JsonObject readBody(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        return gson.fromJson(new InputStreamReader(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
