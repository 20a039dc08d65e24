package uploadserver;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

/**
 * Stand-in for the server behind the upload_url setting, which can't be had; JDK only. It takes the
 * binary POST at /upload, stores the body in its folder under the file name from the Base64
 * "file-name" header, and answers 200.
 * Run: java -cp target/classes uploadserver.UploadServer [port] [folder]
 */
public class UploadServer {

    public static HttpContext start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        HttpContext context = server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = new String(Base64.getDecoder().decode(
                        exchange.getRequestHeaders().getFirst("file-name")), StandardCharsets.UTF_8);
                Files.copy(exchange.getRequestBody(), new File(folder, new File(name).getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                System.out.println("Stored " + name);
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        return context;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        folder.mkdirs();
        start(port, folder);
        System.out.println("Storing uploads in " + folder.getAbsolutePath() + " on port " + port);
    }
}
