package app.chat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/** 
* A message made of Elements, together with its binary wire format
* and the names and values used in chat and file sharing requests.
*/
public final  class Message {
    /** 
     * Constructor with list of Elements to embed in the message
     *
     * @param elements the Elements of this message; the array is copied
     */  
    public Message(Element[] elements) {
        // Copies the array slot by slot, so later changes to the caller's array do not alter this
        // message, though the Element objects themselves are shared.
        this.elements = new Element[elements.length];
        for(int i=0;i<elements.length;i++) 
            this.elements[i]=elements[i];
    }
     /** 
      * Constructs a Message with no Elements.
      */  
    public Message() {
        elements = new Element[0];
    }
     /** 
      * Gets an Element of this message
      *
      * @param index Index into elements (array list) of desired Element
      */  
    public Element getElement(int index) {
        // An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
        return elements[index];
    }
     /** 
      * Returns the number of Elements in this Message
      */  
    public int size() {
        return elements.length;
    }
     /** 
      * Returns the first Element found with a name
      * matching this <code>name</code> argument, or null.
      */  
    public Element findElement(String name) { 
        Element m=null;
        for (int i=0;i<size();i++) { 
            m=getElement(i);
            // Calls equals on the argument, so a null name throws NullPointerException once the
            // message has at least one Element.
            if (name.equals(m.getName())) 
                return m;
        } 
        return null;
    }
     /** 
      * Returns the data of the first Element with the given name as a
      * String, or null if there is no such Element.
      */  
    public String getValue(String name) { 
        Element element=findElement(name);
        if (element==null) return null;
        else return(new String(element.getData()));
    }
     /** 
     * Get the encoded length of this Message in bytes.
     */  
    public int getEncodedLength() {
        // BYTE_COUNTER and OUTPUT are shared by every Message, so this lock keeps concurrent calls
        // from mixing their counts; the reset and the read of the count both stay inside it.
        synchronized (BYTE_COUNTER) {
            BYTE_COUNTER.reset();
            synchronized (OUTPUT) {
                try {
                    // Runs the real encoder into the counting stream, so the result equals the
                    // byte count write produces on a socket stream.
                    write(OUTPUT);
                } catch (IOException x) {
                    // this should never happen
                    throw new RuntimeException(
                        "ByteCounter should never  throw an IOException");
                }
            }
            return BYTE_COUNTER.getCount();
        }
    }
     /** 
      * Read a Message from an InputStream
      *
      * @return the message read from the stream
      * @param stream the stream from which to read the message in
      */  
    static Message read(DataInputStream stream) 
         throws IOException {
          // Compares each header byte with the matching char of HEADER_MAGIC; the first mismatch
          // throws.
          for(int i=0;i<HEADER_MAGIC.length();i++){
              if(stream.readByte()!=HEADER_MAGIC.charAt(i))
                  throw new IOException("Message header not found");
          }
          byte version=stream.readByte();
          if(version!=VERSION)
              throw new IOException("Message version mismatch: expected "+VERSION+", got "+version );
          
          // Counts and lengths are signed shorts, so negative values are rejected and the largest
          // accepted is 32767.
          short numStrings=stream.readShort();
          if(numStrings<0)
              throw new IOException("Negative string count in message");
          String[] strings=new String[numStrings];
          for(int i=0;i<numStrings;i++)
              strings[i]=readString(stream);
          
          short elementCount=stream.readShort();
          if(elementCount<0)
              throw new IOException("Negative element count in message");
          Element[] elements=new Element[elementCount];
          // Maps each string's read position to the string, so the first string read gets index 0,
          // the second 1.
          Hashtable stringTable=new Hashtable(numStrings);
          for(int i=0;i<numStrings;i++)
              
              stringTable.put(new Integer(i),strings[i]);
          for(int i=0;i<elementCount;i++)
              elements[i]=Element.read(stream,INDEX_TO_STRING,stringTable);
          return new Message(elements);
      }
     /** 
      * Reads a string written as a short length followed by its bytes,
      * decoded with the platform's default charset.
      */  
    static String readString
         (DataInputStream stream)
         throws IOException {
          // Counterpart of writeString: a short length followed by exactly that many bytes.
          short length=stream.readShort();
          if(length<0)
              throw new IOException("Negative string length in message");
          byte[] bytes=new byte[length];
          stream.readFully(bytes);
          return new String(bytes);
      }
     /** 
      * Checks that the Element is non-null; always returns null.
      * 
      * @throws IllegalArgumentException - if the Element is null.
      */  
    public Element asValid(String name, Element element) {
        if (null==name) name=""; // empty string
        if (null==element) 
            throw new IllegalArgumentException(
                "Message Element must be non-null");
        return null;
    }
     /** 
      * Writes the magic string "jxmg", a byte with the version of this
      * message format, the table of namespaces that are not in the static
      * table, and then every Element.
      *
      * @param output the stream to write the message to
      */  
    void write(DataOutputStream output) 
         throws IOException
          {
        for(int i=0;i<HEADER_MAGIC.length();i++)
            output.writeByte(HEADER_MAGIC.charAt(i));
        
        output.writeByte(VERSION);
        // Namespaces outside the static table are numbered from BASE_INDEX in first-seen order.
        // For namespaces "jxta", "a", "b", "a" the table becomes {a:0, b:1}, and "jxta" keeps its
        // static index.
        int localIndex=BASE_INDEX;
        Hashtable localTable=new Hashtable(elements.length);
        for(int i=0;i<elements.length;i++){
            String s=elements[i].getNamespace();
        /** 
         * Each namespace that is not in the static table gets its own
         * index in the table written with this message.
         */  
            if(STRING_TO_INDEX.get(s)==null)
                if(localTable.get(s)==null)
                    localTable.put(s,new Integer(localIndex++));
        }
        output.writeShort(localTable.size());
        // Written in index order, since read numbers the strings by their position.
        String[] table=new String[localTable.size()];
        for(Enumeration e=localTable.keys();e.hasMoreElements();){
            String s=(String)e.nextElement();
            table[((Integer)localTable.get(s)).intValue()-BASE_INDEX]=s;
        }
        for(int i=0;i<table.length;i++)
            writeString(output,table[i]);
        
        int length=size();
        output.writeShort(length);
        for(int i=0;i<length;i++)
            getElement(i).write(output,STRING_TO_INDEX,localTable);
    }

