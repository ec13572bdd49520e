/*
 * Checks how FileTransfer validates blocks against the 9-byte, 3-block header built by
 * FileShareSessionTest.block: parseHeader loads each message's fields, and storeBlock accepts or
 * refuses the block, returning true only when the last missing block completes the buffer.
 */
package app.chat2;

import static org.junit.Assert.*;

import org.junit.Test;

public class FileTransferTest {
    @Test
    public void blocksAreCheckedThenPlacedUntilTheLastOne() {
        FileTransfer transfer = new FileTransfer(FileShareSessionTest.block(5, "xyz"));
        assertTrue(transfer.allocateBuffer());
        // Block 5 lies past the three blocks, -1 is negative and "ghij" is longer than the 3-byte
        // block size, so all three are refused and bytesWritten stays 0.
        assertFalse(transfer.storeBlock());
        transfer.parseHeader(FileShareSessionTest.block(-1, "xyz"));
        assertFalse(transfer.storeBlock());
        transfer.parseHeader(FileShareSessionTest.block(2, "ghij"));
        assertFalse(transfer.storeBlock());
        assertEquals(0, transfer.bytesWritten);

        transfer.parseHeader(FileShareSessionTest.block(1, "def"));
        // Storing block 1 a second time is refused and adds nothing, so bytesWritten stays at 3.
        assertFalse(transfer.storeBlock());
        assertFalse(transfer.storeBlock());
        assertEquals(3, transfer.bytesWritten);
        transfer.parseHeader(FileShareSessionTest.block(0, "abc"));
        assertFalse(transfer.storeBlock());
        transfer.parseHeader(FileShareSessionTest.block(2, "ghi"));
        // Block 2 after blocks 0 and 1 completes the file: storeBlock returns true and
        // transferStatus becomes "1".
        assertTrue(transfer.storeBlock());
        assertEquals("1", transfer.transferStatus);
        assertArrayEquals("abcdefghi".getBytes(), transfer.fileBuffer);
    }
}
