/*
 * Collects product-key and contact details in a form and POSTs them as form-encoded name=value
 * pairs to the licence server on port 8082. startWorker runs the request on its own thread. run
 * turns the reply body into a String, or null when the body is empty or the request fails. It then
 * passes that result and the entered product key to the session manager's finishLicenceActivation.
 */
package app.chat2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.chat.ChatConnection;
import view.Imoka;

public class LicenceActivationForm extends Form implements Runnable{
	private static final String SERVER_HOST = ChatConnection.SERVER_HOST;
	private static final String EMPTY_TEXT = "";
	/**
	 * Each text field accepts at most this many characters.
	 */
	private static final int MAX_LENGTH = 256;
	private Thread worker = null;
	private TextField productKeyField = null;
	private TextField ownerField = null;
	private TextField companyField = null;
	private TextField addressField = null;
	private TextField emailField = null;
	private TextField phoneField = null;
	private Imoka app;
	
	
	private String serverPort ="";

	
	
	/**
	 * The fields are appended in the order they are created, and the port is fixed here.
	 */
	public LicenceActivationForm(Imoka midlet){
		super("Activate Product");
		this.app = midlet;
		createFields();
		this.serverPort = "8082";
	}
	/**
	 * Writes all pairs to one output stream, then reads the response code; a body is collected
	 * only when that code is 200.
	 */
	public byte[] sendRequest() throws IOException{
		byte[] buffer = null;
		String url = "http://"+SERVER_HOST + ":" + this.serverPort ;
		HttpConnection conn = null;
		OutputStream outs = null;
		InputStream ins = null;
		
		String data_product_key = "product_key="+this.productKeyField.getString();
		String data_hardware_id = "&hardware_id="+this.productKeyField.getString();
		String data_owner = "&owner="+this.ownerField.getString();
		String data_company = "&company="+this.companyField.getString();
		String data_address = "&address="+this.addressField.getString();
		String data_email = "&email="+this.emailField.getString();
		String data_phone = "&phone="+this.phoneField.getString();
		String data_version = "&version="+"1.0";
		try {
			System.out.println("here..... ");
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Connection", "close");
			
			outs = conn.openOutputStream();
			outs.write(data_product_key.getBytes());
			outs.write(data_hardware_id.getBytes());
			outs.write(data_owner.getBytes());
			outs.write(data_company.getBytes());
			outs.write(data_address.getBytes());
			outs.write(data_email.getBytes());
			outs.write(data_phone.getBytes());
			outs.write(data_version.getBytes());
			switch (conn.getResponseCode()){
				case HttpConnection.HTTP_MOVED_PERM:
					conn.getHeaderField("location");
					outs.close(); outs = null;
					conn.close(); conn = null;
					break;
				case HttpConnection.HTTP_OK:
					System.out.println("Server Response: "+HttpConnection.HTTP_OK);
					break;
				default:
					outs.close(); outs = null;
					conn.close(); conn = null;
					break;
			}
		
			ins = conn.openInputStream();
			if (conn.getResponseCode() == HttpConnection.HTTP_OK){
						
						int length = (int) conn.getLength();
						System.out.println("*********conn.getLength(): "+length);
						
						ByteArrayOutputStream buff = new ByteArrayOutputStream();
						int ch;
						
						// Reads byte by byte until -1, so the body is taken whole even when
						// getLength reports -1 for an unknown length.
						while ( (ch = ins.read()) != -1 ){
							buff.write(ch);
						}
						buff.close();
						buffer = buff.toByteArray();
			}
			
		}finally{
			// If closing any stream or the connection throws, null is returned in place of any
			// body read.
			try {
				if (outs != null) {outs.close(); outs = null;}
				if (ins!=null) {ins.close(); ins = null;}
				if (conn!=null) {conn.close(); conn = null;}	
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		System.out.println("Data was returned...succesfully!");
		return buffer;
		
	}
	/**
	 * A null or zero-length body yields null, which finishLicenceActivation treats as a failed
	 * activation; bytes are decoded with the platform's default charset.
	 */
	public String fetchLicenceKey() throws IOException{
		byte[] buffer = null;
		String data = null;
		
		System.out.println("Connecting to Licence server"+SERVER_HOST+ this.serverPort );
		buffer = sendRequest();
		System.out.println("Returning Data from Licence server"+SERVER_HOST + this.serverPort);
		if ((buffer!=null) && (buffer.length != 0)) {
		   data = new String(buffer, 0, buffer.length);
		   System.out.println(">>>>product key result: "+data);
		}
		else{
			System.out.println(">>>> NO DATA");
		}
		return data;
	}
	public void createFields(){
		this.productKeyField = new TextField("Enter Product key:", EMPTY_TEXT, MAX_LENGTH, TextField.ANY);
		this.ownerField = new TextField("Enter Owner name:", EMPTY_TEXT, MAX_LENGTH, TextField.ANY);
		this.companyField = new TextField("Enter Company:",EMPTY_TEXT, MAX_LENGTH, TextField.ANY);
		this.addressField = new TextField("Enter Address:",EMPTY_TEXT, MAX_LENGTH, TextField.ANY);
		this.emailField = new TextField("Enter email:",EMPTY_TEXT, MAX_LENGTH, TextField.ANY);
		this.phoneField = new TextField("Enter phone number:",EMPTY_TEXT, MAX_LENGTH, TextField.ANY);
		
		this.append(this.productKeyField);
		this.append(this.ownerField);
		this.append(this.companyField);
		this.append(this.addressField);
		this.append(this.emailField);
		this.append(this.phoneField);
	}
	/**
	 * Any exception collapses to null. The callback runs on this worker thread, after worker has
	 * been cleared.
	 */
	public void run() {
		String result = null;
		try {
			result = fetchLicenceKey();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("result"+result);
			result = null;
		} 
		System.out.println("result"+result);
		worker =null;
		this.app.sessionManager.finishLicenceActivation(result,this.productKeyField.getString());

	}
	
	/**
	 * Each call creates and starts a new thread that runs run().
	 */
	public void startWorker() {
		this.worker = new Thread(this);
		this.worker.start();
		
	}
	
}
