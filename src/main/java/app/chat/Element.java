package app.chat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A named piece of binary data in a namespace; the parts a
 * <code>Message</code> is made of.
 */
public class Element {
    private String name;
    private byte[] data;
    /** Never null: a null namespace is the empty namespace. */
    private String namespace;

    public Element(String name, byte[] data, String namespace, String mimeType) {
        this.name = name;
        this.data = data;
        this.namespace = (namespace == null) ? Message.EMPTY : namespace;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Reads an Element written by write: a flag telling whether the namespace index belongs to
     * the message's own table, the index, the name, then the data after its length.
     */
    static Element read(DataInputStream stream, Hashtable indexToString, Hashtable stringTable)
        throws IOException {
        boolean local = stream.readBoolean();
        Integer index = new Integer(stream.readShort());
        String namespace = (String) (local ? stringTable : indexToString).get(index);
        if (namespace == null)
            throw new IOException("Unknown namespace index in message: " + index);
        String name = Message.readString(stream);
        int length = stream.readInt();
        if (length < 0)
            throw new IOException("Negative data length in message");
        byte[] data = new byte[length];
        stream.readFully(data);
        return new Element(name, data, namespace, null);
    }

    void write(DataOutputStream output, Hashtable stringToIndex, Hashtable localTable)
        throws IOException {
        Integer index = (Integer) stringToIndex.get(namespace);
        output.writeBoolean(index == null);
        if (index == null)
            index = (Integer) localTable.get(namespace);
        output.writeShort(index.intValue());
        Message.writeString(output, name);
        output.writeInt(data.length);
        output.write(data);
    }
}
