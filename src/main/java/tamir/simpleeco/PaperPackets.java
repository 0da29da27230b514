package tamir.simpleeco;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Reflective helpers for reading and rewriting Paper's packets, plus small
 * Paper server helpers. The reflective lookups are cached in concurrent maps.
 */
final class PaperPackets {
	enum Kind {
		/** A column of blocks sent together with its light data. */
		CHUNK,
		/** {@code ClientboundForgetLevelChunkPacket}: evict a column on the client. */
		FORGET,
		/** {@code ClientboundLightUpdatePacket}: a chunk's light arrives on its own. */
		LIGHT,
		BLOCK_UPDATE,
		SECTION_UPDATE,
		BLOCK_ENTITY,
		BLOCK_EVENT,
		DESTRUCTION,
		/** {@code ClientboundLevelEventPacket}. */
		LEVEL_EVENT,
		SOUND,
		PARTICLES,
		/** {@code ClientboundExplodePacket}. */
		EXPLODE,
		/** {@code ClientboundAddTransientBlockPacket}. */
		TRANSIENT_BLOCK,
		OTHER
	}

	private static final Map<Class<?>, Kind> KINDS = new ConcurrentHashMap<>();
	private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
	private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

	/** The entity-id method of {@code ClientboundSetEntityDataPacket}. */
	private static volatile Method dataId;
	private static volatile Method dataItems;
	private static volatile java.lang.reflect.Constructor<?> dataPacket,
		dataValue;
	private static volatile Object floatSerializer;

	private PaperPackets() {}

	/**
	 * Matching uses only the simple class name, so the package the packet class lives in does not
	 * matter. Anything unrecognised is OTHER.
	 */
	static Kind kind(Object packet) {
		// Cache the verdict per class so the name switch runs once per packet type.
		return KINDS.computeIfAbsent(packet.getClass(), klass -> {
			switch (klass.getSimpleName()) {
				case "ClientboundLevelChunkWithLightPacket":
					return Kind.CHUNK;
				case "ClientboundForgetLevelChunkPacket":
					return Kind.FORGET;
				case "ClientboundLightUpdatePacket":
					return Kind.LIGHT;
				case "ClientboundBlockUpdatePacket":
					return Kind.BLOCK_UPDATE;
				case "ClientboundSectionBlocksUpdatePacket":
					return Kind.SECTION_UPDATE;
				case "ClientboundBlockEntityDataPacket":
					return Kind.BLOCK_ENTITY;
				case "ClientboundBlockEventPacket":
					return Kind.BLOCK_EVENT;
				case "ClientboundBlockDestructionPacket":
					return Kind.DESTRUCTION;
				case "ClientboundLevelEventPacket":
					return Kind.LEVEL_EVENT;
				case "ClientboundSoundPacket":
					return Kind.SOUND;
				case "ClientboundLevelParticlesPacket":
					return Kind.PARTICLES;
				case "ClientboundExplodePacket":
					return Kind.EXPLODE;
				case "ClientboundAddTransientBlockPacket":
					return Kind.TRANSIENT_BLOCK;
				default:
					return Kind.OTHER;
			}
		});
	}

	/** The raw EntityData slot of the health accessor, found on first use. */
	private static volatile int healthSlot = -1;

