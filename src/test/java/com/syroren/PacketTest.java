/*
 * Checks the YYP packet format end to end. An Item with boundary values is packed by Sender, its
 * header fields are read back by hand with Unpack, and Receiver reads the whole packet into a new
 * Item. Byte arrays that are truncated or contradict themselves must throw UnpackException, and an
 * over-long string must throw PackException as soon as it is pushed. Item's marshall and
 * unmarshall use the same field order, uint32, uint16 then string, which is what lets the round
 * trip work.
 */
package com.syroren;

import com.syroren._internals.yyp.packet.Marshallable;
import com.syroren._internals.yyp.packet.Pack;
import com.syroren._internals.yyp.packet.PackException;
import com.syroren._internals.yyp.packet.Receiver;
import com.syroren._internals.yyp.packet.Sender;
import com.syroren._internals.yyp.packet.Uint32;
import com.syroren._internals.yyp.packet.Unpack;
import com.syroren._internals.yyp.packet.UnpackException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * YYP packets: Sender's header (length, uri, 200) and body, read back by Receiver; a packet that
 * runs short or a string too long for its uint16 length throws.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    static final class Item implements Marshallable {
        Uint32 id = new Uint32(0);
        int small;
        String name = "";

        @Override public int getUri() { return 0x1234; }
        /**
         * The reader pops fields in this same order, so marshall and unmarshall must change
         * together.
         */
        @Override public void marshall(Pack packet) { packet.push(id).pushUint16(small).push(name); }

        @Override
        public void unmarshall(Unpack packet) {
            id = packet.popUint32();
            small = packet.popUint16();
            name = packet.popString();
        }
    }

    private static byte[] packed(Item item) {
        Sender sender = new Sender(item);
        sender.endPack();
        return sender.getBytes();
    }

    @Test
    public void lengthInHeaderCountsHeaderAndBody() {
        Item item = new Item();
        item.id = new Uint32(0xFFFFFFFFL);
        item.small = 0xFFFF;
        // Each of 日 and 本 is 3 UTF-8 bytes, so 20 copies of the pair make the 120 bytes counted
        // below.
        item.name = repeat("日本", 20);
        byte[] bytes = packed(item);

        // 10-byte header, 4 + 2 body bytes, then the name: uint16 length and 120 UTF-8 bytes.
        assertEquals(10 + 4 + 2 + 2 + 120, bytes.length);
        Unpack header = new Unpack(bytes);
        // The length field counts the whole packet, header included: 138 here.
        assertEquals(bytes.length, header.popUint32().longValue());
        assertEquals(0x1234, header.popUint32().intValue());
        // The 2-byte field completes the 10-byte header (4 + 4 + 2).
        assertEquals(200, header.popUint16());

        Item back = new Item();
        new Receiver(bytes).unmarshallWrap2(back);
        // 0xFFFFFFFF comes back as 4294967295, so Uint32 keeps it unsigned; 0xFFFF survives the
        // uint16 in the same way.
        assertEquals(4294967295L, back.id.longValue());
        assertEquals(0xFFFF, back.small);
        assertEquals(item.name, back.name);
    }

    @Test
    public void packetThatRunsShortThrows() {
        byte[] bytes = packed(new Item());
        // Cut short by one byte, then cut inside the 4-byte length field.
        assertUnpackFails(Arrays.copyOf(bytes, bytes.length - 1));
        assertUnpackFails(Arrays.copyOf(bytes, 3));

        // The header's length matches, but the string claims more bytes than follow.
        byte[] body = new Pack().push(new Uint32(1)).pushUint16(2).pushUint16(5).push(new byte[]{'a', 'b'}).toBytes();
        // The length is 10 + body.length, so the header agrees with the array's real size.
        byte[] lying = new Pack().push(new Uint32(10 + body.length)).push(new Uint32(1)).pushUint16(200)
                .push(body).toBytes();
        assertUnpackFails(lying);
    }

    @Test(expected = PackException.class)
    public void stringBeyondUint16LengthCannotBePacked() {
        // 0x10000 is 65536 bytes, one more than a uint16 length can hold (65535).
        new Pack().push(repeat("a", 0x10000));
    }

    /**
     * Passes only on UnpackException. Any other exception propagates and fails the test, and an
     * unpack that succeeds fails with the byte count.
     */
    private static void assertUnpackFails(byte[] bytes) {
        try {
            new Receiver(bytes).unmarshallWrap2(new Item());
            fail("unpacked " + bytes.length + " bytes");
        } catch (UnpackException expected) {
        }
    }

    private static String repeat(String s, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) sb.append(s);
        return sb.toString();
    }
}
