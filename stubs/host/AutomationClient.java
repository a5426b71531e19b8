/*
 * Host stand-in: stands in for the automation client that loads the agent into a running Java
 * application and talks to it. Written from the worker's side of the protocol
 * (SocketRequestHandler): it attaches the agent jar to a JVM by pid, finds the agent's port the way
 * SocketServer picks it, sends one request and prints the reply.
 *
 * java -cp target/test-classes host.AutomationClient <pid> <agent.jar or -> <key> [arg ...]
 * arguments: int:5 long:7 bool:true float:1.5 double:2.5 str:text obj:<id> null
 *            rect:x,y,w,h point:x,y dim:w,h
 */
package host;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.sun.tools.attach.VirtualMachine;

public class AutomationClient {
    static final int MAGIC = 1108425125;

    /** Reply type (1 result, 2 error text, 4 throwable) followed by the values. */
    public static class Reply {
        public int type;
        public Object[] values;
    }

    public static void attach(String pid, String agentJar) throws Exception {
        VirtualMachine vm = VirtualMachine.attach(pid);
        try {
            vm.loadAgent(new java.io.File(agentJar).getAbsolutePath());
        } finally {
            vm.detach();
        }
    }

    /** The first of the ports SocketServer tries that accepts a connection. */
    public static Socket connect(int pid) throws IOException {
        IOException last = null;
        for (int tries = 0; tries < 5; tries++) {
            try {
                return new Socket("127.0.0.1", 10000 + (pid + 3333 * tries) % 40000);
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    public static Reply request(Socket socket, int key, Object... args) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(MAGIC);
        out.writeByte(key);
        out.writeShort(args.length);
        for (Object arg : args) {
            write(out, arg);
        }
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        if (in.readInt() != MAGIC) {
            throw new IOException("bad reply header");
        }
        Reply reply = new Reply();
        reply.type = in.readByte();
        reply.values = new Object[in.readShort()];
        for (int i = 0; i < reply.values.length; i++) {
            reply.values[i] = read(in);
        }
        return reply;
    }

    /** An object the agent knows by id; sent as tag 3. */
    public static class ObjectId {
        public final long id;

        public ObjectId(long id) {
            this.id = id;
        }

        public String toString() {
            return "obj:" + id;
        }
    }

    static void write(DataOutputStream out, Object v) throws IOException {
        if (v instanceof Boolean) {
            out.writeByte(1);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof Integer) {
            out.writeByte(2);
            out.writeInt((Integer) v);
        } else if (v instanceof ObjectId) {
            out.writeByte(3);
            out.writeLong(((ObjectId) v).id);
        } else if (v instanceof String) {
            byte[] bytes = ((String) v).getBytes(StandardCharsets.UTF_8);
            out.writeByte(4);
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (v == null) {
            out.writeByte(5);
        } else if (v instanceof Float) {
            out.writeByte(6);
            out.writeFloat((Float) v);
        } else if (v instanceof Long) {
            out.writeByte(7);
            out.writeLong((Long) v);
        } else if (v instanceof Double) {
            out.writeByte(8);
            out.writeDouble((Double) v);
        } else if (v instanceof Rectangle) {
            Rectangle r = (Rectangle) v;
            out.writeByte(9);
            out.writeInt(r.x);
            out.writeInt(r.y);
            out.writeInt(r.width);
            out.writeInt(r.height);
        } else if (v instanceof Point) {
            out.writeByte(10);
            out.writeInt(((Point) v).x);
            out.writeInt(((Point) v).y);
        } else if (v instanceof Dimension) {
            out.writeByte(11);
            out.writeInt(((Dimension) v).width);
            out.writeInt(((Dimension) v).height);
        } else {
            throw new IllegalArgumentException("no tag for " + v.getClass());
        }
    }

    static Object read(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 1: return in.readBoolean();
            case 2: return in.readInt();
            case 3: return new ObjectId(in.readLong());
            case 4: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case 5: return null;
            case 6: return in.readFloat();
            case 7: return in.readLong();
            case 8: return in.readDouble();
            case 9: return new Rectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
            case 10: return new Point(in.readInt(), in.readInt());
            case 11: return new Dimension(in.readInt(), in.readInt());
            default: throw new IOException("unknown tag " + tag);
        }
    }

    static Object parse(String arg) {
        if (arg.equals("null")) return null;
        String kind = arg.substring(0, arg.indexOf(':'));
        String text = arg.substring(kind.length() + 1);
        String[] n = text.split(",");
        switch (kind) {
            case "int": return Integer.valueOf(text);
            case "long": return Long.valueOf(text);
            case "bool": return Boolean.valueOf(text);
            case "float": return Float.valueOf(text);
            case "double": return Double.valueOf(text);
            case "str": return text;
            case "obj": return new ObjectId(Long.parseLong(text));
            case "rect": return new Rectangle(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3]));
            case "point": return new Point(Integer.parseInt(n[0]), Integer.parseInt(n[1]));
            case "dim": return new Dimension(Integer.parseInt(n[0]), Integer.parseInt(n[1]));
            default: throw new IllegalArgumentException("unknown argument kind: " + arg);
        }
    }

    public static void main(String[] argv) throws Exception {
        if (argv.length < 3) {
            System.err.println("usage: AutomationClient <pid> <agent.jar or -> <key> [arg ...]");
            System.exit(2);
        }
        if (!argv[1].equals("-")) {
            attach(argv[0], argv[1]);
        }
        Object[] args = new Object[argv.length - 3];
        for (int i = 0; i < args.length; i++) {
            args[i] = parse(argv[i + 3]);
        }
        try (Socket socket = connect(Integer.parseInt(argv[0]))) {
            Reply reply = request(socket, Integer.parseInt(argv[2]), args);
            System.out.println("type " + reply.type);
            for (Object v : reply.values) {
                System.out.println(v);
            }
        }
    }
}
