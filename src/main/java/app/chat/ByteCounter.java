package app.chat;

import java.io.IOException;
import java.io.OutputStream;

/** 
* Provides an OutputStream that counts and discards bytes written to
* it. Thread safety is the responsibility of the programmer.
*
* @see Message#getEncodedLength
*/
final  class ByteCounter extends OutputStream{
    /**
     * Bytes counted since construction or the last reset; an int, so it wraps past
     * Integer.MAX_VALUE.
     */
    int count=0;
    /** 
     * Constructs a ByteCounter that counts and discards bytes written to
     * it.  Thread safety is the responsibility of the programmer.
     */  
    public ByteCounter() {
        count = 0;
    }
     /** 
      * Closes the stream. This method is a no-op.
      */  
    public void close() throws IOException {
        super.close();
    }
     /** 
      * Flushes the stream. This flushing is a no-op.
      */  
    public void flush() throws IOException {
        super.flush();
    }
     /** 
      * Resets the internal counter to zero.
      */  
    public void reset() {
        count = 0;
    }
     /** 
      * Returns the internal counter.
      */  
    public int getCount() {
        return count;
    }
     /** 
      * Counts a single byte, the argument of this method.
      */  
    public void write(int b) throws IOException {
        // Adds one for every call, whatever the value of b.
        count++;
    }
     /** 
      * Counts bytes in a range specified by parameters of this method.
      */  
    public void write(byte[] buf, int off, int len) throws IOException {
        // Only len is added; buf and off are never read, so writing a 5-byte range adds 5 whatever
        // the array holds.
        count += len;
    }
     /** 
      * Counts bytes in the array specified by parameter of this method.
      */  
    public void write(byte[] buf) throws IOException {
        count += buf.length;
    }
}
