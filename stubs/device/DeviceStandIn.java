/*
 * Stand-in for the AstroDimmTimer_V4 device, the dimmer and relay timer that MainActivity talks to
 * over TCP on the device's own Wi-Fi access point. It is not the device: it keeps the device's
 * settings in memory, applies every command the app sends and answers from that state, so the app
 * can be run and tested on this machine. It listens on 127.0.0.1 only.
 *
 * Start it alone: java stubs/device/DeviceStandIn.java [port [sunrise-seconds sunset-seconds]]
 * (port 3652, sunrise 06:00 and sunset 18:00 unless given).
 *
 * One command per connection: it reads until the command's "\r" or "\n", answers once and closes.
 * Items are split on ';' and ',' alike; reply items are separated by commas.
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;

public class DeviceStandIn {

    // Twilight timers 1-4 (index 0 unused).
    public final int[] txEn = new int[5];
    public final long[] txTime = new long[5];
    public final int[] txDimm = new int[5];

    // Sunrise (sa) and sunset (su) dimming; offsets in seconds.
    public int saEn, saOffset, saDimm;
    public int suEn, suOffset, suDimm;
    public long sunrise, sunset;

    // Relays: enable index 1 = T1, 2 = T2, 3 = sunrise, 4 = sunset; times for T1/T2 (index 1-2);
    // offsets for sunrise (1) and sunset (2).
    public int relEn;
    public final int[] relonEn = new int[5];
    public final int[] reloffEn = new int[5];
    public final long[] relonTime = new long[3];
    public final long[] reloffTime = new long[3];
    public final int[] relonOffset = new int[3];
    public final int[] reloffOffset = new int[3];

    public int summer;
    public double longitude, latitude, zone;
    public int locationIndex;

    // The device's clock runs from the machine's time, shifted by what set_all_offset_uhr gave.
    private Duration clockShift = Duration.ZERO;

    private final ServerSocket server;

    public DeviceStandIn(int port, long sunrise, long sunset) throws IOException {
        this.sunrise = sunrise;
        this.sunset = sunset;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Serves connections on a background thread until close(). */
    public DeviceStandIn start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    String command = readCommand(s.getInputStream());
                    System.out.println("device stand-in received: " + command.trim());
                    s.getOutputStream().write(handle(command).getBytes(StandardCharsets.UTF_8));
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "device-stand-in");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    // The app keeps its side open while it waits for the reply, so read up to the terminator.
    private static String readCommand(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            buf.write(b);
            if (b == '\r' || b == '\n') {
                break;
            }
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** Applies one command to the state and returns the reply. */
    public synchronized String handle(String command) {
        String[] p = command.trim().split("[;,]");
        switch (p[0]) {
            case "get_all":
                return statall();
            case "set_tx_time":
                txTime[Integer.parseInt(p[1])] = Long.parseLong(p[2]);
                return stattime(Integer.parseInt(p[1]));
            case "set_tx_en":
                txEn[Integer.parseInt(p[1])] = Integer.parseInt(p[2]);
                return stattime(Integer.parseInt(p[1]));
            case "set_tx_dimm":
                txDimm[Integer.parseInt(p[1])] = Integer.parseInt(p[2]);
                return stattime(Integer.parseInt(p[1]));
            case "set_sa_en":
                saEn = Integer.parseInt(p[1]);
                return reply("statsa", saEn, saOffset, saDimm);
            case "set_sa_dimm":
                saDimm = Integer.parseInt(p[1]);
                return reply("statsa", saEn, saOffset, saDimm);
            case "set_su_en":
                suEn = Integer.parseInt(p[1]);
                return reply("statsu", suEn, suOffset, suDimm);
            case "set_su_dimm":
                suDimm = Integer.parseInt(p[1]);
                return reply("statsu", suEn, suOffset, suDimm);
            case "set_rlon_en":
                relonEn[Integer.parseInt(p[1])] = Integer.parseInt(p[2]);
                return "statrelais," + relais();
            case "set_rloff_en":
                reloffEn[Integer.parseInt(p[1])] = Integer.parseInt(p[2]);
                return "statrelais," + relais();
            case "set_relon_time":
                relonTime[Integer.parseInt(p[1])] = Long.parseLong(p[2]);
                return "statrelais," + relais();
            case "set_reloff_time":
                reloffTime[Integer.parseInt(p[1])] = Long.parseLong(p[2]);
                return "statrelais," + relais();
            case "set_all_offset":
                setOffsets(p, 1);
                return reply("statensommer", summer);
            case "set_all_offset_uhr":
                LocalDateTime given = LocalDateTime.of(Integer.parseInt(p[3]), Integer.parseInt(p[2]),
                        Integer.parseInt(p[1]), Integer.parseInt(p[4]), Integer.parseInt(p[5]), Integer.parseInt(p[6]));
                clockShift = Duration.between(LocalDateTime.now(), given);
                setOffsets(p, 7);
                return "clock," + clock();
            default:
                return "NOK";
        }
    }

    private void setOffsets(String[] p, int i) {
        summer = Integer.parseInt(p[i++]);
        relEn = Integer.parseInt(p[i++]);
        saOffset = Integer.parseInt(p[i++]);
        suOffset = Integer.parseInt(p[i++]);
        relonOffset[1] = Integer.parseInt(p[i++]);
        relonOffset[2] = Integer.parseInt(p[i++]);
        reloffOffset[1] = Integer.parseInt(p[i++]);
        reloffOffset[2] = Integer.parseInt(p[i++]);
        longitude = Double.parseDouble(p[i++]);
        latitude = Double.parseDouble(p[i++]);
        zone = Double.parseDouble(p[i++]);
        locationIndex = Integer.parseInt(p[i]);
    }

    private String stattime(int n) {
        return reply("stattime", n, txEn[n], txTime[n], txDimm[n]);
    }

    private static String reply(String type, Object... items) {
        StringBuilder sb = new StringBuilder(type);
        for (Object item : items) {
            sb.append(',').append(item);
        }
        return sb.toString();
    }

    // The relay part of statall: relay enable, on/off T1/T2 (enable, seconds), then sunrise and
    // sunset on/off (enable, offset).
    private String relais() {
        return reply(String.valueOf(relEn), relonEn[1], relonTime[1], relonEn[2], relonTime[2],
                reloffEn[1], reloffTime[1], reloffEn[2], reloffTime[2], relonEn[3], relonOffset[1],
                relonEn[4], relonOffset[2], reloffEn[3], reloffOffset[1], reloffEn[4], reloffOffset[2]);
    }

    // Day, month, year, hour, minute, second of the device's clock.
    private String clock() {
        LocalDateTime c = LocalDateTime.now().plus(clockShift);
        return reply(String.valueOf(c.getDayOfMonth()), c.getMonthValue(), c.getYear(), c.getHour(),
                c.getMinute(), c.getSecond());
    }

    private String statall() {
        StringBuilder sb = new StringBuilder("statall");
        for (int n = 1; n <= 4; n++) {
            sb.append(reply("", txEn[n], txTime[n], txDimm[n]));
        }
        sb.append(reply("", saEn, saOffset, saDimm));
        sb.append(reply("", suEn, suOffset, suDimm));
        sb.append(',').append(relais());
        sb.append(reply("", sunrise, sunset));
        sb.append(',').append(clock());
        return sb.append(reply("", summer, locationIndex)).toString();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3652;
        long sunrise = args.length > 2 ? Long.parseLong(args[1]) : 6 * 3600;
        long sunset = args.length > 2 ? Long.parseLong(args[2]) : 18 * 3600;
        DeviceStandIn device = new DeviceStandIn(port, sunrise, sunset).start();
        System.out.println("device stand-in listening on 127.0.0.1:" + device.port());
        Thread.currentThread().join();
    }
}
