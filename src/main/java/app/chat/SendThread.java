package app.chat;

class SendThread extends Thread{
    private final ChatConnection con;
    private final Message msg;
    SendThread(ChatConnection con){
        this.con=con;
        this.msg=con.pendingMessage;
    }

    public synchronized void run(){
        try{
            System.out.println ("mensaje enviado");
            // Writes the pendingMessage taken when the thread was made; any failure is just printed.
            // One thread writes at a time, or two messages' bytes would interleave on the stream.
            synchronized(con){
                msg.write(con.output);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            }
    }
}
