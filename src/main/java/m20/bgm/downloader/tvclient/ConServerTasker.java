/*
 * Runs a background TCP server on a fixed port. It reads each incoming connection to its end and
 * forwards the text to the given Handler. Only one server runs at a time: the constructor closes
 * the previous one, waits for its thread, then binds the port again. The caller must call start()
 * after construction, and run() ends once the socket is closed or fails.
 */
package m20.bgm.downloader.tvclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** 接收电视端回复的服务：每条回复以 what=114514、键 bgmdowntv_server 交给 Handler */
public class ConServerTasker extends Thread {
    public static final int PORT = 42537;
    private final Handler handler;
    private final ServerSocket serverSocket;
    /** 端口只有一个：新的页面启动服务时关闭上一个并等它的线程结束（端口在 accept() 返回后才释放），回复交给新的页面 */
    private static ConServerTasker current;

    public ConServerTasker(Handler handler) throws IOException {
        this.handler = handler;
        synchronized (ConServerTasker.class) {
            if (current != null) {
                current.serverSocket.close();
                try {
                    current.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            ServerSocket socket = new ServerSocket();
            // Address reuse lets the new bind succeed right after the old socket has closed.
            socket.setReuseAddress(true);
            socket.bind(new java.net.InetSocketAddress(PORT));
            this.serverSocket = socket;
            current = this;
        }
        // Daemon thread, so it does not keep the process alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        // When a newer instance closes serverSocket, accept throws, the catch below returns, and
        // this loop ends.
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                // Reads until the sender closes its side, so one connection that stays open holds
                // up the loop and no other connection is served meanwhile.
                while ((read = in.read(buffer)) != -1) {
                    data.write(buffer, 0, read);
                }
                Message message = handler.obtainMessage(114514);
                Bundle bundle = new Bundle();
                bundle.putString("bgmdowntv_server", data.toString(StandardCharsets.UTF_8.name()));
                message.setData(bundle);
                handler.sendMessage(message);
            } catch (IOException e) {
                // Any I/O error, not only a closed socket, ends the server thread.
                return;
            }
        }
    }
}
