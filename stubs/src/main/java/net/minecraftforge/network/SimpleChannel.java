// Stand-in for Forge's SimpleChannel, written from Juke's calls; not Forge's code.
package net.minecraftforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * A channel carrying registered message types. A message is sent as its type's index (a VarInt, in
 * registration order) followed by what its encoder writes; the receiving side decodes it and runs
 * the handler on its main thread.
 */
public class SimpleChannel {
    private final Identifier name;
    private final List<MessageBuilder<?>> messages = new CopyOnWriteArrayList<>();

    SimpleChannel(Identifier name) {
        this.name = name;
    }

    public Identifier getName() {
        return name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type) {
        return new MessageBuilder<>(this, type);
    }

    /** Whether the other end of the connection has this channel too. */
    public boolean isRemotePresent(Connection connection) {
        return connection != null && connection.remoteChannels().contains(name);
    }

    /** Sends the message to the target; dropped when the target has no connection. */
    public <M> void send(M message, PacketDistributor.PacketTarget target) {
        Connection connection = target.connection();
        if (connection == null) {
            return;
        }
        int index = indexOf(message.getClass());
        @SuppressWarnings("unchecked")
        MessageBuilder<M> type = (MessageBuilder<M>) messages.get(index);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeVarInt(index);
        type.encoder.accept(message, buf);
        connection.sendPayload(name, buf.toByteArray());
    }

    /** Decodes a payload that arrived on this channel and hands it to its handler on the main thread. */
    void receive(Connection connection, byte[] data) {
        FriendlyByteBuf buf = new FriendlyByteBuf(data);
        int index = buf.readVarInt();
        if (index < 0 || index >= messages.size()) {
            throw new IllegalArgumentException("Unknown message " + index + " on channel " + name);
        }
        messages.get(index).handle(buf, connection);
    }

    private int indexOf(Class<?> type) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).type == type) {
                return i;
            }
        }
        throw new IllegalArgumentException(type.getName() + " is not registered on channel " + name);
    }

    /** Registers one message type: how to write it, read it and handle it. */
    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, CustomPayloadEvent.Context> handler;

        private MessageBuilder(SimpleChannel channel, Class<M> type) {
            this.channel = channel;
            this.type = type;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler, run on the receiving side's main thread. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, CustomPayloadEvent.Context> handler) {
            this.handler = handler;
            return this;
        }

        public SimpleChannel add() {
            channel.messages.add(this);
            return channel;
        }

        private void handle(FriendlyByteBuf buf, Connection connection) {
            M message = decoder.apply(buf);
            CustomPayloadEvent.Context context = new CustomPayloadEvent.Context(connection);
            connection.mainThread().execute(() -> handler.accept(message, context));
        }
    }
}
