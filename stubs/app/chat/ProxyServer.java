/*
 * Stand-in for the proxy server, which can't be had here: it shares one folder of this machine
 * under a computer name and a password, sends its listings and files in blocks, and relays chat
 * between the phones joined to a group. Run on the JVM; listens on port 15000.
 */
package app.chat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.chat2.LicenceServer;

public class ProxyServer {
    public static final int PORT = 15000;
    public static final int BLOCK_SIZE = 4096;

    private final String computerName;
    private final String password;
    private final File folder;
    private final ServerSocket serverSocket;
    /** Chat groups by name: the members by nickname, in joining order. */
    private final Map<String, Map<String, Peer>> groups = new HashMap<>();
    private final List<Socket> connections = new ArrayList<>();
    private int nextKey = 1;

    public ProxyServer(String computerName, String password, File folder) throws IOException {
        this.computerName = computerName;
        this.password = password;
        this.folder = folder;
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts the proxy and the licence server stand-in: computer name, password, folder. */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: ProxyServer <computer name> <password> <shared folder>");
            System.exit(2);
        }
        LicenceServer.start();
        new ProxyServer(args[0], args[1], new File(args[2])).start();
        System.out.println("Proxy stand-in on port " + PORT + ", licence stand-in on port " + LicenceServer.PORT);
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    synchronized (connections) {
                        connections.add(socket);
                    }
                    new Peer(socket).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
    }

    /** Stops listening and drops every connection, as a PC turned off. */
    public void close() throws IOException {
        serverSocket.close();
        synchronized (connections) {
            for (Socket socket : connections)
                socket.close();
        }
    }

    static Element element(String name, String value) {
        return new Element(name, value.getBytes(), null, null);
    }

    /** One phone's connection. */
    class Peer extends Thread {
        private final Socket socket;
        private final DataOutputStream output;
        private final Map<String, byte[][]> transfers = new HashMap<>();
        private String group;
        private String nickname;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            output = new DataOutputStream(socket.getOutputStream());
            setDaemon(true);
        }

        public void run() {
            try {
                DataInputStream input = new DataInputStream(socket.getInputStream());
                while (true)
                    handle(Message.read(input));
            } catch (IOException e) {
                leaveChat();
            }
        }

        void send(Element... elements) {
            send(new Message(elements));
        }

        synchronized void send(Message message) {
            try {
                message.write(output);
                output.flush();
            } catch (IOException e) {
                System.err.println("proxy: cannot send to " + nickname + ": " + e);
            }
        }

        private void handle(Message m) throws IOException {
            String request = m.getValue(Message.REQUEST);
            if (Message.JOIN_FILE_SHARING.equals(request)) {
                boolean ok = computerName.equals(m.getValue(Message.GROUP_NAME))
                        && password.equals(m.getValue(Message.PASSWORD));
                send(element(Message.MESSAGE_TYPE, Message.JOIN_FS),
                        element(Message.RESPONSE, ok ? Message.SUCCESS_LOGIN : "error_login"),
                        element(Message.REQUEST_ID, ok ? computerName : ""));
            } else if (Message.SEND_FILE_SHARING.equals(request)) {
                send(element(Message.MESSAGE_TYPE, Message.SEND_FS), element(Message.RESPONSE, Message.SUCCESS));
                fileSharing(m);
            } else if (Message.JOIN_CHAT.equals(request)) {
                joinChat(m.getValue(Message.GROUP_NAME), m.getValue(Message.NICKNAME));
            } else if (Message.SEND_CHAT.equals(request)) {
                sendChat(m);
            } else if (Message.CLOSE_CHAT.equals(request)) {
                send(element(Message.MESSAGE_TYPE, Message.RESPONSE_CLOSE_CHAT), element(Message.RESPONSE, Message.SUCCESS));
                leaveChat();
            }
        }

        private void fileSharing(Message m) throws IOException {
            String type = m.getValue(Message.MESSAGE_TYPE);
            String key = m.getValue(Message.FILE_KEY);
            if (Message.DIR.equals(type)) {
                File dir = file(m.getValue(Message.PATH_DIR));
                File[] children = dir.listFiles();
                if (children == null)
                    children = new File[0];
                Arrays.sort(children);
                StringBuilder dirs = new StringBuilder(), files = new StringBuilder();
                int numDirs = 0, numFiles = 0;
                for (File child : children) {
                    if (child.isDirectory()) {
                        dirs.append(child.getName()).append('*');
                        numDirs++;
                    } else {
                        files.append(child.getName()).append('*');
                        numFiles++;
                    }
                }
                send(element(Message.MESSAGE_TYPE, Message.DIR_REQUEST), element(Message.DIRS_BLOCK, dirs.toString()),
                        element(Message.FILES_BLOCK, files.toString()),
                        element(Message.NUM_DIRS_BLOCK, Integer.toString(numDirs)),
                        element(Message.NUM_FILES_BLOCK, Integer.toString(numFiles)));
            } else if (Message.FILE.equals(type)) {
                File file = file(m.getValue(Message.PATH_FILE));
                byte[] data = Files.readAllBytes(file.toPath());
                byte[][] blocks = new byte[Math.max(1, (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE)][];
                for (int i = 0; i < blocks.length; i++)
                    blocks[i] = Arrays.copyOfRange(data, i * BLOCK_SIZE, Math.min(data.length, (i + 1) * BLOCK_SIZE));
                synchronized (ProxyServer.this) {
                    key = "key" + nextKey++;
                }
                transfers.put(key, blocks);
                sendBlock(key, file.getName(), data.length, blocks, 0);
            } else if (Message.FILE_REQUEST.equals(type) && transfers.containsKey(key)) {
                if ("1".equals(m.getValue(Message.ACK))) {
                    transfers.remove(key);
                    return;
                }
                byte[][] blocks = transfers.get(key);
                String blockIn = m.getValue(Message.BLOCK_IN);
                int size = 0;
                for (byte[] block : blocks)
                    size += block.length;
                for (int i = 0; i < blocks.length; i++)
                    if (i >= blockIn.length() || blockIn.charAt(i) == '0')
                        sendBlock(key, m.getValue(Message.FILE_NAME), size, blocks, i);
                send(element(Message.MESSAGE_TYPE, Message.END), element(Message.FILE_KEY, key));
            } else if (Message.FILE_CANCEL.equals(type)) {
                transfers.remove(key);
            }
        }

        private void sendBlock(String key, String name, int size, byte[][] blocks, int index) {
            send(element(Message.MESSAGE_TYPE, Message.FILE), element("FileSize", Integer.toString(size)),
                    element(Message.FILE_KEY, key), element(Message.FILE_NAME, name),
                    element("TotalBlocks", Integer.toString(blocks.length)),
                    element("BlockSize", Integer.toString(BLOCK_SIZE)), element("BlockNum", Integer.toString(index)),
                    new Element("DataBlock", blocks[index], null, null));
        }

        /** A path of the phone's, "a\b\" or "a\b\name\", within the shared folder. */
        private File file(String path) {
            File file = folder;
            for (String part : path.split("\\\\"))
                if (!part.isEmpty())
                    file = new File(file, part);
            return file;
        }

        private void joinChat(String groupName, String nick) {
            String error = null;
            List<Peer> others;
            synchronized (groups) {
                Map<String, Peer> members = groups.get(groupName);
                if (groupName == null || groupName.isEmpty())
                    error = Message.ERROR_GROUP_NAME;
                else if (members != null && members.containsKey(nick))
                    error = Message.ERROR_NICK_NAME;
                if (error != null) {
                    send(element(Message.MESSAGE_TYPE, Message.JOIN_CHAT_TYPE), element(Message.RESPONSE, error));
                    return;
                }
                leaveChat();
                members = groups.computeIfAbsent(groupName, g -> new LinkedHashMap<>());
                others = new ArrayList<>(members.values());
                List<Element> reply = new ArrayList<>();
                reply.add(element(Message.MESSAGE_TYPE, Message.JOIN_CHAT_TYPE));
                reply.add(element(Message.RESPONSE, Message.SUCCESS));
                for (String member : members.keySet())
                    reply.add(element(Message.CHATTER, member));
                send(new Message(reply.toArray(new Element[0])));
                members.put(nick, this);
                group = groupName;
                nickname = nick;
            }
            broadcast(others, "1");
        }

        private void sendChat(Message m) {
            String destination = m.getValue(Message.DESTINATION_NAME);
            Element[] chat = new Element[m.size() - 3];
            for (int i = 3; i < m.size(); i++)
                chat[i - 3] = m.getElement(i);
            List<Peer> recipients = new ArrayList<>();
            synchronized (groups) {
                Map<String, Peer> members = groups.get(group);
                if (members != null) {
                    if (destination.equals(group))
                        recipients.addAll(members.values());
                    else if (members.containsKey(destination))
                        recipients.add(members.get(destination));
                }
            }
            for (Peer peer : recipients)
                peer.send(new Message(chat));
            send(element(Message.MESSAGE_TYPE, Message.SEND_CHAT_TYPE), element(Message.RESPONSE, Message.SUCCESS));
        }

        /** Takes this peer out of its group and tells the others. */
        private void leaveChat() {
            List<Peer> others;
            synchronized (groups) {
                Map<String, Peer> members = group == null ? null : groups.get(group);
                if (members == null || members.remove(nickname) == null)
                    return;
                others = new ArrayList<>(members.values());
            }
            broadcast(others, "2");
            group = null;
        }

        private void broadcast(List<Peer> peers, String state) {
            for (Peer peer : peers)
                peer.send(element(Message.MESSAGE_TYPE, Message.BROADCAST), element(Message.CHATTER_NAME, nickname),
                        element(Message.CHATTER_STATE, state));
        }
    }
}
