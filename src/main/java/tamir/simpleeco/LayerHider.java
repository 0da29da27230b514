package tamir.simpleeco;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.IntPredicate;

final class LayerHider {
	private static final int BLOCKS = 4096;
	private static final int BIOMES = 64;

	record SolidIds(int[] byLength, int preferredShallow, int preferredDeep) {
		int forLength(int bytes) {
			return bytes >= 1 && bytes < byLength.length ? byLength[bytes] : -1;
		}
	}

	private record Container(int bits, int value, List<int[]> palette, int data, int longs) { }

	private record Section(int blockCount, int fluidCount, Container blocks, Container biomes) { }

	private LayerHider() { }

	/** Sections lying entirely below this Y (block coordinates) render filled. */
	static int hideBelow(int layer, int[] boundaries, int margin) {
		// Past the last boundary there is no floor, and hidden() treats Integer.MIN_VALUE as "hide
		// nothing". With boundaries {0, -32}, layer 1 and margin 8, the floor is -40.
		return layer < boundaries.length ? boundaries[layer] - margin : Integer.MIN_VALUE;
	}

	/** The layer of the given feet Y (block coordinates) */
	static int layer(double y, int current, int[] boundaries, int hysteresis) {
		// The stored layer is clamped first, so a stale value outside 0..boundaries.length cannot
		// index out of range.
		int result = Math.max(0, Math.min(current, boundaries.length));
		while (result < boundaries.length && y < boundaries[result] - hysteresis) result++;
		while (result > 0 && y >= boundaries[result - 1] + hysteresis) result--;
		return result;
	}

	/** True when the whole section lies below the hide floor. */
	static boolean hidden(int sectionY, int hideBelow) {
		// sectionY * 16 + 15 is the section's top block. Section -4 tops out at -49, so it hides
		// only when the floor is above -49.
		return hideBelow != Integer.MIN_VALUE && sectionY * 16 + 15 < hideBelow;
	}

	/**
	 * Rewrites the block and biome data of every hidden section in the buffer into a uniform fill:
	 * the deep solid below section Y 0, the shallow solid above it, and the topmost visible
	 * section's biome.
	 */
	static int rewrite(byte[] buffer, int sections, int minSection, boolean hasFluids, int hideBelow,
	                   SolidIds ids) {
		return rewrite(buffer, sections, hasFluids, index -> hidden(minSection + index, hideBelow),
				index -> minSection + index < 0, ids);
	}

	/**
	 * Same, but takes the hide and deep decisions per section index.
	 *
	 * @return the rewritten section count, or -1 when the buffer does not parse
	 */
	static int rewrite(byte[] buffer, int sections, boolean hasFluids,
	                   IntPredicate hiddenSection, IntPredicate deepSection, SolidIds ids) {
		List<Section> layout = parse(buffer, sections, hasFluids);
		if (layout == null) return -1;
		// the topmost visible section supplies the biome for the hidden ones
		int biome = -1;
		// When every section is hidden, biome stays -1 and the biome data is left as it was.
		for (int i = layout.size() - 1; i >= 0 && biome < 0; i--) if (!hiddenSection.test(i)) biome = firstValue(buffer, layout.get(i).biomes());
		int rewritten = 0;
		for (int i = 0; i < layout.size(); i++) {
			if (!hiddenSection.test(i)) continue;
			Section section = layout.get(i);
			// A section whose blocks cannot be filled keeps its counts and biomes untouched.
			if (!fill(buffer, section.blocks(), deepSection.test(i) ? ids.preferredDeep() : ids.preferredShallow(), ids)) continue;
			writeShort(buffer, section.blockCount(), BLOCKS);
			if (hasFluids) writeShort(buffer, section.fluidCount(), 0);
			if (biome >= 0) fill(buffer, section.biomes(), biome, null);
			rewritten++;
		}
		return rewritten;
	}

