// Stand-in for the TV-box companion app (a device), used by tests: listens on 127.0.0.1:42536 and answers each command
// as the TV would, by connecting to the phone's reply server (port 42537) at the IPv4 address the command carries
// and sending "[bgmTV_ActionCallbackSuccess]".
package m20.bgm.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TvBoxStandIn {
  static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
  static ServerSocket server;
  /** The commands received since start(), oldest first. */
  public static final List<String> COMMANDS = new CopyOnWriteArrayList<>();

  /** The TV app runs (idempotent); clears the received commands. */
  public static synchronized void start() throws IOException {
    COMMANDS.clear();
    if (server != null && !server.isClosed()) return;
    ServerSocket s = new ServerSocket();
    s.setReuseAddress(true);
    s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 42536));
    server = s;
    StandIn.daemon(() -> {
      while (!s.isClosed()) {
        try (Socket c = s.accept()) { answer(new String(c.getInputStream().readAllBytes(), UTF_8)); } catch (IOException e) { /* closed */ }
      }
    });
  }

  /** The TV app is not running: nothing listens on the port. */
  public static synchronized void stop() throws IOException { if (server != null) server.close(); }

  static void answer(String command) {
    COMMANDS.add(command);
    String ip = null;
    for (Matcher m = IPV4.matcher(command); m.find(); ) ip = m.group();
    if (ip == null) return;
    try (Socket reply = new Socket(ip, 42537)) { reply.getOutputStream().write("[bgmTV_ActionCallbackSuccess]".getBytes(UTF_8)); } catch (IOException e) { /* no reply server */ }
  }
}
