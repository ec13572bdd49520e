/*
 * Mutable holder pairing a name with a byte array, with plain getters and setters and no checks.
 */
package app.chat2;

public class FieldValue {

	  private String name;
	  private byte[] data;
	
	  public FieldValue(String name, byte[] data) {
	    this.name = name;
	    this.data = data;
	  }
		
	  public byte[] getData() {
	    return data;
	  }
	 
	  public String getName() {
	    return name;
	  }
	 
	  public void setName(String newname) {
	    name = newname;
	  }

	  public void setData(byte[] newdata) {
	    data= newdata;
	  }
}
