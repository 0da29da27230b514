// Stand-in for the Paper server internals (see README): the network connection; it is the channel's "packet_handler".
package net.minecraft.network;

import java.util.function.Consumer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

public class Connection extends ChannelInboundHandlerAdapter {
    /** Written packets end up in the embedded channel's outbound queue, the client's side. */
    public final Channel channel = new EmbeddedChannel();
    private final Consumer<Object> received;

    public Connection(Consumer<Object> received) {
        this.received = received;
        channel.pipeline().addLast("packet_handler", this);
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object packet) {
        received.accept(packet);
    }
}
