/*
 * Opens the server socket on a new thread, stores its streams on the shared ChatConnection, then
 * starts reading.
 */
package app.chat;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Opens the socket to the chat server, then starts reading from it.
 */
class ConnectThread extends Thread{
private final ChatConnection con;

    ConnectThread(ChatConnection con){
        this.con=con;
    }

    public synchronized void run(){
        try{
            con.socket = (SocketConnection) Connector.open(
                "socket://"+ChatConnection.SERVER_HOST+":"+ChatConnection.SERVER_PORT);
            con.input=con.socket.openDataInputStream();
            con.output=con.socket.openDataOutputStream();
            // Must be cleared before startReading, since the ReadThread loop runs only while
            // closed is false; if opening fails, closed and connected keep their old values.
            con.closed=false;
            con.startReading();
            con.client.connected=true;
        }catch(Exception ex){
            ex.printStackTrace();
            }
    }
}
