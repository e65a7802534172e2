/*
 * Stand-in for the order server that the plug-in's url points at, which can't be had here: a small
 * WebSocket relay on 127.0.0.1. It prints "connected <path and query>" for each client and
 * "received <text>" for each text frame, answers "ping" with "pong", and sends every line typed on
 * its standard input to all connected clients. When its input ends it goes on serving until it is
 * stopped.
 *
 * Usage: OrderServer PORT
 */
package orderserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class OrderServer extends WebSocketServer {

    public OrderServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
        System.out.println("listening on ws://127.0.0.1:" + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("connected " + handshake.getResourceDescriptor());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("received " + message);
        if ("ping".equals(message)) {
            conn.send("pong");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("closed " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error " + ex);
    }

    public static void main(String[] args) throws Exception {
        OrderServer server = new OrderServer(Integer.parseInt(args[0]));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            server.broadcast(line);
        }
    }
}
