// Stand-in for the launcher's file server (its info file and the game's downloads), which can't be had here.
// Serves a folder over HTTP on 127.0.0.1 through nanohttpd's SimpleWebServer (files go out with
// Content-Length, which DownloadTask's percentage needs) and writes there the info.json that
// MainActivity reads, its links pointing back at this same server.
package fileserver;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileServer extends SimpleWebServer {

    public FileServer(File root) throws IOException {
        super("127.0.0.1", 0, root, true);
        start();
        Files.write(new File(root, "info.json").toPath(), ("{\"info\":[{"
                + "\"url_apk\":\"" + url("client.apk") + "\","
                + "\"url_obb\":\"" + url("obb.zip") + "\","
                + "\"url_lite\":\"" + url("lite.zip") + "\","
                + "\"url_data\":\"" + url("data.zip") + "\","
                + "\"url_modpack\":\"" + url("modpack.zip") + "\"}]}").getBytes(StandardCharsets.UTF_8));
    }

    public String url(String name) {
        return "http://127.0.0.1:" + getListeningPort() + "/" + name;
    }
}
