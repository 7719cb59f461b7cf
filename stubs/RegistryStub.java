/*
 * Stand-in for the three outside servers that the Omari portal calls and that cannot be had here:
 * the company directory (AD sign-in), Xarani and the direct national registry. It is not the real thing:
 * the directory checks no password, and people and users come from the data files beside this one
 * (people.tsv, directory.tsv). The Xarani credentials are read from src/main/resources/application.properties.
 * JDK only. Start it from the project folder: java stubs/RegistryStub.java [port]   (default 8091, 127.0.0.1)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistryStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Registry stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on the port (0: a free one) and returns the running server. */
    public static HttpServer start(int port) throws IOException {
        List<String[]> users = rows("directory.tsv");
        List<String[]> people = rows("people.tsv");
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("src/main/resources/application.properties"))) {
            settings.load(reader);
        }
        Set<String> tokens = ConcurrentHashMap.newKeySet();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // directory: username, fullname, employeeID, department, division, businessUnit, manager, email, title, mobile
        server.createContext("/ad/authenticate", exchange -> {
            String[] user = find(users, field(body(exchange), "username"));
            if (user == null) {
                send(exchange, 401, json("error", "unknown user"));
                return;
            }
            send(exchange, 200, json("fullname", user[1], "employeeID", user[2], "department", user[3],
                    "division", user[4], "businessUnit", user[5], "manager", user[6], "email", user[7],
                    "title", user[8], "mobile", user[9], "loggedIn", true));
        });
        server.createContext("/xarani/service/token/", exchange -> {
            String body = body(exchange);
            if (!settings.getProperty("xarani.auth.username").equals(field(body, "username"))
                    || !settings.getProperty("xarani.auth.password").equals(field(body, "password"))) {
                send(exchange, 401, json("detail", "No active account found with the given credentials"));
                return;
            }
            String access = UUID.randomUUID().toString();
            tokens.add(access);
            send(exchange, 200, json("access", access, "refresh", UUID.randomUUID().toString()));
        });
        // people: personNo, firstName, surname, dateOfBirth, sex, status, dateOfDeath, birthPlace
        server.createContext("/xarani/service/person/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, json("detail", "Authentication credentials were not provided."));
                return;
            }
            String query = exchange.getRequestURI().getQuery();
            String[] person = find(people, query == null ? null : query.replaceFirst("^id_number=", ""));
            if (person == null) {
                send(exchange, 404, json("detail", "Not found."));
                return;
            }
            send(exchange, 200, json("lastRefreshedTime", LocalDateTime.now().toString(), "status", person[5],
                    "birthPlace", person[7], "sex", person[4], "surname", person[2], "dateOfDeath", person[6],
                    "personNo", person[0], "firstName", person[1], "dateOfBirth", person[3]));
        });
        server.createContext("/direct/person/", exchange -> {
            String[] person = find(people, exchange.getRequestURI().getPath().substring("/direct/person/".length()));
            if (person == null) {
                send(exchange, 404, json("Message", "Person not found"));
                return;
            }
            send(exchange, 200, json("Sex", person[4], "DateOfBirth", person[3], "PersonNo", person[0],
                    "Status", person[5], "Surname", person[2], "FirstName", person[1], "DateOfDeath", person[6]));
        });
        server.start();
        return server;
    }

    private static List<String[]> rows(String file) throws IOException {
        return Files.readAllLines(Path.of("stubs", file)).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.split("\t", -1))
                .toList();
    }

    private static String[] find(List<String[]> rows, String key) {
        return rows.stream().filter(row -> row[0].equals(key)).findFirst().orElse(null);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String json(Object... keysAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            json.append(i == 0 ? "" : ",").append('"').append(keysAndValues[i]).append("\":")
                    .append(value instanceof String text ? '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"' : value);
        }
        return json.append('}').toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
