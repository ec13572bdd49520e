package app.chat;

import java.io.IOException;

/**
 * Reads messages from the server until the connection is closed;
 * when reading fails it closes the connection and tells the user.
 */
class ReadThread extends Thread{

    private final ChatConnection con;

    ReadThread(ChatConnection con){
        this.con=con;
    }

    public synchronized void run(){
        try{
            // Each pass blocks until a whole message arrives; a bad header, a version mismatch or
            // the end of the stream ends up in the catch below.
            while(con.closed==false){
                Message message=Message.read(con.input);
                //Client takes this message domain object
                con.client.receive(message);
            }
        } catch(IOException ex)
        {
            System.out.println ("Conexión con el servidor terminada");
                    // Closes the connection and marks the client and view disconnected before
                    // alerting the user.
                    con.close();
                    con.client.connected=false;
                    con.view.fileBrowser.setConnected(false);
                    con.view.showAlert("::iMOKA Project::", "Disconnected from iMOKA Network, may be remote PC was turned off or your connection was broken up! ",0, con.view.mainMenu);
        }
        }

}