	/**
	 * Drops the light-section entries of hidden sections and marks them empty instead. Light
	 * sections are offset by one from block sections. Leaves everything untouched when the mask
	 * and the update list disagree.
	 */
	static void hideLight(BitSet mask, BitSet emptyMask, List<byte[]> updates, int lightSections,
	                      IntPredicate hiddenLightSection) {
		List<Integer> sections = new ArrayList<>();
		for (int i = mask.nextSetBit(0); i >= 0; i = mask.nextSetBit(i + 1)) sections.add(i);
		// Set bits pair with updates in order, so a size mismatch makes the mapping unknown.
		if (sections.size() != updates.size()) return;
		// Removes from the end so the remaining indexes stay aligned.
		for (int i = sections.size() - 1; i >= 0; i--) {
			int section = sections.get(i);
			if (!hiddenLightSection.test(section - 1)) continue;
			updates.remove(i);
			mask.clear(section);
		}
		for (int i = 0; i < lightSections; i++) if (hiddenLightSection.test(i - 1)) emptyMask.set(i);
	}

	static boolean touches(BitSet mask, IntPredicate hiddenLightSection) {
		for (int i = mask.nextSetBit(0); i >= 0; i = mask.nextSetBit(i + 1)) if (hiddenLightSection.test(i)) return true;
		return false;
	}

	/** Rewrites one palette container into a uniform fill of the preferred block of fitting width. */
	private static boolean fill(byte[] buffer, Container container, int preferred, SolidIds fallback) {
		// The buffer length must not change, so each VarInt is rewritten within its current byte
		// width.
		if (container.bits() == 0) {
			int fit = pick(varIntLength(buffer, container.value()), preferred, fallback);
			if (fit < 0) return false;
			writeVarInt(buffer, container.value(), fit);
			return true;
		}
		// Every entry is rewritten so no index can still resolve to the old block. The data then
		// points at a single entry.
		if (container.palette() != null) {
			int preference = -1;
			for (int i = 0; i < container.palette().size(); i++) {
				int[] entry = container.palette().get(i);
				int fit = pick(entry[1], preferred, fallback);
				if (fit < 0) continue;
				writeVarInt(buffer, entry[0], fit);
				// fill with the first rewritten entry, or one holding the preferred block
				if (preference < 0 || fit == preferred) preference = i;
			}
			if (preference < 0) return false;
			fillData(buffer, container.data(), container.longs(), container.bits(), preference);
			return true;
		}
		// Direct values are stored raw in bits, so the id must be below 1 << bits.
		int direct = preferred >= 0 && preferred < (1 << container.bits()) ? preferred
				: fallback == null ? -1 : fallback.forLength(1);
		if (direct < 0 || direct >= (1 << container.bits())) return false;
		fillData(buffer, container.data(), container.longs(), container.bits(), direct);
		return true;
	}

	/** The requested block when it encodes within the width, any solid of fitting width otherwise. */
	private static int pick(int width, int preferred, SolidIds fallback) {
		// Ids shorter than the width are padded by writeVarInt. Longer ones cannot be written.
		if (preferred >= 0 && varIntSize(preferred) <= width) return preferred;
		if (fallback == null) return -1;
		for (int length = 1; length <= width; length++) {
			int solid = fallback.forLength(length);
			if (solid >= 0) return solid;
		}
		return -1;
	}

	private static int firstValue(byte[] buffer, Container container) {
		if (container.bits() == 0) return readVarInt(buffer, new int[] { container.value() });
		if (container.palette() != null) return readVarInt(buffer, new int[] { container.palette().get(0)[0] });
		long word = 0;
		// Longs are big-endian, and entry 0 sits in the lowest bits of the first long.
		for (int i = 0; i < 8; i++) word = (word << 8) | (buffer[container.data() + i] & 0xFF);
		return (int) (word & ((1L << container.bits()) - 1));
	}

