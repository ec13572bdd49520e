/*
 * Runs a client's file-sharing and chat session over a ChatClient. Outgoing requests (join,
 * directory listing, file fetch, block request, chat text, cancel) are built as Messages of named
 * Elements. Replies come in through dispatchMessage, which routes on the "MessageType" value to
 * one handler per type. A download is driven by currentTransfer: sendFile asks for a path, the
 * first FILE reply creates the FileTransfer, later FILE replies each store a block, and FILE_REQ
 * messages carry a bitmap of the blocks received so far. checkTimeouts must be called periodically
 * to resend or give up, and it shares the flags and timestamps with the synchronized transfer
 * handlers.
 */
package app.chat2;

import java.io.IOException;

import app.chat.ChatClient;
import app.chat.Element;
import app.chat.Message;
import view.Imoka;
import view.ProgressForm;

public class FileShareSession {
	/**
	 * Values kept in chatRoomType and sent with chat and close requests; handleJoinChat picks one
	 * depending on whether the main menu reports a public room.
	 */
	public static final String PRIVATE_CHAT_MODE = "private";
	public static final String PUBLIC_CHAT_MODE = "public";
	public Imoka imokaApp;
	private ChatClient messageSender;
	private String serviceName;
	private String destinationChat;
	private String chatRoomType;
	private ProgressForm statusView;
	public String nickName;
	/**
	 * Static, so every session shares it; it is empty until a joinFS reply supplies a "requestId"
	 * element, and every sendFileSharing call passes it.
	 */
	public static String requestId = "";
	/**
	 * Set by sendFile and cleared when the first FILE block arrives or the state is reset.
	 */
	boolean transferInProgress;
	/**
	 * Set after each FILE_REQ is sent successfully; while set, checkTimeouts resends the request
	 * once 30000 ms pass without a new one.
	 */
	boolean requestPending;
	public FileTransfer currentTransfer;
	/**
	 * Set by sendFile and cleared on completion or reset; while set, checkTimeouts cancels the
	 * transfer after timeoutMillis without a FILE or END message.
	 */
	boolean transferStarted;
	int retryCount = 0;
	/**
	 * All three timestamps hold System.currentTimeMillis() values that checkTimeouts compares
	 * against 30000 ms or timeoutMillis.
	 */
	long lastSendTime;
	long lastRequestTime;
	long lastActivityTime;
	/**
	 * Idle limit for a started transfer; the constructor sets 5 * 60000 = 300000 ms, which is five
	 * minutes.
	 */
	public int timeoutMillis;

	/**
	 * serviceName, destinationChat and chatRoomType stay null until a join, setDestinationChat or
	 * a joinChat reply fills them in; the ChatClient is handed this session.
	 */
	public FileShareSession(Imoka midlet) {
		transferInProgress = false;
		requestPending = false;
		transferStarted = false;
		timeoutMillis = 5 * 60000;
		serviceName = null;
		destinationChat = null;
		chatRoomType = null;
		this.imokaApp = midlet;
		statusView = new ProgressForm(midlet);
		messageSender = new ChatClient(this, midlet);
	}

