// Part of the stand-in host: the launcher's own wire between its server and client modes; not the game's protocol.
package juke.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Frames between the launcher's server and a client over loopback TCP.
 *
 * <p>A frame is {@code int length} (of the rest), {@code byte type}, {@code int n} + n bytes of
 * UTF-8 {@code text}, {@code int m} + m bytes of {@code data}. Types:
 * <ul>
 * <li>{@code LOGIN} (client to server): text = the player name.</li>
 * <li>{@code CHANNELS} (both ways): text = the sender's channel ids, one per line.</li>
 * <li>{@code COMMAND} (client to server): text = a chat command line, without the slash.</li>
 * <li>{@code SYSTEM} (server to client): text = a system message as JSON: {@code {"text": "..."}}
 *     or {@code {"translate": key, "with": [args]}}, each arg a string or such an object.</li>
 * <li>{@code PAYLOAD} (both ways): text = the channel id, data = the bytes its messages encode to.</li>
 * <li>{@code DISCONNECT} (both ways): text = the reason; the sender closes the link after it.</li>
 * </ul>
 *
 * <p>Login: the client connects and sends LOGIN then its CHANNELS. The server answers with its
 * own CHANNELS once the player has joined (the client is then in the world), or with DISCONNECT
 * (e.g. the name is taken). After that either side may send the frames its direction allows.
 */
public final class Link implements Closeable {
    public enum Type { LOGIN, CHANNELS, COMMAND, SYSTEM, PAYLOAD, DISCONNECT }

    /** A received frame; {@code data} is empty for types that carry none. */
    public record Frame(Type type, String text, byte[] data) {
    }

    private static final int MAX_FRAME = 64 << 20;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Link(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public static Link connect(String host, int port) throws IOException {
        return new Link(new Socket(host, port));
    }

    /** Sends one frame; safe from any thread. */
    public synchronized void send(Type type, String text, byte[] data) throws IOException {
        byte[] textBytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        byte[] dataBytes = data == null ? new byte[0] : data;
        out.writeInt(1 + 4 + textBytes.length + 4 + dataBytes.length);
        out.writeByte(type.ordinal());
        out.writeInt(textBytes.length);
        out.write(textBytes);
        out.writeInt(dataBytes.length);
        out.write(dataBytes);
        out.flush();
    }

    /** Reads the next frame; throws {@link java.io.EOFException} when the other side has closed. */
    public Frame read() throws IOException {
        int length = in.readInt();
        if (length < 9 || length > MAX_FRAME) {
            throw new IOException("Bad frame length " + length);
        }
        int type = in.readUnsignedByte();
        if (type >= Type.values().length) {
            throw new IOException("Bad frame type " + type);
        }
        String text = new String(readBlock(length), StandardCharsets.UTF_8);
        return new Frame(Type.values()[type], text, readBlock(length));
    }

    private byte[] readBlock(int limit) throws IOException {
        int size = in.readInt();
        if (size < 0 || size > limit) {
            throw new IOException("Bad block size " + size);
        }
        byte[] block = new byte[size];
        in.readFully(block);
        return block;
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing twice, or a reset link: nothing left to release
        }
    }

    /** A CHANNELS frame's text. */
    public static String channelList(Collection<Identifier> channels) {
        return channels.stream().map(Identifier::toString).sorted().collect(Collectors.joining("\n"));
    }

    public static List<Identifier> parseChannelList(String text) {
        List<Identifier> channels = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (!line.isBlank()) {
                channels.add(Identifier.parse(line.trim()));
            }
        }
        return channels;
    }

    /** A SYSTEM frame's text; translatable arguments other than components travel as strings. */
    public static String toJson(Component component) {
        return json(component).toString();
    }

    public static Component fromJson(String text) {
        return component(JsonParser.parseString(text).getAsJsonObject());
    }

    private static JsonObject json(Component component) {
        JsonObject json = new JsonObject();
        if (component.key() == null) {
            json.addProperty("text", component.getString());
            return json;
        }
        json.addProperty("translate", component.key());
        JsonArray args = new JsonArray();
        for (Object arg : component.args()) {
            if (arg instanceof Component nested) {
                args.add(json(nested));
            } else {
                args.add(String.valueOf(arg));
            }
        }
        json.add("with", args);
        return json;
    }

    private static Component component(JsonObject json) {
        if (!json.has("translate")) {
            return Component.literal(json.get("text").getAsString());
        }
        List<Object> args = new ArrayList<>();
        for (JsonElement arg : json.getAsJsonArray("with")) {
            args.add(arg.isJsonObject() ? component(arg.getAsJsonObject()) : arg.getAsString());
        }
        return Component.translatable(json.get("translate").getAsString(), args.toArray());
    }
}
