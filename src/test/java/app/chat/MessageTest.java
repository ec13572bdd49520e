/*
 * Round-trips messages through an in-memory encode and decode, then spoils single bytes of a good
 * encoding and expects each to be refused. The first test checks names, namespaces and data of
 * each element and the lookups by name. The second shows that the untouched bytes still decode, so
 * each failure comes from the one changed byte.
 */
package app.chat;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class MessageTest {
    private static byte[] encode(Message message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private static Message decode(byte[] bytes) throws IOException {
        return Message.read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void messagesComeBackAsTheyWereWritten() throws IOException {
        // Values 0 to 299 cast to byte cover all 256 byte values.
        byte[] binary = new byte[300];
        for (int i = 0; i < binary.length; i++)
            binary[i] = (byte) i;
        // Covers a null namespace, empty data, 300 bytes of binary data and namespaces outside the
        // well-known ones, which Element.write sends through the message's own table.
        Message message = new Message(new Element[] { new Element(Message.REQUEST, "joinChat".getBytes(), Message.PROXY, null),
                new Element("DataBlock", binary, null, null), new Element("a", new byte[0], "a", null),
                new Element("b", "x".getBytes(), Message.JXTA, null), new Element("c", "y".getBytes(), "b", null) });
        byte[] bytes = encode(message);
        // getEncodedLength has to agree with the bytes actually written.
        assertEquals(bytes.length, message.getEncodedLength());
        Message read = decode(bytes);
        assertEquals(5, read.size());
        // The null namespace comes back as "", as the Element constructor stores it.
        String[] namespaces = { "proxy", "", "a", "jxta", "b" };
        for (int i = 0; i < 5; i++) {
            assertEquals(message.getElement(i).getName(), read.getElement(i).getName());
            assertEquals(namespaces[i], read.getElement(i).getNamespace());
            assertArrayEquals(message.getElement(i).getData(), read.getElement(i).getData());
        }
        assertEquals("joinChat", read.getValue(Message.REQUEST));
        // findElement returns the very element getElement holds, not a copy.
        assertSame(read.getElement(1), read.findElement("DataBlock"));
        assertNull(read.findElement("missing"));
        assertNull(read.getValue("missing"));
    }

    @Test
    public void badHeadersVersionsAndCountsAreRefused() throws IOException {
        byte[] good = encode(new Message(new Element[] { new Element("a", "b".getBytes(), null, null) }));
        // Each bad case spoils its own copy, so one byte differs per case.
        byte[][] bad = { good.clone(), good.clone(), good.clone(), good.clone() };
        bad[0][0] = 'J';
        bad[1][4] = 1;
        bad[2][5] = (byte) 0x80;
        // 0x80 sets the top bit of the byte.
        bad[3][7] = (byte) 0x80;
        for (byte[] bytes : bad) {
            try {
                decode(bytes);
                fail("read a bad message");
            } catch (IOException expected) {
            }
        }
        assertEquals("b", decode(good).getValue("a"));
    }
}
