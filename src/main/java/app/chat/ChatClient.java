/*
 * Builds chat and file sharing requests as arrays of Elements and passes each one as a Message to
 * a ChatConnection, which the constructor creates with this client as its owner. Messages read
 * from the server come back through receive and go on to the FileShareSession. connect must run,
 * and its thread must open the socket, before any send can write. Each send returns as soon as its
 * SendThread has started, so a true result only means the request was queued; write failures are
 * printed on that thread, not thrown here.
 */
package app.chat;

import app.chat2.FileShareSession;

import java.io.IOException;

import view.Imoka;

/** 
* <code>ChatClient</code> sends chat and file sharing requests to the
* server over a <code>ChatConnection</code> and hands the messages read
* from the server to a <code>FileShareSession</code>.
*/

public class ChatClient {
    /** 
    FileShareSession; receives the messages read from the server
    */
   private FileShareSession session;
   /** 
    * Connection management
    */
   public boolean connected=false;
   /**
    * Created in the constructor and kept for the life of the client; every send, connect and
    * disconnect goes through it.
    */
   private ChatConnection connection=null;
    
    public boolean sendCancel()
     throws IOException,IllegalArgumentException {
        
            Element[] elements = new Element[1];
            elements[0]=new Element(Message.REQUEST,Message.CANCEL.getBytes(),
                Message.PROXY,null);
            connection.sendMessage(new Message(elements));
          return true;
    }
    public boolean sendCloseChat(String chatroomtype)
     throws IOException,IllegalArgumentException {
            Element[] elements = new Element[2];
            elements[0]=new Element(Message.REQUEST,Message.CLOSE_CHAT.getBytes(),
                Message.PROXY,null);
            // A null chatroomtype makes getBytes throw NullPointerException before anything is
            // sent. Unlike the request Element, this one gets null rather than PROXY as its third
            // argument.
            elements[1]=new Element(Message.TYPE,chatroomtype.getBytes(),
                null,null);
            connection.sendMessage(new Message(elements));
         return true;
    }
    public boolean connect() throws Exception {
        try{
            // This only starts a ConnectThread and returns at once, so true does not mean the
            // socket is open; the connected field turns true later, on that thread, once the
            // streams are open and reading has started.
            connection.connect();
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        
        System.out.println("Success Connection ");
        
        return true;
    }
public void receive(Message message){
        
        // Called from the ReadThread for each Message it reads, so the session handles messages on
        // that thread, not on the caller's.
        session.dispatchMessage(message);
    }
 
   /** 
   * Creates a client that passes received messages to the given session.
   *
   * @param session the session that receives the messages read from the server
   * @param iMOKA the view that is told when the connection is lost
   */  
public  ChatClient(FileShareSession session,Imoka iMOKA) {
        this.session = session;
        // The connection keeps this client so its threads can call receive and set connected; the
        // view is used when reading fails.
        connection=new ChatConnection(this,iMOKA);
        
    }
  public boolean joinChat(String chatType, String groupName,
       String nickname)
        throws IOException {
            
            // Element order is request, type, group name, nickname, each with PROXY as third
            // argument; a null argument string throws NullPointerException here.
            Element[] elements = new Element[4];
            elements[0]=new Element(Message.REQUEST,Message.JOIN_CHAT.getBytes(),
                Message.PROXY,null);
            elements[1]=new Element(Message.TYPE,chatType.getBytes(),
                Message.PROXY,null);
            elements[2]=new Element(Message.GROUP_NAME,groupName.getBytes(),
                Message.PROXY,null);
            elements[3]=new Element(Message.NICKNAME,nickname.getBytes(),
                Message.PROXY,null);
            connection.sendMessage(new Message(elements));
            
        return true;
    }
public boolean joinFileSharing(String groupName, String password)
        throws IOException {
        
        // Every Element here passes null as its last two arguments, where chat requests pass PROXY
        // as the third.
        Element[] elements=new Element[3];
        elements[0]=new Element(Message.REQUEST,Message.JOIN_FILE_SHARING.getBytes(),
            null,null);
        elements[1]=new Element(Message.GROUP_NAME,groupName.getBytes(),
            null,null);
        elements[2]=new Element(Message.PASSWORD,password.getBytes(),
            null,null);
        connection.sendMessage(new Message(elements));
        return true;
    }

   /** 
    * Prints an error message to standard error.
    */  
     public static void logError(String errorToLog) {
        System.err.println(errorToLog);
    }
     public boolean sendChat(String destinationName, String destinationType, 
     Message messageData) 
         throws IOException,IllegalArgumentException
          {
      System.out.println("+++++++destinationName:"+destinationName);
        System.out.println("+++++++chatRoomType:  "+destinationType);
        
        if (destinationName==null||0==destinationName.length()) {
            throw new IllegalArgumentException("destinationName not specified");
        }
        
        // Three fixed Elements come first, then the caller's Elements in order; for example, a
        // messageData of 2 Elements gives an array of 5, filled at indices 3 and 4.
        int size=3;
        if (messageData!=null)
            size+=messageData.size();
        Element[] elements=new Element[size];
        elements[0]=new Element(Message.REQUEST,Message.SEND_CHAT.getBytes(),Message.PROXY,null);
        elements[1]=new Element(Message.DESTINATION_NAME,destinationName.getBytes(),Message.PROXY,null);
        elements[2]=new Element(Message.DESTINATION_TYPE,destinationType.getBytes(),Message.PROXY,null);
        int index=3;
        if (messageData!=null) {
            for(int i=0;i<messageData.size();i++)
                elements[index++]=messageData.getElement(i);
        }
        connection.sendMessage(new Message(elements));
               
        return true;
    }
    public boolean sendFileSharing(String destinationName, String peerName,
        Message messageData)
        throws IOException,IllegalArgumentException {
            if (destinationName==null||0==destinationName.length())
                throw new IllegalArgumentException("destinationName not specified");
            int size=3;
            if (messageData!=null)
                size+=messageData.size();
            Element[] elements=new Element[size];
            elements[0]=new Element(Message.REQUEST,Message.SEND_FILE_SHARING.getBytes(),null,null);
            elements[1]=new Element(
            Message.DESTINATION_NAME,destinationName.getBytes(),null,null);
            // The source name is the peer to get the file from.
            System.out.println("Source to get FILE: "+peerName);
            // The literal equals Message.SOURCE_NAME; a null peerName throws NullPointerException
            // at getBytes.
            elements[2]=new Element("sourceName",peerName.getBytes(),null,null);
            int index=3;
            if (messageData!=null) {
                for(int i=0;i<messageData.size();i++)
                    elements[index++]=messageData.getElement(i);
            }
            connection.sendMessage(new Message(elements));
                        
            return true;
        }
public void disconnect() {
        // Sets closed and closes the streams and socket; the ReadThread checks closed before each
        // read and stops looping once it sees it set.
        connection.close();
    }
}
