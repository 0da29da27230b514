package tamir.simpleeco;

import java.util.UUID;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import org.bukkit.entity.Player;

/** Guard's tap on a player's netty channel (Paper only): outgoing rewrites and swing arrival times. */
final class GuardChannelHandler extends ChannelDuplexHandler {
	private static final String NAME = "simpleeco_guard";

	private final UUID player;

	private GuardChannelHandler(UUID player) {
		this.player = player;
	}

	/** Adds the handler before Paper's packet handler, replacing an old one. */
	static void inject(Player player) {
		try {
			var pipeline = PaperPackets.channel(player).pipeline();
			if (pipeline.get(NAME) != null)
				pipeline.remove(NAME);
			pipeline.addBefore("packet_handler", NAME, new GuardChannelHandler(player.getUniqueId()));
		} catch (ReflectiveOperationException | RuntimeException failure) {
			SimpleEco.LOGGER.warn("Guard could not watch the packets of {}: {}", player.getName(), failure.toString());
		}
	}

	/** Removes the handler; quiet when there is none or no channel (Spigot). */
	static void remove(Player player) {
		try {
			var pipeline = PaperPackets.channel(player).pipeline();
			if (pipeline.get(NAME) != null)
				pipeline.remove(NAME);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
	}

	@Override
	public void write(ChannelHandlerContext context, Object message, ChannelPromise promise) throws Exception {
		Object out = message;
		try {
			out = SmpGuard.outgoing(player, message);
		} catch (Throwable ignored) {}
		// A dropped packet still completes its promise.
		if (out == null)
			promise.trySuccess();
		else
			super.write(context, out, promise);
	}

	@Override
	public void channelRead(ChannelHandlerContext context, Object message) throws Exception {
		try {
			if (PaperPackets.isSwing(message))
				SmpGuard.swingArrived(player, System.nanoTime());
		} catch (Throwable ignored) {}
		super.channelRead(context, message);
	}
}
