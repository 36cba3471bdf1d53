package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Stand-in for the app's update server (see README), on loopback. It serves the releases in one
 * folder: "N.apk" and "N.jsbundle" are version N of the APK and of the JS bundle, and an optional
 * "N.apk.properties" / "N.jsbundle.properties" gives versionName, desc and isForcedUpdate.
 * update.json answers the newest release above the client's version, APK first, with a BSDIFF40
 * diff (Debian's bsdiff) from the client's version, zipped as jsbundle.patch for a JS bundle.
 * Files are served under /files/ and diffs under /diff/; what it lacks is a 404.
 */
public class UpdateServer {
    private final HttpServer server;
    private final File releases;
    private final File diffs;

    public UpdateServer(int port, File releases) throws IOException {
        this.releases = releases;
        diffs = Files.createTempDirectory("diffs").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/AppUpdate/update.json", this::updateInfo);
        server.createContext("/files/", exchange -> serve(exchange, releases, "/files/"));
        server.createContext("/diff/", exchange -> serve(exchange, diffs, "/diff/"));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void updateInfo(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            JSONObject answer = new JSONObject().put("code", 0);
            JSONObject data = release("APK", "apk", Integer.parseInt(query.get("versionCode")), exchange);
            if (data == null) {
                data = release("JSBUNDLE", "jsbundle", Integer.parseInt(query.get("bundleVersionCode")), exchange);
            }
            if (data != null) {
                answer.put("code", 1).put("data", data);
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The newest release of one type above the client's version, or null. */
    private JSONObject release(String type, String extension, int clientVersion, HttpExchange exchange) throws Exception {
        int newest = clientVersion;
        File[] files = releases.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.matches("\\d+\\." + extension)) {
                newest = Math.max(newest, Integer.parseInt(name.substring(0, name.indexOf('.'))));
            }
        }
        if (newest == clientVersion) {
            return null;
        }
        File newFile = new File(releases, newest + "." + extension);
        File oldFile = new File(releases, clientVersion + "." + extension);
        String diffName = clientVersion + "-" + newest + "." + extension + (extension.equals("apk") ? ".diff" : ".zip");
        File diff = new File(diffs, diffName);
        if (oldFile.exists() && !diff.exists()) {
            makeDiff(oldFile, newFile, diff, extension.equals("jsbundle"));
        }
        Properties details = new Properties();
        File detailsFile = new File(releases, newFile.getName() + ".properties");
        if (detailsFile.exists()) {
            try (FileReader reader = new FileReader(detailsFile)) {
                details.load(reader);
            }
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        return new JSONObject()
                .put("type", type)
                .put("versionCode", newest)
                .put("versionName", details.getProperty("versionName", String.valueOf(newest)))
                .put("filePath", base + "/files/" + newFile.getName())
                .put("fileSize", newFile.length())
                .put("diffFilePath", base + "/diff/" + diffName)
                .put("diffFileSize", diff.length())
                .put("desc", details.getProperty("desc", ""))
                .put("isForcedUpdate", Boolean.parseBoolean(details.getProperty("isForcedUpdate", "false")))
                .put("fileMd5", md5(newFile));
    }

    private void makeDiff(File oldFile, File newFile, File diff, boolean zipped) throws Exception {
        File patch = zipped ? new File(diffs, "jsbundle.patch") : diff;
        Process bsdiff = new ProcessBuilder("bsdiff", oldFile.getPath(), newFile.getPath(), patch.getPath())
                .inheritIO().start();
        if (bsdiff.waitFor() != 0) {
            throw new IOException("bsdiff failed for " + newFile);
        }
        if (zipped) {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(diff.toPath()))) {
                zip.putNextEntry(new ZipEntry(patch.getName()));
                Files.copy(patch.toPath(), zip);
            }
            patch.delete();
        }
    }

    private static String md5(File file) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                md5.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void serve(HttpExchange exchange, File dir, String prefix) throws IOException {
        File file = new File(dir, exchange.getRequestURI().getPath().substring(prefix.length()));
        if (file.isFile() && file.getParentFile().equals(dir)) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
