/*
 * Stand-in for a device: the Wi-Fi ELM327 adapter and, behind it, the car's engine ECU. It is not
 * the real adapter, only enough of its conversation for the app to run here.
 *
 *   java stubs/ElmAdapter.java PORT VIN ECUCODE VALUE
 *
 * Listens on 127.0.0.1:PORT (0 picks a free port), one client at a time, and prints
 * "listening on N" once it accepts connections. AT commands answer OK (ATZ and AT I the
 * identification), ECU requests go out under the header set by AT SH and only 7E0 is answered:
 * 20 with 60, 1A9A with VALUE as two bytes, 1A90 with the VIN, 1A97 with ECUCODE padded with
 * spaces to 8 characters. It knows no data identifier, so 22.. requests get 7F 22 31.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ElmAdapter {

    static final String IDENTIFICATION = "ELM327 v1.5";

    final String vin;
    final String ecuCode;
    final int value;
    boolean echo = true;
    String header = "7DF";

    ElmAdapter(String vin, String ecuCode, int value) {
        this.vin = vin;
        this.ecuCode = ecuCode;
        this.value = value;
    }

    public static void main(String[] args) throws IOException {
        ElmAdapter adapter = new ElmAdapter(args[1], args[2], Integer.parseInt(args[3]));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("listening on " + server.getLocalPort());
            System.out.flush();
            while (true) {
                try (Socket client = server.accept()) {
                    adapter.serve(client.getInputStream(), client.getOutputStream());
                } catch (IOException ignored) {
                    // the client went away; wait for the next one
                }
            }
        }
    }

    void serve(InputStream in, OutputStream out) throws IOException {
        echo = true;
        header = "7DF";
        StringBuilder command = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\r') {
                String text = command.toString();
                command.setLength(0);
                StringBuilder reply = new StringBuilder();
                if (echo) {
                    reply.append(text).append("\r\n");
                }
                for (String line : answer(text.trim().toUpperCase())) {
                    reply.append(line).append("\r\n");
                }
                reply.append("\r\n>");
                out.write(reply.toString().getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } else if (c != '\n') {
                command.append((char) c);
            }
        }
    }

    List<String> answer(String command) {
        List<String> lines = new ArrayList<>();
        if (command.startsWith("AT")) {
            String at = command.substring(2).replace(" ", "");
            if (at.equals("Z")) {
                echo = true;
                header = "7DF";
                lines.add(IDENTIFICATION);
            } else if (at.equals("I")) {
                lines.add(IDENTIFICATION);
            } else {
                if (at.equals("E0")) {
                    echo = false;
                } else if (at.startsWith("SH")) {
                    header = at.substring(2);
                }
                // Every other AT command answers OK in this stub, including ones the ELM327 does
                // not know, for which the real chip answers ?.
                lines.add("OK");
            }
            return lines;
        }
        // A last lone digit after a space is the ELM327's count of replies to wait for.
        String hex = command.matches(".* [0-9A-F]") ? command.substring(0, command.length() - 2) : command;
        hex = hex.replace(" ", "");
        if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9A-F]+")) {
            lines.add("?");
            return lines;
        }
        if (!header.equals("7E0")) {
            lines.add("NO DATA");
            return lines;
        }
        return frames(respond(hex));
    }

    /** The ECU's reply bytes to one request. */
    int[] respond(String request) {
        int service = Integer.parseInt(request.substring(0, 2), 16);
        if (service == 0x20) {
            return new int[]{0x60};
        }
        if (service == 0x1A && request.length() >= 4) {
            switch (request.substring(2, 4)) {
                case "9A":
                    return new int[]{0x5A, 0x9A, (value >> 8) & 0xFF, value & 0xFF};
                case "90":
                    return withText(0x90, vin);
                case "97":
                    return withText(0x97, String.format("%-8s", ecuCode));
            }
            return new int[]{0x7F, 0x1A, 0x31};
        }
        if (service == 0x22) {
            return new int[]{0x7F, 0x22, 0x31};
        }
        return new int[]{0x7F, service, 0x11};
    }

    static int[] withText(int identifier, String text) {
        int[] reply = new int[text.length() + 2];
        reply[0] = 0x5A;
        reply[1] = identifier;
        for (int i = 0; i < text.length(); i++) {
            reply[i + 2] = text.charAt(i);
        }
        return reply;
    }

    /** One frame for up to 7 bytes, else a first frame with 6 and consecutive frames with 7 each. */
    static List<String> frames(int[] data) {
        List<String> lines = new ArrayList<>();
        if (data.length <= 7) {
            lines.add(frame(String.format("%02X", data.length), data, 0, data.length));
            return lines;
        }
        lines.add(frame(String.format("10 %02X", data.length), data, 0, 6));
        int sequence = 0x21;
        for (int start = 6; start < data.length; start += 7) {
            lines.add(frame(String.format("%02X", sequence), data, start, Math.min(start + 7, data.length)));
            sequence = sequence == 0x2F ? 0x20 : sequence + 1;
        }
        return lines;
    }

    static String frame(String pci, int[] data, int from, int to) {
        // Each line here starts with the CAN ID 7E8 whatever the settings, unlike the ELM327,
        // which shows IDs only after AT H1 and starts with headers off. AT H0 and AT H1 only get
        // OK in this stub.
        StringBuilder line = new StringBuilder("7E8 " + pci);
        for (int i = from; i < to; i++) {
            line.append(String.format(" %02X", data[i]));
        }
        return line.toString();
    }
}