	/**
	 * Any IOException or IllegalArgumentException from the send is swallowed, so the caller never
	 * learns whether it went out.
	 */
	public void pingServer() {
		try {
			messageSender.sendCancel();
		} catch (IllegalArgumentException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Does nothing while no FileTransfer exists.
	 */
	public synchronized void checkTimeouts() {
		if (currentTransfer != null) {
			if (transferInProgress
					&& (System.currentTimeMillis() - lastSendTime) > 30000) {
				lastSendTime = System.currentTimeMillis();
				imokaApp.fileBrowser.openFile();
				Imoka.logError("RESENDING FIRSTBLOCK");
			}
			// lastRequestTime is refreshed by each FILE or END message and each successful send,
			// so the whole bitmap is resent only after 30 s of silence.
			if (requestPending
					&& (System.currentTimeMillis() - lastRequestTime) > 30000) {
				sendBlockRequest();
				Imoka.logError("RESENDING REQ");
			}
			// Example: with timeoutMillis at 300000, a transfer whose last FILE or END arrived
			// 300001 ms ago is cancelled. cancelFileTransfer resets the state only when its send
			// succeeds, so the next line still drops the transfer if the send fails.
			if (transferStarted
					&& (System.currentTimeMillis() - lastActivityTime) > timeoutMillis) {
				Imoka.logError("*******EL TIEMPO DE VIDA DEL ARCHIVO HA EXPIRADO");
				cancelFileTransfer(currentTransfer.fileKey);
				currentTransfer = null;
			}
		}
	}

	/**
	 * Returns false if the send throws anything; the app shuts down only later, when a
	 * responseCloseChat reply reports success.
	 */
	public boolean closeSession() {
		try {
			messageSender.sendCloseChat(chatRoomType);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * When an element name repeats, the last value wins. State "1" adds the chatter to the chat
	 * service with the flag false, state "2" removes it, and other states change nothing; the
	 * method always returns true.
	 */
	private boolean handleBroadcast(Message msg) {
	        String elementName = null;
		    String elementData = null;
		    String chatterName = null,chatterState = null;
		    Element el = null; 
		    for (int i=0; i < msg.size(); i++) {
		     el = msg.getElement(i);
		     elementName = el.getName();
		     elementData = new String(el.getData());
		    Imoka.logError(i+"  elementName: "+elementName);
		    Imoka.logError("elementData: "+elementData);
		     if ("ChatterState".equals(elementName)){
		      chatterState = elementData;
		     } 
		     else if("ChatterName".equals(elementName)) {
		      chatterName = elementData;
		     }
		      
		    }
		    //--------Usuario que entra--------
		    if(chatterState.equals("1")){
		    	imokaApp.chatService.addChater(chatterName, false);
		    	
		    } else if(chatterState.equals("2")){
		    	
		    	imokaApp.chatService.removeChater(chatterName);
		    }
		    
		    
		  return true;
	}
	/**
	 * Any of the three elements that is missing reaches showMessage as null.
	 */
	private boolean handleChat(Message msg) {
        String elementName = null;
	    String elementData = null;
	    String name = null;
	    String message = null;
	    String emotic = null;
	    Element el = null; 
	    for (int i=0; i < msg.size(); i++) {
	     el = msg.getElement(i);
	     elementName = el.getName();
	     elementData = new String(el.getData());
	     Imoka.logError(i+"  elementName: "+elementName);
	     Imoka.logError("elementData: "+elementData);
	     if ("JxtaTalkSenderName".equals(elementName)){
	      name = elementData;
	     } 
	     else if("JxtaTalkSenderMessage".equals(elementName)) {
	      message = elementData;
	     }
	     else if("JxtaEmotic".equals(elementName)) {
		      emotic = elementData;
		     }
	      
	    }
	    imokaApp.chatService.showMessage(name, message,emotic);
	    
	  return true;
}
	
	
	
	
	
	
	
	

	/**
	 * The counts arrive as decimal text; a non-numeric count makes Integer.parseInt throw
	 * NumberFormatException out through dispatchMessage.
	 */
	private boolean handleDirRequest(Message msg) {
		String elementName = null;
		String elementData = null;
		String dirsBlock = null;
		String filesBlock = null;
		Element el = null;
		int numFiles = 0;
		int numDirs = 0;
		for (int i = 0; i < msg.size(); i++) {
			el = msg.getElement(i);
			elementName = el.getName();
			elementData = new String(el.getData());
			Imoka.logError(i + "  elementName: " + elementName);
			Imoka.logError("elementData: " + elementData);
			if ("DirsBlock".equals(elementName)) {
				dirsBlock = elementData;
			} else if ("FilesBlock".equals(elementName)) {
				filesBlock = elementData;
			} else if ("NumFilesBlock".equals(elementName)) {
				numFiles = Integer.parseInt(elementData);
			} else if ("NumDirsBlock".equals(elementName)) {
				numDirs = Integer.parseInt(elementData);
			}
		}
		// The split names replace the browser listing, and the progress view is reset once the
		// reply has been handled.
		String[] fileNames = buildFileList(dirsBlock, filesBlock, numFiles,
				numDirs);
		this.imokaApp.fileBrowser.refreshListing(fileNames);
		this.statusView.resetProgress();
		return true;
	}

	/**
	 * Both timestamps are refreshed before the key is checked, so even an END for another file
	 * postpones the resend and expiry checks in checkTimeouts.
	 */
	private synchronized boolean handleEnd(Message msg) {
		lastActivityTime = System.currentTimeMillis();
		lastRequestTime = System.currentTimeMillis();
		String elementName = null;
		String elementData = null;
		String fileKey = null;
		Element el = null;
		for (int i = 0; i < msg.size(); i++) {
			el = msg.getElement(i);
			elementName = el.getName();
			elementData = new String(el.getData());
			Imoka.logError(i + "  elementName: " + elementName);
			Imoka.logError("elementData: " + elementData);
			if ("FileKey".equals(elementName)) {
				fileKey = elementData;
				// Only the first FileKey element counts.
				break;
			}
		}
		// A FILE_REQ is sent only when the key matches the current transfer; with no transfer the
		// message is ignored.
		if (currentTransfer != null) {
			if (currentTransfer.fileKey.equals(fileKey)) {
				sendBlockRequest();
			}
		}
		return true;
	}

	/**
	 * Synchronized with checkTimeouts and the other transfer methods, so the flags and
	 * currentTransfer change under one lock.
	 */
	private synchronized boolean handleFileBlock(Message msg) {
		lastActivityTime = System.currentTimeMillis();
		boolean transferComplete = false;
		boolean firstBlock = false;
		// A null currentTransfer marks the first block after sendFile. That message also carries
		// the header from which the FileTransfer and the total size are read.
		if (currentTransfer == null) {
			transferInProgress = false;
			Imoka.logError("MESSAGETYPE FILE_INIT");
			currentTransfer = new FileTransfer(msg);
			statusView.setTotal(Integer.toString(currentTransfer.fileSize));
			firstBlock = true;
			// If allocateBuffer reports no room, the user is alerted, the server is told to
			// cancel, and nothing is stored; true is still returned, so the message counts as
			// handled.
			if (!currentTransfer.allocateBuffer()) {

				this.imokaApp
						.showAlert(
								"ERROR",
								"There're not enough memory space,you should delete some files",
								0, this.imokaApp.fileBrowser);
				cancelFileTransfer(currentTransfer.fileKey);
				currentTransfer = null;
				return true;
			}
		} else {
			currentTransfer.parseHeader(msg);
		}
		// storeBlock reports whether the file is now complete, and bytesWritten feeds the progress
		// view.
		transferComplete = currentTransfer.storeBlock();
		lastRequestTime = System.currentTimeMillis();
		statusView.setTransferred(Integer.toString(currentTransfer.bytesWritten));
		// After the first block, a FILE_REQ with the received-block bitmap asks for the rest.
		if (firstBlock) {
			sendBlockRequest();
		}
		// A final FILE_REQ goes out with the current bitmap and Ack status. requestPending is
		// cleared after it because sendBlockRequest sets it. The buffer is then saved under
		// fileName before the transfer is dropped.
		if (transferComplete) {
			sendBlockRequest();
			requestPending = false;
			transferStarted = false;
			this.imokaApp.fileBrowser.saveFile(currentTransfer.fileBuffer,
					currentTransfer.fileName);
			this.statusView.resetProgress();
			currentTransfer = null;
		}
		return true;
	}

	/**
	 * Matching is case-sensitive. Null or unknown types return false. Otherwise the handler's
	 * result is returned: handleJoinChat always gives false, handleSendFile gives true only on
	 * "success", and the rest give true.
	 */
	public boolean dispatchMessage(Message msg) {
		boolean handled = false;
		String messageType = msg.getValue("MessageType");
		System.out.println("MessageType  " + messageType);
		if (messageType != null) {
			if (messageType.equals("FILE")) {
				Imoka.logError("MESSAGETYPE FILE");
				handled = handleFileBlock(msg);
			} else if (messageType.equals("END")) {
				Imoka.logError("MESSAGETYPE END");
				handled = handleEnd(msg);
			} else if (messageType.equals("DIR_REQ")) {
				Imoka.logError("MESSAGETYPE DIR");
				handled = handleDirRequest(msg);
			} else if (messageType.equals("joinFS")) {
				Imoka.logError("RESPONSE_JOIN_FILESHARING");
				handled = handleJoinFileSharing(msg);
			} else if (messageType.equals("sendFS")) {
				Imoka.logError("RESPONSE_SEND_FILE_SHARING");
				handled = handleSendFile(msg);
			} else if (messageType.equals("CHAT")) {
				Imoka.logError("MESSAGETYPE CHAT");
				handled = handleChat(msg);
			} else if (messageType.equals("Broadcast")) {
				Imoka.logError("MESSAGETYPE BROADCAST");
				handled = handleBroadcast(msg);
			} else if (messageType.equals("joinChat")) {
				Imoka.logError("RESPONSE_JOIN_CHAT");
				handled = handleJoinChat(msg);
			} else if (messageType.equals("sendChat")) {
				Imoka.logError("RESPONSE_SEND_CHAT");
				handled = handleSendChat(msg);
			} else if (messageType.equals("responseCloseChat")) {
				Imoka.logError("RESPONSE_SEND_CHAT");
				handled = handleCloseChat(msg);
			}
		}
		return handled;
		
	}

	/**
	 * Only a "success" response destroys the app; any other value leaves it running.
	 */
	public boolean handleCloseChat(Message msg) {
		String response = msg.getValue("response");
		if (response.equals("success")) {
			this.imokaApp.destroyApp(true);
		}
		return true;
	}

	/**
	 * On success the room type is recorded, the group name is added with the flag true, each
	 * "chatter" element is added with false, and the chat screen is shown. Otherwise the response
	 * text is shown as an alert. Both paths return false.
	 */
	public boolean handleJoinChat(Message msg) {
		String elementName = null;
		String elementData = null;
		Element el = null;
		String response = msg.getValue("response");
		System.out.println("Response : " + response);
		if (response.equals("success")) {
			if (this.imokaApp.mainMenu.isPublicRoom())
				this.chatRoomType = PUBLIC_CHAT_MODE;
			else
				this.chatRoomType = PRIVATE_CHAT_MODE;
			this.imokaApp.chatService.addChater(this.imokaApp.mainMenu.groupName, true);
			for (int i = 0; i < msg.size(); i++) {
				el = msg.getElement(i);
				elementName = el.getName();
				elementData = new String(el.getData());
				Imoka.logError(i + "  elementName: " + elementName);
				Imoka.logError("elementData: " + elementData);
				if ("chatter".equals(elementName)) {
					this.imokaApp.chatService.addChater(elementData, false);
				} 
			}
			this.imokaApp.setScreen(this.imokaApp.chatService);
			this.statusView.resetProgress();
		} else {
			this.imokaApp.showAlert("ERROR", response, 0,
					this.imokaApp.mainMenu.returnScreen);
			this.statusView.resetProgress();
		}
		return false;

	}

	/**
	 * requestId goes into the shared static field. On "success_login" a DIR request with an empty
	 * path is sent; any other response shows an alert.
	 */
	public boolean handleJoinFileSharing(Message msg) {
		String elementName = null;
		String elementData = null;
		String response = null;
		Element el = null;
		for (int i = 0; i < msg.size(); i++) {
			el = msg.getElement(i);
			elementName = el.getName();
			elementData = new String(el.getData());
			Imoka.logError(i + "  elementName: " + elementName);
			Imoka.logError("elementData: " + elementData);
			if ("response".equals(elementName)){
				response = elementData;
			}else if ("requestId".equals(elementName))
				requestId = elementData;
		}
		if (response.equals("success_login")) {
			requestDirectory("");
		} else {
			this.imokaApp.showAlert("Error joining to iMOKA Network",
					"Check your password or computerName", 0,
					this.imokaApp.mainMenu.returnScreen);
		}
		return true;
	}
	
	/**
	 * Returns true whatever the response is, and has no other effect.
	 */
	public boolean handleSendChat(Message msg) {
		String response = msg.getValue("response");
		if (response.equals("success")) {
			
		}
		return true;
	}
	
	/**
	 * If "response" repeats, the last value decides; true is returned only when it equals
	 * "success".
	 */
	public boolean handleSendFile(Message msg) {
		boolean delivered = false;
		String elementName = null;
		String elementData = null;
		String response = null;
		Element el = null;
		for (int i = 0; i < msg.size(); i++) {
			el = msg.getElement(i);
			elementName = el.getName();
			elementData = new String(el.getData());
			Imoka.logError(i + "  elementName: " + elementName);
			Imoka.logError("elementData: " + elementData);
			if ("response".equals(elementName))
				response = elementData;
		}
		if (response.equals("success")) {
			System.out.println("Mensaje entregado");
			delivered = true;
		} else {
			delivered = false;
		}
		return delivered;
	}

	/**
	 * The join result arrives later as a joinChat message through dispatchMessage. Exceptions are
	 * only printed, so the caller gets no signal of a failure here.
	 */
	public void startChat(String chatType, String groupName, String nick) {
		Imoka.logError("nickName :" + nick);
		this.nickName = nick;
		this.serviceName = groupName;
		
		statusView.showProgress(0, this.serviceName);
		try {
			messageSender.joinChat(chatType, groupName, nick);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * The browser is marked connected only when connect returns without throwing.
	 */
	public void connect(){
		try {
			messageSender.connect();
			this.imokaApp.fileBrowser.setConnected(true);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	/**
	 * serviceName is stored before sending because every later sendFileSharing call addresses it.
	 */
	public void joinSession(String serviceName, String password) {
		this.serviceName = serviceName;
		statusView.showProgress(0, this.serviceName);
		try {
			messageSender.joinFileSharing(serviceName, password);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null key falls back to the current transfer's key. If there is neither a key nor a
	 * transfer, fileKey.getBytes() throws NullPointerException inside the try, where it is caught
	 * and printed.
	 */
	public synchronized void cancelFileTransfer(String fileKey) {

		if (fileKey == null) {
			if (currentTransfer != null) {
				fileKey = currentTransfer.fileKey;
			}
		}
		try {
			Element[] el = { new Element("MessageType",
					"FILE_CANCEL".getBytes(), null, null),
					new Element("FileKey", fileKey.getBytes(), null, null) };
			Message msg = new Message(el);
			messageSender.sendFileSharing(serviceName,
					requestId, msg);
			// The state is cleared only after the FILE_CANCEL send succeeds.
			resetTransferState();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The element names match the ones handleChat reads. destinationChat and chatRoomType must
	 * already be set by setDestinationChat and a joinChat reply.
	 */
	public boolean sendChatMessage(String msg, String emotic) {
		Imoka.logError("nickName :" + nickName);
		Imoka.logError("msg :" + msg);
		Imoka.logError("emotic :" + emotic);
		Imoka.logError("destinationChat :" + destinationChat);
		Imoka.logError("chatRoomType :" + chatRoomType);
		Element[] el = {
				new Element("MessageType", "CHAT".getBytes(), null, null),
				new Element("JxtaTalkSenderName", nickName.getBytes(), null,
						null),
				new Element("JxtaTalkSenderMessage", msg.getBytes(), null, null),
				new Element("JxtaEmotic", emotic.getBytes(), null, null), };
		Message message = new Message(el);
		try {
			messageSender.sendChat(destinationChat, chatRoomType, message);
			return true;
		} catch (Exception e) {
			// A failed send shows an alert over the chat screen and returns false.
			this.imokaApp.showAlert("Send", "Error sending message: "
					+ e.getMessage(), 0,
					this.imokaApp.chatService);
			return false;
		}
	}

	/**
	 * A true result only means the request was sent; the listing arrives later through
	 * dispatchMessage.
	 */
	public boolean requestDirectory(String dirPath) {
		Element[] el = { new Element("MessageType", "DIR".getBytes(), null,
				null), new Element("PathDir", dirPath.getBytes(), null, null) };
		System.out.println("******* lo que mando a pedir: " + dirPath);
		Message msg = new Message(el);
		try {
			messageSender.sendFileSharing(serviceName,
					requestId, msg);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Only after a successful send are the flags armed and the timestamps set. currentTransfer is
	 * cleared so the next FILE message starts a new transfer; on an exception nothing changes and
	 * false is returned.
	 */
	public synchronized boolean sendFile(String filePath) {
		Imoka.logError("serviceName: " + serviceName);
		Element[] el = { new Element("MessageType", "FILE".getBytes(), null,
				null), new Element("PathFile", filePath.getBytes(), null, null) };
		Message msg = new Message(el);
		try {
			messageSender.sendFileSharing(serviceName,
					requestId, msg);
			transferStarted = true;
			lastActivityTime = System.currentTimeMillis();
			transferInProgress = true;
			lastSendTime = System.currentTimeMillis();
			currentTransfer = null;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds one character per block, for example blockReceived {true, false, true} gives "101".
	 * currentTransfer must be non-null; every caller shown checks this while holding the session
	 * lock.
	 */
	public void sendBlockRequest() {
		String blocksReq = "";
		for (int i = 0; i < currentTransfer.blockReceived.length; i++) {
			if (currentTransfer.blockReceived[i]) {
				blocksReq += "1";
			} else {
				blocksReq += "0";
			}
		}
		Imoka.logError("blocksReq: " + blocksReq);
		try {
			Element[] el = {
					new Element("MessageType", "FILE_REQ".getBytes(), null,
							null),
					new Element("FileKey", currentTransfer.fileKey.getBytes(),
							null, null),
					new Element("FileName", currentTransfer.fileName.getBytes(),
							null, null),
					new Element("BlockIn", blocksReq.getBytes(), null, null),
					new Element("Ack", currentTransfer.transferStatus.getBytes(),
							null, null) };
			Message msg = new Message(el);
			Imoka.logError("SENDING REQ ");
			messageSender.sendFileSharing(serviceName,
					requestId, msg);
			// Armed only after a successful send, so checkTimeouts retries from this moment.
			requestPending = true;
			lastRequestTime = System.currentTimeMillis();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Splits the '*'-terminated directory and file blocks into entries
	// prefixed with "di*" or "fi*".
	private String[] buildFileList(String dirsBlock, String filesBlock,
			int numFiles, int numDirs) {
		String dirBlock = dirsBlock;
		String fileBlock = filesBlock;
		String dirItem = "di*";
		String fileItem = "fi*";
		// The array is sized from the announced counts; if a block has fewer '*' entries than its
		// count, the slots at the end stay null.
		String[] result = new String[numFiles + numDirs];
		int n = 0;
		if (numDirs > 0) {
			// Example: dirsBlock "a*b*" with numDirs 2 gives "di*a" and "di*b", and text after the
			// last '*' is dropped. A block whose count is zero is never read, so it may be null.
			while (dirBlock.indexOf("*") >= 0) {
				result[n] = dirItem
						+ dirBlock.substring(0, dirBlock.indexOf("*"));
				dirBlock = dirBlock.substring(dirBlock.indexOf("*")
						+ ("*").length(), dirBlock.length());
				n++;
			}
		}
		if (numFiles > 0) {
			while (fileBlock.indexOf("*") >= 0) {
				result[n] = fileItem
						+ fileBlock.substring(0, fileBlock.indexOf("*"));
				fileBlock = fileBlock.substring(fileBlock.indexOf("*")
						+ ("*").length(), fileBlock.length());
				n++;
			}
		}
		return result;
	}

	/**
	 * Clears all three flags and the transfer, which leaves checkTimeouts nothing to act on.
	 */
	public void resetTransferState() {
		transferInProgress = false;
		requestPending = false;
		transferStarted = false;
		currentTransfer = null;
	}

	public void setDestinationChat(String dest) {
		destinationChat = dest;
	}

	public void showStatus(int progress, String text) {
		this.statusView.showProgress(progress, text);
		this.imokaApp.setScreen(statusView);
	}

	public void disconnect() {
		messageSender.disconnect();

	}

	/**
	 * Called from the activation form's worker thread with the server reply, or null on failure. A
	 * non-null key is saved with the product key and removes main menu item 0. The progress view
	 * is reset either way.
	 */
	public void finishLicenceActivation(String licenceKey, String productKey){
		if (licenceKey != null){
			this.imokaApp.storage.saveLicence(licenceKey,productKey);
			this.imokaApp.showAlert("Licence Activation",
					"Licence Activated Succesfully ", 0,
					this.imokaApp.mainMenu);
			this.imokaApp.mainMenu.delete(0);
		}else{
			this.imokaApp.showAlert("Licence Activation",
					"Cannot Activate Licence, please contact support@licensing.example restart the app", 0,
					this.imokaApp.mainMenu);
		}
		statusView.resetProgress();
		
	}

}
