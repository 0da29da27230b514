package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import standin.paper.Sections;

/** Section rewriting on buffers in the chunk packet's section format. */
class LayerHiderTest {
    static int[] blocks(java.util.function.IntUnaryOperator id) {
        return java.util.stream.IntStream.range(0, 4096).map(id).toArray();
    }

    static int[] all(int id) {
        return blocks(i -> id);
    }

    // Sections -2..1: half air half id 1 (palette), 300 distinct ids (direct), all 200 (one two-byte VarInt), the palette again.
    final int[][] sections = {blocks(i -> i % 2), blocks(i -> i % 300), all(200), blocks(i -> i % 2)};
    final byte[] original = Sections.encode(sections, new int[4][64], true);

    @Test
    void hiddenSectionsBecomeSolidWithinTheirOwnBytes() {
        byte[] buffer = original.clone();
        // deep 300 needs two bytes, so the one-byte palette takes 9; 9 in the two-byte slot is padded
        assertEquals(3, LayerHider.rewrite(buffer, 4, -2, true, 16, LayerHider.solidIds(new int[] {300, 9}, 9, 300)));
        assertEquals(original.length, buffer.length);
        assertArrayEquals(new int[][] {all(9), all(300), all(9), sections[3]}, Sections.decode(buffer, 4, true));
        assertEquals(4096, (buffer[0] & 0xFF) << 8 | buffer[1] & 0xFF);
    }

    @Test
    void aSectionNoSolidFitsAndAnUnreadableBufferStayUntouched() {
        byte[] buffer = original.clone();
        assertEquals(2, LayerHider.rewrite(buffer, 4, -2, true, 16, LayerHider.solidIds(new int[] {300}, 300, 300)));
        assertArrayEquals(new int[][] {sections[0], all(300), all(300), sections[3]}, Sections.decode(buffer, 4, true));

        byte[] longer = Arrays.copyOf(original, original.length + 1);
        assertEquals(-1, LayerHider.rewrite(longer, 4, -2, true, 16, LayerHider.solidIds(new int[] {9}, 9, 9)));
        assertArrayEquals(Arrays.copyOf(original, original.length + 1), longer);
    }
}
