// Stand-in for the ProvisionX online high-score server of Ed, Edd n Eddy (004_part): keeps the scores posted to it on loopback.
package provisionx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request (POST): int op (1 submit, 2 list); UTF portalCode; UTF gameCode; then UTF key/value pairs
 * (playerName, score, ep-gameCharacter), every byte after the header XORed with KEY[i % KEY.length]
 * (i = absolute byte index). Reply: long time; int status (1 = ok); int rank (-1 = none); UTF message;
 * int n; n x {UTF name; UTF score}, best first, at most 10.
 */
public class HighscoreServer {
    /** The key GameCanvas.performUpload XORs the request with. */
    static final byte[] KEY = "UPLOAD_KEY_PLACEHOLDER".getBytes();

    private final List<String> names = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18004;
        final HighscoreServer scores = new HighscoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> scores.handle(exchange));
        server.start();
        System.out.println("High-score server on http://127.0.0.1:" + port + "/highscore");
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            reply = answer(readAll(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (IOException | RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    /** Decodes one request, stores a submitted score, and builds the reply. */
    synchronized byte[] answer(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int op = in.readInt();
        in.readUTF(); // portal code
        in.readUTF(); // game code
        // the stream reads body in place, so the rest is decoded before it is read
        for (int i = body.length - in.available(); i < body.length; i++) {
            body[i] ^= KEY[i % KEY.length];
        }
        Map<String, String> fields = new HashMap<String, String>();
        while (in.available() > 0) {
            fields.put(in.readUTF(), in.readUTF());
        }
        int rank = -1;
        if (op == 1) {
            int score = Integer.parseInt(fields.get("score"));
            rank = 0;
            while (rank < scores.size() && scores.get(rank) >= score) {
                rank++;
            }
            scores.add(rank, score);
            names.add(rank++, fields.get("playerName"));
        } else if (op != 2) {
            throw new IOException("unknown operation " + op);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(1);
        out.writeInt(rank);
        out.writeUTF("OK");
        int n = Math.min(10, scores.size());
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            out.writeUTF(names.get(i));
            out.writeUTF(String.valueOf(scores.get(i)));
        }
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
