/*
 * Sends one UTF-8 text message to the TV side, opening a new TCP connection for each call.
 */
package m20.bgm.downloader.tvclient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** 向电视端发送一条指令 */
public class ConClientTasker {
    private final String ip;
    private final int port;

    public ConClientTasker(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * Connection and write errors reach the caller. Closing the socket on return marks the end of
     * the message for a receiver that reads until end of stream.
     */
    public void sendMsg(String msg) throws IOException {
        try (Socket socket = new Socket(ip, port)) {
            OutputStream out = socket.getOutputStream();
            out.write(msg.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
