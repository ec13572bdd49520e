package app.chat;

class SendThread extends Thread{
    private final ChatConnection con;
    SendThread(ChatConnection con){
        this.con=con;
    }

    public synchronized void run(){
        try{
            System.out.println ("mensaje enviado");
            // Reads pendingMessage only now; any failure is just printed. One thread writes at a
            // time, or two messages' bytes would interleave on the stream.
            synchronized(con){
                con.pendingMessage.write(con.output);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            }
    }
}