    /**
     * Counterpart of readString: a short length prefix, then the bytes from the platform's default
     * charset.
     */
    static void writeString(DataOutputStream output, String string) 
         throws IOException
          {
        output.writeShort(string.length());
        output.write(string.getBytes());
    }
     public static final String ACK="Ack";
     public static final String BLOCK_IN="BlockIn";
     public static final String CATEGORY="category";
     public static final String CHATTER="chatter";
     public static final String CHATTER_NAME="ChatterName";
     public static final String CHATTER_STATE="ChatterState";
     public static final String DESTINATION_NAME="destinationName";
     public static final String DESTINATION_TYPE="destinationType";
     public static final String DIRS_BLOCK="DirsBlock";
 
     public static final String JXTA_EMOTIC="JxtaEmotic";
 
     public static final String EMPTY="";
 
     public static final Message EMPTY_MESSAGE;
     public static final String FILE_KEY="FileKey";
     public static final String FILE_NAME="FileName";
     public static final String FILES_BLOCK="FilesBlock";
     public static final String GROUP_NAME="groupName";
     // Magic string at the start of every encoded message
     private static final String HEADER_MAGIC="jxmg";
     public static final String JXTA="jxta";
     public static final String MESSAGE_TYPE="MessageType";
 
// Current version of this message format
 
     private static final int VERSION=0;
     public static final String BROADCAST="Broadcast";
     public static final String CHAT="CHAT";
     public static final String DIR="DIR";
     public static final String DIR_REQUEST="DIR_REQ";
     public static final String END="END";
     public static final String FILE="FILE";
     public static final String FILE_ACK="FILE_ACK";
     public static final String FILE_CANCEL="FILE_CANCEL";
     public static final String FILE_REQUEST="FILE_REQ";
     public static final String NICKNAME="nickname";
     public static final String NUM_DIRS_BLOCK="NumDirsBlock";
     public static final String NUM_FILES_BLOCK="NumFilesBlock";
 
     public static final String PASSWORD="password";
     public static final String PATH_DIR="PathDir";
     public static final String PATH_FILE="PathFile";
     public static final String PROXY="proxy";
     public static final String RELAY_RESPONSE="relayResponse";
     public static final String REQUEST_ID="requestId";

     public static final String CANCEL="cancel";
 
     public static final String CLOSE_CHAT="closeChat";
     public static final String JOIN_CHAT="joinChat";
     public static final String JOIN_FILE_SHARING="joinFileSharing";
     public static final String SEND_CHAT="sendChat";
     public static final String SEND_FILE_SHARING="sendFileSharing";

     public static final String REQUEST="request";
     public static final String RESPONSE_CLOSE_CHAT="responseCloseChat";

     public static final String ERROR_GROUP_NAME="errorGroupName";
     public static final String ERROR_NICK_NAME="errorNickName";
     /**
      * Holds the same value as JOIN_CHAT.
      */
     public static final String JOIN_CHAT_TYPE="joinChat";
     public static final String JOIN_FS="joinFS";

     /**
      * Holds the same value as SEND_CHAT.
      */
     public static final String SEND_CHAT_TYPE="sendChat";
     public static final String SEND_FS="sendFS";
     public static final String SUCCESS="success";
     public static final String RESPONSE="response";
     public static final String RESPONSE_TYPE="responseType";
     public static final String SENDER_ID="SenderID";

     public static final String JXTA_TALK_SENDER_MESSAGE="JxtaTalkSenderMessage";
     public static final String JXTA_TALK_SENDER_NAME="JxtaTalkSenderName";
     public static final String SOURCE_NAME="sourceName";
     public static final String SUCCESS_LOGIN="success_login";
 
     public static final String TYPE="type";
     /**
      * One counter for all messages; it is only touched while holding its own lock in
      * getEncodedLength.
      */
     private static final ByteCounter BYTE_COUNTER;
     // Cache an internal DataOutputStream.  Its writes go to the
     // byte counter.
     private static final DataOutputStream OUTPUT;
     private Element[] elements=null;
     /**
      * First index handed to namespaces written in a message's own table.
      */
     private int BASE_INDEX=0;
     private static Hashtable INDEX_TO_STRING;
     /**
      * Static namespace table, filled in the static block: "" maps to 0 and "jxta" to 1.
      */
     private static Hashtable STRING_TO_INDEX=new Hashtable(2);
    
    static {
        INDEX_TO_STRING=new Hashtable(2);
        // Must be created before OUTPUT, which wraps it.
        BYTE_COUNTER=new ByteCounter();
        OUTPUT=new DataOutputStream(BYTE_COUNTER);
        EMPTY_MESSAGE=new Message();
        int idx=0;
        Integer index=new Integer(idx++);
        STRING_TO_INDEX.put(EMPTY,index);
        // Each entry goes into both tables, so the index-to-string map stays the exact inverse of
        // the string-to-index map.
        INDEX_TO_STRING.put(index,EMPTY);
        index=new Integer(idx++);
        STRING_TO_INDEX.put(JXTA,index);
        INDEX_TO_STRING.put(index,JXTA);
      }
}
