package app.chat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

import view.Imoka;

/**
 * Socket connection to the chat server; connecting, reading and
 * sending each run on their own thread.
 */
public class ChatConnection {
    /**
     * The servers' host, set by the "server.host" property where the host has one; ConnectThread
     * and LicenceActivationForm open their addresses with it.
     */
    public static final String SERVER_HOST=System.getProperty("server.host")!=null
        ?System.getProperty("server.host"):"203.0.113.10";
    static final String SERVER_PORT="15000";
    DataInputStream input;
    
    DataOutputStream output;
    ChatClient client;
    Imoka view;
    Message pendingMessage=null;
    private ServerSocketConnection serverSocket;
    SocketConnection socket=null;
    boolean closed;
    
    public ChatConnection(ChatClient owner,Imoka iMOKA){
        // Stays true until ConnectThread has opened the streams; the reading loop only runs while
        // it is false.
        closed=true;
        this.client=owner;
        this.view=iMOKA;
    }

    public void connect(){
        new ConnectThread(this).start();
    }
    
    public void startReading(){
        new ReadThread(this).start();
    }
    
    public void close(){
        try{
            // Set before the streams are closed so the reading loop stops instead of reading
            // again.
            closed=true;
            if(input!=null)input.close();
            if(output!=null) output.close();       
            if(socket!=null)  socket.close();
            if(serverSocket!=null)  serverSocket.close();
        }catch(IOException ex){}
    }
    /**
     * Each call starts its own thread, which writes the message that pendingMessage holds when that
     * thread is made.
     */
    public void sendMessage(Message msg){
        this.pendingMessage=msg;
        new SendThread(this).start();
    }
}
