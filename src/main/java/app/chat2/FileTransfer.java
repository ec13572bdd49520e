/*
 * Reassembles a file sent as numbered blocks. The constructor runs parseHeader on a header message
 * to read the size, key, name, block count and block size, then makes one received flag per block.
 * allocateBuffer must run before any block is stored. parseHeader is public and also sets
 * currentBlock and blockData, so storeBlock copies whichever block the last parsed message carried
 * to offset currentBlock * blockSize. When every block has arrived, transferStatus becomes "1".
 */
package app.chat2;

import app.chat.Element;
import app.chat.Message;

class FileTransfer {
	public int fileSize;
	public String fileKey;
	public int bufferSize = 3 * 4 * 1024;
	public int timeout =  1 * 1000;
	byte [] fileBuffer;
	int blockSize;
	int totalBlocks;
	int receivedCount;
	private byte[] blockData = null;
	boolean [] blockReceived;
	static final String FILE_SIZE_KEY = "FileSize";
	static final String FILE_KEY_KEY = "FileKey";
	static final String FILE_NAME_KEY = "FileName";
	static final String TOTAL_BLOCKS_KEY = "TotalBlocks";
	static final String BLOCK_SIZE_KEY = "BlockSize";
	static final String BLOCK_NUM_KEY = "BlockNum";
	static final String DATA_BLOCK_KEY = "DataBlock";
	static final String REQ_TO_PEER_KEY = "ReqToPeer";
	/**
	 * storeBlock is the only place this changes, and it sets "1" when the last missing block is
	 * stored.
	 */
	String transferStatus = "0"; //0:progress,1:ok
	int bytesWritten = 0;
	private int currentBlock = 0;
	String peerName;
	String fileName;
	
	public static boolean logEnabled = true;

	
	public FileTransfer(Message message){
		parseHeader(message);
		receivedCount = 0;
		// If totalBlocks is missing or negative, the array is empty, so the bounds check in
		// storeBlock rejects every block.
		blockReceived = new boolean[totalBlocks > 0 ? totalBlocks : 0];
	}
	
	public boolean parseHeader(Message message){
		for(int i=0; i < message.size() ; i++){
			Element element = message.getElement(i);
			String elementName = element.getName();
			// The bytes are decoded with the platform default charset. A numeric key with a
			// non-numeric value throws NumberFormatException, which propagates out of the
			// constructor.
			String valueStr = new String(element.getData());
			log(i + "  elementName: " + elementName);
			if (FILE_SIZE_KEY.equals(elementName)){
				fileSize = Integer.parseInt(valueStr);
			}else if (FILE_KEY_KEY.equals(elementName)){
				fileKey = valueStr;
			}else if (FILE_NAME_KEY.equals(elementName)){
				fileName = valueStr;
			}else if (TOTAL_BLOCKS_KEY.equals(elementName)){
				totalBlocks = Integer.parseInt(valueStr);
			}else if (BLOCK_SIZE_KEY.equals(elementName)){
				blockSize = Integer.parseInt(valueStr);
			}else if (BLOCK_NUM_KEY.equals(elementName)){
				currentBlock = Integer.parseInt(valueStr);
			}else if (DATA_BLOCK_KEY.equals(elementName)){
				// The block keeps the raw element bytes, not the decoded string.
				blockData = element.getData();
			}
		}
		return true;
	}
	
	public boolean allocateBuffer(){
		try{
			// Catching Throwable covers OutOfMemoryError for a very large fileSize and
			// NegativeArraySizeException for a negative one; either way it returns false.
			fileBuffer = new byte [fileSize];
			return true;
		}catch(Throwable e){
			e.printStackTrace();
			return false;
		}
	}
	
	public static void log(String msg){
		System.err.println(msg);
	}
	
	public boolean storeBlock(){
		try{
			if (currentBlock < 0 || currentBlock >= blockReceived.length || blockSize < 0
					|| blockData == null || fileBuffer == null){
				log("Invalid block: " + fileName + " block: " + (currentBlock + 1));
				return false;
			}
			// The offset is computed as a long so the product cannot wrap. For example, block 3
			// with a block size of 12288 starts at 36864.
			long offset = (long) currentBlock * (long) blockSize;
			if (offset + blockData.length > fileBuffer.length){
				log("Invalid block: " + fileName + " block: " + (currentBlock + 1));
				return false;
			}
			// A repeated block is refused before it is copied, so it neither overwrites data nor
			// counts twice.
			if (blockReceived[currentBlock]){
				log("Duplicate block: " + fileName + " block: " + (currentBlock + 1));
				return false;
			}
			log("From " + peerName +" - "+" < "+fileName+" > block: " + (currentBlock + 1) + " of " + totalBlocks);
			System.arraycopy(blockData , 0, fileBuffer , (int) offset ,  blockData.length);
			bytesWritten += blockData.length;
			
			blockReceived[currentBlock] = true;
			receivedCount ++;
			// The method returns true only for the block that completes the file; every other
			// accepted block returns false.
			if (receivedCount  == totalBlocks){
				log("FILE TRANSFER FINISHED FINE:" + fileName);
				transferStatus = "1";
				return true;
			}
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

}
