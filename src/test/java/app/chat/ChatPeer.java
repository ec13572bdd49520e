/*
 * A second chat member for tests, on its own socket to the proxy server on localhost. A daemon
 * thread reads messages into a queue until the stream fails. The constructor sends a joinChat
 * request and returns only once a JOIN_CHAT_TYPE reply arrives. next then waits for messages of
 * one type and drops the others.
 */
package app.chat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: another phone in a chat group, talking to the proxy stand-in directly. */
public class ChatPeer {
    private final Socket socket;
    private final DataOutputStream output;
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    public final String nickname;

    public ChatPeer(String group, String nickname) throws Exception {
        this.nickname = nickname;
        socket = new Socket("127.0.0.1", ProxyServer.PORT);
        output = new DataOutputStream(socket.getOutputStream());
        DataInputStream input = new DataInputStream(socket.getInputStream());
        // The loop ends quietly on IOException, as when close shuts the socket.
        Thread reader = new Thread(() -> {
            try {
                while (true)
                    received.add(Message.read(input));
            } catch (IOException e) {
            }
        });
        // A daemon thread cannot keep the test JVM running.
        reader.setDaemon(true);
        reader.start();
        send(Message.REQUEST, Message.JOIN_CHAT, Message.TYPE, "public", Message.GROUP_NAME, group,
                Message.NICKNAME, nickname);
        next(Message.JOIN_CHAT_TYPE);
    }

    /** Sends a message of name and value pairs. */
    public synchronized void send(String... pairs) throws IOException {
        // Pairs alternate name and value; an odd last name is dropped by the integer division.
        // Every element is in the proxy namespace.
        Element[] elements = new Element[pairs.length / 2];
        for (int i = 0; i < elements.length; i++)
            elements[i] = new Element(pairs[2 * i], pairs[2 * i + 1].getBytes(), Message.PROXY, null);
        new Message(elements).write(output);
    }

    public void say(String destination, String text, String emoticon) throws IOException {
        send(Message.REQUEST, Message.SEND_CHAT, Message.DESTINATION_NAME, destination, Message.DESTINATION_TYPE,
                "public", Message.MESSAGE_TYPE, Message.CHAT, Message.JXTA_TALK_SENDER_NAME, nickname,
                Message.JXTA_TALK_SENDER_MESSAGE, text, Message.JXTA_EMOTIC, emoticon);
    }

    /** The next message of that type received, skipping others. */
    public Message next(String type) throws InterruptedException {
        while (true) {
            // Each poll waits up to 10 seconds, and the wait starts over after every skipped
            // message.
            Message message = received.poll(10, TimeUnit.SECONDS);
            if (message == null)
                throw new AssertionError(nickname + " got no " + type);
            // A message with no MESSAGE_TYPE value never matches and is dropped.
            if (type.equals(message.getValue(Message.MESSAGE_TYPE)))
                return message;
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