	private static List<Section> parse(byte[] buffer, int sections, boolean hasFluids) {
		List<Section> result = new ArrayList<>(sections);
		int[] p = { 0 };
		try {
			for (int i = 0; i < sections; i++) {
				int blockCount = p[0];
				p[0] += 2;
				int fluidCount = -1;
				if (hasFluids) { fluidCount = p[0]; p[0] += 2; }
				Container blocks = container(buffer, p, BLOCKS, 8);
				Container biomes = container(buffer, p, BIOMES, 3);
				// Fails when the data longs run past the buffer.
				if (blocks == null || biomes == null || p[0] > buffer.length) return null;
				result.add(new Section(blockCount, fluidCount, blocks, biomes));
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}
		// Trailing bytes mean the layout was misread.
		return p[0] == buffer.length ? result : null;
	}

	private static Container container(byte[] buffer, int[] p, int size, int directBits) {
		int bits = buffer[p[0]++] & 0xFF;
		int value = p[0];
		List<int[]> palette = null;
		if (bits == 0) {
			readVarInt(buffer, p);
		} else if (bits <= directBits) {
			int length = readVarInt(buffer, p);
			// A palette holds between 1 and 2^bits entries.
			if (length <= 0 || length > (1 << bits)) return null;
			palette = new ArrayList<>(length);
			for (int i = 0; i < length; i++) {
				int start = p[0];
				readVarInt(buffer, p);
				palette.add(new int[] { start, p[0] - start });
			}
		} else if (bits <= 31) {
			// direct: no palette
		} else {
			return null;
		}
		int data = p[0];
		// Entries never span two longs. At 5 bits and 4096 entries that is 12 per long, so 342
		// longs.
		int longs = longs(bits, size);
		p[0] += longs * 8;
		return new Container(bits, value, palette, data, longs);
	}

	static int longs(int bits, int size) {
		if (bits == 0) return 0;
		int perLong = 64 / bits;
		return (size + perLong - 1) / perLong;
	}

	/** Writes the packed representation of "every entry = value" at the given bit width. */
	private static void fillData(byte[] buffer, int data, int longs, int bits, int value) {
		int perLong = 64 / bits;
		long mask = (1L << bits) - 1;
		long word = 0;
		// Bits left over above the last slot stay zero.
		for (int i = 0; i < perLong; i++) word |= (value & mask) << (i * bits);
		for (int i = 0; i < longs; i++)
			for (int j = 0; j < 8; j++)
				buffer[data + i * 8 + j] = (byte) (word >>> (56 - j * 8));
	}

	static int readVarInt(byte[] buffer, int[] p) {
		int result = 0;
		// A VarInt has at most 5 bytes. Longer input throws the bounds exception that parse turns
		// into null.
		for (int i = 0; i < 5; i++) {
			byte current = buffer[p[0]++];
			result |= (current & 0x7F) << (i * 7);
			if ((current & 0x80) == 0) return result;
		}
		throw new ArrayIndexOutOfBoundsException("VarInt too long");
	}

	private static int varIntLength(byte[] buffer, int start) {
		int[] p = { start };
		readVarInt(buffer, p);
		return p[0] - start;
	}

	static int varIntSize(int value) {
		// Negative values always occupy 5 bytes.
		if (value < 0) return 5;
		int length = 1;
		int remaining = value;
		while ((remaining & ~0x7F) != 0) {
			length++;
			remaining >>>= 7;
		}
		return length;
	}

	/** Writes a VarInt into the exact width the original occupies. */
	private static void writeVarInt(byte[] buffer, int start, int value) {
		// A shorter value is padded with continuation groups: 5 in two bytes becomes 0x85 0x00.
		int length = varIntLength(buffer, start);
		int remaining = value;
		for (int i = 0; i < length; i++) {
			int group = remaining & 0x7F;
			remaining >>>= 7;
			buffer[start + i] = (byte) (i < length - 1 ? (group | 0x80) : group);
		}
	}

	private static void writeShort(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) (value >>> 8);
		buffer[offset + 1] = (byte) value;
	}

	/** Resolves a preference list of global block-state ids into the first valid fill block per VarInt width. */
	static SolidIds solidIds(int[] preference, int shallow, int deep) {
		// Indexes cover byte lengths 1..5. Slot 0 is never set.
		int[] result = { -1, -1, -1, -1, -1, -1 };
		for (int id : preference) {
			if (id < 0) continue;
			int length = varIntSize(id);
			// The first id of each length in preference order wins.
			if (result[length] < 0) result[length] = id;
		}
		return new SolidIds(result, shallow, deep);
	}
}
