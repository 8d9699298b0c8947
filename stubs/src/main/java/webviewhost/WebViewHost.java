// Stand-in for the Android WebView host at the far end of the bridge's socket. It prints each
// message the bridge sends and, in place of the WebView's rendering, answers every create,
// navigate and resize with a frame of one opaque colour computed from the page's URL.
package webviewhost;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public final class WebViewHost {
    private record Page(String url, int width, int height) {}

    public static void main(String[] args) throws Exception {
        try (Socket socket = connect();
             DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            out.writeUTF("WDBRIDGE/1");
            out.flush();
            String reply = in.readUTF();
            if (!"READY".equals(reply)) {
                throw new IOException("Expected READY, got " + reply);
            }
            System.out.println("[WebView host] connected");
            Map<Integer, Page> pages = new HashMap<>();
            while (true) {
                int type = in.readUnsignedByte();
                int id = in.readInt();
                Page page = pages.get(id);
                switch (type) {
                    case 1 -> {
                        page = new Page(in.readUTF(), in.readInt(), in.readInt());
                        boolean transparent = in.readBoolean();
                        System.out.println("create " + id + " " + page.url() + " " + page.width() + "x"
                                + page.height() + " transparent=" + transparent);
                    }
                    case 3 -> { pages.remove(id); System.out.println("close " + id); }
                    case 4 -> {
                        page = new Page(in.readUTF(), page.width(), page.height());
                        System.out.println("navigate " + id + " " + page.url());
                    }
                    case 5 -> {
                        page = new Page(page.url(), in.readInt(), in.readInt());
                        System.out.println("resize " + id + " " + page.width() + "x" + page.height());
                    }
                    case 6 -> System.out.println("js " + id + " " + in.readUTF());
                    case 7 -> System.out.println("mouse " + id + " action=" + in.readByte() + " x=" + in.readInt()
                            + " y=" + in.readInt() + " button=" + in.readInt());
                    case 8 -> System.out.println("key " + id + " action=" + in.readByte() + " code=" + in.readInt()
                            + " mods=" + in.readInt() + " char=" + (int) in.readChar());
                    case 9 -> System.out.println("wheel " + id + " x=" + in.readInt() + " delta=" + in.readInt());
                    case 10 -> System.out.println((id < 0 ? "keyboard-focus " + -id : "focus " + id)
                            + " " + in.readBoolean());
                    default -> throw new IOException("Unknown bridge message " + type);
                }
                if (type == 1 || type == 4 || type == 5) {
                    pages.put(id, page);
                    sendFrame(out, id, page);
                }
            }
        } catch (EOFException closed) {
            System.out.println("[WebView host] bridge closed the connection");
        }
    }

    /** Retries for up to 30 s, since the host may start before the game's bridge listens. */
    public static Socket connect() throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), 17864);
            } catch (ConnectException ex) {
                if (System.currentTimeMillis() > deadline) throw ex;
                Thread.sleep(250);
            }
        }
    }

    private static void sendFrame(DataOutputStream out, int id, Page page) throws IOException {
        int argb = 0xff000000 | (page.url().hashCode() & 0xffffff);
        byte[] rgba = new byte[page.width() * page.height() * 4];
        for (int i = 0; i < rgba.length; i += 4) {
            rgba[i] = (byte) (argb >> 16);
            rgba[i + 1] = (byte) (argb >> 8);
            rgba[i + 2] = (byte) argb;
            rgba[i + 3] = (byte) 0xff;
        }
        out.writeByte(100);
        out.writeInt(id);
        out.writeInt(page.width());
        out.writeInt(page.height());
        out.writeInt(rgba.length);
        out.write(rgba);
        out.flush();
        System.out.printf("frame %d %dx%d colour %08x%n", id, page.width(), page.height(), argb);
    }
}