	/**
	 * Rewrite the health cells in an entity data packet, or in the data packets
	 * of a bundle, to the given full health values. Any other packet, and any
	 * packet with nothing to rewrite, is returned untouched.
	 */
	static Object maskHealth(Object packet, int viewer,
		Map<Integer, Float> health) throws ReflectiveOperationException {
		var simpleName = packet.getClass().getSimpleName();
		if (simpleName.equals("ClientboundSetEntityDataPacket"))
			return maskData(packet, viewer, health);
		if (!simpleName.equals("ClientboundBundlePacket"))
			return packet;

		// Rewrite the data packets inside and rebuild the bundle only when one
		// of them actually changed.
		List<Object> subs = new java.util.ArrayList<>();
		boolean changed = false;
		for (var sub : (Iterable<?>) packet.getClass().getMethod("subPackets")
			.invoke(packet)) {
			// maskData returns the very same object when it changes nothing. The identity test
			// below depends on that.
			Object masked = sub.getClass().getSimpleName()
				.equals("ClientboundSetEntityDataPacket")
					? maskData(sub, viewer, health)
					: sub;
			changed |= masked != sub;
			subs.add(masked);
		}
		// When nothing changed, the original bundle is returned, not a copy.
		if (!changed)
			return packet;
		// The first public one-argument constructor that accepts a List builds the new bundle. If
		// none matches, the original bundle goes out with its unmasked contents.
		for (var constructor : packet.getClass().getConstructors())
			if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0]
				.isAssignableFrom(List.class))
				return constructor.newInstance(subs);
		return packet;
	}

	/**
	 * Rewrite ONE data packet's health cells for a viewer. The viewer's own
	 * entity and entities without a known full health are left alone.
	 */
	private static Object maskData(Object packet, int viewer,
		Map<Integer, Float> health) throws ReflectiveOperationException {
		// dataId is assigned last on purpose. A thread that sees it non-null through the volatile
		// read also sees dataItems and dataPacket already set.
		if (dataId == null) {
			var type = packet.getClass();
			dataItems = type.getMethod("packedItems");
			dataPacket = type.getConstructor(int.class, List.class);
			dataId = type.getMethod("id");
		}

		// This is the id of the entity the data describes. It is compared with the viewer's own
		// id.
		int id = (int) dataId.invoke(packet); // in-band entity id
		var full = health.get(id);
		if (id == viewer || full == null)
			return packet;

		var items = (List<?>) dataItems.invoke(packet);
		if (items.isEmpty())
			return packet;
		var valueClass = items.get(0).getClass();
		var accessor = valueClass.getMethod("id");
		var valueOf = valueClass.getMethod("value");

		int slot = healthSlot(valueClass);
		boolean touches = false;
		// This first pass only decides whether a rebuild is needed. The packet is copied only when
		// some health cell is positive and differs from the full value.
		for (var item : items)
			touches |= (int) accessor.invoke(item) == slot
				&& valueOf.invoke(item) instanceof Float h
					&& h > 0f && h.floatValue() != full.floatValue();
		if (!touches)
			return packet;

		// Every positive health cell becomes the full value. For example, with a full health of 20
		// an entity at 7.5 is shown at 20, and the other cells are kept in their order.
		var rewritten = new java.util.ArrayList<>(items.size());
		for (var item : items) {
			// This uses the same test as the first pass minus the inequality, so a cell already at
			// full is rewritten to an equal value.
			boolean healthCell = (int) accessor.invoke(item) == slot
				&& valueOf.invoke(item) instanceof Float h && h > 0f;
			rewritten.add(healthCell
				? dataValue.newInstance(slot, floatSerializer, full)
				: item);
		}
		return dataPacket.newInstance(id, rewritten);
	}

	/**
	 * The raw slot of LivingEntity.DATA_HEALTH_ID. Also resolves the float
	 * serializer and the data value constructor. Runs once: after it,
	 * {@link #healthSlot} short-circuits.
	 */
	private static int healthSlot(Class<?> valueClass)
		throws ReflectiveOperationException {
		// healthSlot is written last, after floatSerializer and dataValue. A non-negative value
		// therefore means both of those are already resolved.
		if (healthSlot >= 0)
			return healthSlot;
		var loader = valueClass.getClassLoader();
		var living = Class
			.forName("net.minecraft.world.entity.LivingEntity", false, loader);
		var field =
			living.getDeclaredField("DATA_HEALTH_ID");
		field.setAccessible(true);
		var accessor = field.get(null);
		floatSerializer = Class
			.forName("net.minecraft.network.syncher.EntityDataSerializers",
				false, loader)
			.getField("FLOAT")
			.get(null);
		// If several constructors take three parameters, the last one found wins.
		for (var constructor : valueClass.getConstructors())
			if (constructor.getParameterCount() == 3)
				dataValue = constructor;
		// This reads the accessor's own id, which is the raw slot number in the packed items.
		healthSlot = (int) accessor.getClass().getMethod("id").invoke(accessor);
		return healthSlot;
	}

	/** Whether the packet is an arm swing, under either of its class names. */
	static boolean isSwing(Object packet) {
		var simpleName = packet.getClass().getSimpleName();
		return simpleName.equals("ServerboundSwingPacket")
			|| simpleName.equals("ServerboundPunchPacket");
	}

	static int chunkX(Object packet) throws ReflectiveOperationException {
		return (Integer) call(packet, "getX", "x");
	}

	static int chunkZ(Object packet) throws ReflectiveOperationException {
		return (Integer) call(packet, "getZ", "z");
	}

	static Object chunkData(Object packet) throws ReflectiveOperationException {
		return call(packet, "getChunkData", "chunkData");
	}

	static byte[] buffer(Object packet) throws ReflectiveOperationException {
		return (byte[]) get(chunkData(packet), "buffer");
	}

	@SuppressWarnings("unchecked")
	static List<Object> blockEntities(Object packet) throws ReflectiveOperationException {
		return (List<Object>) get(chunkData(packet), "blockEntitiesData");
	}

	static int blockEntityY(Object info) throws ReflectiveOperationException {
		return ((Number) get(info, "y")).intValue();
	}

	static Object light(Object packet) throws ReflectiveOperationException {
		return call(packet, "getLightData", "lightData");
	}

	/** A light mask read through its getter, or the record accessor of the same name. */
	static BitSet bits(Object data, String name) throws ReflectiveOperationException {
		return (BitSet) call(data, getter(name), name);
	}

	@SuppressWarnings("unchecked")
	static List<byte[]> updates(Object data, String name) throws ReflectiveOperationException {
		return (List<byte[]>) call(data, getter(name), name);
	}

	/**
	 * Returns {x, z} of the forgotten column.
	 */
	static int[] forgotten(Object packet) throws ReflectiveOperationException {
		var position = call(packet, "pos");
		return new int[]{coordinate(position, "x"), coordinate(position, "z")};
	}

	static int blockY(Object packet) throws ReflectiveOperationException {
		return (Integer) call(call(packet, "getPos"), "getY");
	}

	static int sectionY(Object packet) throws ReflectiveOperationException {
		return (Integer) call(get(packet, "sectionPos"), "y");
	}

	static double y(Object packet) throws ReflectiveOperationException {
		return (Double) call(packet, "getY", "y");
	}

	static double explosionY(Object packet) throws ReflectiveOperationException {
		return (Double) call(call(packet, "center"), "y");
	}

	/** Round-trip a packet through its own stream codec to duplicate it. */
	static Object copy(Object packet) throws ReflectiveOperationException {
		// The packet is encoded into a fresh unpooled buffer and decoded back from it. The finally
		// block releases the buffer on success and on any thrown exception.
		var loader = packet.getClass().getClassLoader();
		var codec = packet.getClass().getField("STREAM_CODEC").get(null);
		var friendlyClass =
			Class.forName("net.minecraft.network.FriendlyByteBuf", true, loader);
		var encode = Class
			.forName("net.minecraft.network.codec.StreamEncoder", true, loader)
			.getMethod("encode", Object.class, Object.class);
		var decode = Class
			.forName("net.minecraft.network.codec.StreamDecoder", true, loader)
			.getMethod("decode", Object.class);
		var temporary = io.netty.buffer.Unpooled.buffer();
		try {
			var buffer = friendlyClass.getConstructor(io.netty.buffer.ByteBuf.class)
				.newInstance(temporary);
			encode.invoke(codec, buffer, packet);
			return decode.invoke(codec, buffer);
		} finally {
			temporary.release();
		}
	}

	/** Send {@code viewer} a player info packet that lists {@code target}. */
	static void listPlayer(Player viewer, Player target)
		throws ReflectiveOperationException {
		var viewerHandle = handle(viewer);
		var targetHandle = handle(target);
		var connection = get(viewerHandle, "connection");
		// A player with no connection is skipped without sending anything.
		if (connection == null)
			return;

		var loader = viewerHandle.getClass().getClassLoader();
		var infoClass = Class.forName(
			"net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket",
			true, loader);
		// The two-argument overload is preferred and stops the search. A one-argument result
		// stands only if no two-argument overload is found.
		Object packet = null;
		for (var method : infoClass.getMethods())
			if (method.getName().equals("createPlayerInitializing")
				&& Modifier.isStatic(method.getModifiers())) {
				if (method.getParameterCount() == 2) {
					packet = method.invoke(null, List.of(targetHandle), viewerHandle);
					break;
				} else if (method.getParameterCount() == 1)
					packet = method.invoke(null, List.of(targetHandle));
			}
		if (packet == null)
			throw new NoSuchMethodException("ClientboundPlayerInfoUpdatePacket.createPlayerInitializing");

		// connection.send takes the Packet interface: walk the class hierarchy
		// via method() rather than getMethod.
		var packetClass = Class.forName("net.minecraft.network.protocol.Packet", true, loader);
		method(connection.getClass(), "send", packetClass).invoke(connection, packet);
	}

	static Object handle(Object bukkit) throws ReflectiveOperationException {
		return call(bukkit, "getHandle");
	}

	/** The netty channel under a player's connection. */
	static io.netty.channel.Channel channel(Player player) throws ReflectiveOperationException {
		var listener = get(handle(player), "connection");
		var connection = get(listener, "connection");
		return (io.netty.channel.Channel) get(connection, "channel");
	}

	/**
	 * Resend a loaded chunk to the player through Paper's chunk refresh hook.
	 * Unloaded chunks are skipped, never loaded; false when nothing was sent.
	 */
	static boolean resend(Player player, int x, int z) throws ReflectiveOperationException {
		var world = player.getWorld();
		// Checking isChunkLoaded first keeps this from loading a chunk just to resend it.
		// getChunkNow can still return null, and then nothing is sent.
		if (!world.isChunkLoaded(x, z))
			return false;
		var level = handle(world);
		var chunkSource = call(level, "getChunkSource");
		var getChunkNow = method(chunkSource.getClass(), "getChunkNow", int.class, int.class);
		var chunk = getChunkNow.invoke(chunkSource, x, z);
		if (chunk == null)
			return false;

		var hooksClass = Class.forName("io.papermc.paper.FeatureHooks");
		Method send = null;
		// If several two-parameter overloads exist, the last one found is used.
		for (var method : hooksClass.getMethods())
			if (method.getName().equals("sendChunkRefreshPackets") && method.getParameterCount() == 2)
				send = method;
		if (send == null)
			return false;
		send.invoke(null, List.of(handle(player)), chunk);
		return true;
	}

	/**
	 * The vanilla block state id for a material: ask Bukkit for its BlockData,
	 * convert to the vanilla BlockState, then Block.getId. -1 if unresolvable.
	 */
	static int stateId(Material material) {
		// Any reflective or runtime failure, including a material without block data, falls
		// through to -1.
		try {
			var data = Bukkit.createBlockData(material);
			var state = call(data, "getState");
			var blockClass = Class.forName("net.minecraft.world.level.block.Block");
			for (var method : blockClass.getMethods())
				if (method.getName().equals("getId") && method.getParameterCount() == 1
					&& method.getParameterTypes()[0].isInstance(state))
					return (Integer) method.invoke(null, state);
		} catch (ReflectiveOperationException | RuntimeException ignored) {}
		return -1;
	}

	// Read the coordinate through its accessor method, falling back to the field.
	private static int coordinate(Object position, String name) throws ReflectiveOperationException {
		var method = findMethod(position.getClass(), name);
		return method != null ? (int) method.invoke(position) : (int) get(position, name);
	}

	/**
	 * Names are tried in order and the first method present wins. For example, getX is tried
	 * before the record accessor x.
	 */
	private static Object call(Object target, String... names) throws ReflectiveOperationException {
		for (var name : names) {
			var method = findMethod(target.getClass(), name);
			if (method != null)
				return method.invoke(target);
		}
		throw new NoSuchMethodException(target.getClass().getName() + "."
			+ String.join("/", names));
	}

	/**
	 * Builds a getter name, for example "skyYMask" becomes "getSkyYMask".
	 */
	private static String getter(String field) {
		return "get" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
	}

	/**
	 * Only zero-argument methods are matched. Private methods and methods declared on superclasses
	 * are included. The cache is keyed by the runtime class name plus the method name.
	 */
	private static Method findMethod(Class<?> klass, String name) {
		var cached = METHODS.get(klass.getName() + "#" + name);
		if (cached != null)
			return cached;
		for (var c = klass; c != null; c = c.getSuperclass())
			for (var method : c.getDeclaredMethods())
				if (method.getName().equals(name) && method.getParameterCount() == 0) {
					method.setAccessible(true);
					METHODS.put(klass.getName() + "#" + name, method);
					return method;
				}
		return null;
	}

	private static Method method(Class<?> klass, String name, Class<?>... params)
		throws NoSuchMethodException {
		var cached = METHODS.get(klass.getName() + "#" + name + params.length);
		if (cached != null)
			return cached;
		// Declared methods are searched up the superclass chain, so a non-public send is also
		// found.
		for (var c = klass; c != null; c = c.getSuperclass())
			try {
				var method = c.getDeclaredMethod(name, params);
				method.setAccessible(true);
				METHODS.put(klass.getName() + "#" + name + params.length, method);
				return method;
			} catch (NoSuchMethodException ignored) {}
		throw new NoSuchMethodException(klass.getName() + "." + name);
	}

	/**
	 * Fields are searched up the superclass chain and cached per runtime class and name. A missing
	 * field throws NoSuchFieldException.
	 */
	private static Object get(Object target, String name) throws ReflectiveOperationException {
		var key = target.getClass().getName() + "." + name;
		var field = FIELDS.get(key);
		if (field == null) {
			for (var c = target.getClass(); c != null && field == null; c = c.getSuperclass())
				try {
					field = c.getDeclaredField(name);
				} catch (NoSuchFieldException ignored) {}
			if (field == null)
				throw new NoSuchFieldException(target.getClass().getName() + "." + name);
			field.setAccessible(true);
			FIELDS.put(key, field);
		}
		return field.get(target);
	}
}
