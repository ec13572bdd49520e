/*
 * Lists the file names held in app.storage and lets the user open, rename or delete them. Opening
 * loads the bytes into one reused FieldValue and passes it to the media player's playByExtension.
 * The same listener handles the rename form and the overwrite form. Yes on the overwrite form asks
 * the file browser to download again; No plays the stored copy. saveFile replaces a stored file
 * under the same name, adds a row and plays it.
 */
package app.chat2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import view.Imoka;

public class SavedFilesScreen extends List implements CommandListener{
	public Imoka app = null;
	private Command deleteCommand;
	private Command renameCommand;
	private Command selectCommand;
	private Command backCommand;
	private Command yesCommand;
	private Command noCommand;
	/**
	 * Other screens show this form; its Yes and No commands are handled in commandAction.
	 */
	public Form overwriteForm;
	private Form renameForm;
	private TextField nameField;
	private final static int MAX_NAME_LENGTH = 256;
	private Command okCommand;
	/**
	 * The same object is refilled for every playback; its name is "" until a file is opened.
	 */
	private FieldValue currentFile = new FieldValue("",null);
	/**
	 * This is false after a file is opened from the list and true again after Back.
	 */
	public boolean isNew = true;
	
	public SavedFilesScreen(Imoka app){
		super("Saved Files", List.IMPLICIT);
		this.app = app;
		try{
		buildUi();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void commandAction(Command cmd, Displayable disp){
		if (disp == this){
			// SELECT_COMMAND fires when an implicit list item is chosen; the index is -1 when the
			// list is empty.
			if ((cmd == SELECT_COMMAND || cmd == selectCommand) && getSelectedIndex() != -1){ 
				this.isNew = false;
				String fileName = getString(getSelectedIndex());
				app.logError("fileName:"+fileName);
				byte [] data = app.storage.loadFile(fileName);
				currentFile.setData(data);
				currentFile.setName(fileName);
				app.mediaPlayer.playByExtension(currentFile);
			}else if (cmd == renameCommand && getSelectedIndex() != -1){
				String rowName = getString(getSelectedIndex());
				nameField.setString(rowName);
				app.setScreen(renameForm);
			}else if (cmd == deleteCommand && getSelectedIndex() != -1){
				int selectedIndex = getSelectedIndex();
				String rowName = getString(selectedIndex);
				// The stored entry is removed before its row, so both stay in the same order.
				app.storage.removeEntry(rowName,app.storage.fileStoreName);
				delete(selectedIndex);
			}else if (cmd == backCommand){
				this.isNew = true;
				app.setScreen(app.fileBrowser);
			}
		}else if (disp == this.overwriteForm){
			if (cmd == yesCommand){
				app.fileBrowser.requestDownload();
			}else if (cmd == noCommand){
				byte [] data = app.storage.loadFile(app.fileBrowser.getSelectedName()); 
				System.out.println(">>> Data got from local memory...");
				currentFile.setData(data);
				currentFile.setName(app.fileBrowser.getSelectedName());
				app.mediaPlayer.playByExtension(currentFile);
			}
		}else if (disp == renameForm){
			// An empty name is ignored and the form stays open. Otherwise the bytes are loaded,
			// the old entry and row are removed, and the bytes are saved under the new name.
			if (cmd == okCommand && !nameField.getString().equals("")){
				int selectedIndex =getSelectedIndex();
				String rowName = getString(selectedIndex);
				byte [] newFile =  app.storage.loadFile(rowName);
				app.storage.removeEntry(rowName,app.storage.fileStoreName);
				delete(selectedIndex);
				String newName= nameField.getString();
				if(app.storage.saveFile(newName, newFile)){
					app.setScreen(this);
					app.logError("guardando data remota en cache");
					// The renamed row goes to the end of the list, not back to its old position.
					append(newName,app.fileBrowser.fileIcon);
				}else {
					// The file goes back under its old name, in the space it has just left.
					app.storage.saveFile(rowName, newFile);
					insert(selectedIndex, rowName, app.fileBrowser.fileIcon);
					app.showAlert("Error", "The memory is full you have to delete somes saved files." , 0, this);
				}
			}else if (cmd == backCommand){				
					app.setScreen(this);
				}
			}
	}

	private void buildUi()  throws Exception{
		overwriteForm = new Form("Attention!");
		renameForm = new Form("New Folder");
		// Names are limited to 256 characters.
		nameField = new TextField("Name", "", MAX_NAME_LENGTH, TextField.ANY);
		
		renameCommand = new Command("Rename", Command.SCREEN, 1);
		deleteCommand = new Command("Delete", Command.SCREEN, 1);
		selectCommand = new Command("Select", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		yesCommand = new Command("Yes", Command.OK, 1);
		noCommand = new Command("No", Command.BACK, 1);
		okCommand = new Command("OK", Command.SCREEN, 1);
		overwriteForm.append("This file already exist, do you want overwrite it?");
		renameForm.append(nameField);
		
		renameForm.addCommand(okCommand);
		renameForm.addCommand(backCommand);
		overwriteForm.addCommand(yesCommand);
		overwriteForm.addCommand(noCommand);
		addCommand(selectCommand);
		addCommand(renameCommand);
		addCommand(deleteCommand);
		addCommand(backCommand);
		setCommandListener(this);
		overwriteForm.setCommandListener(this);
		renameForm.setCommandListener(this);
		// Rows are filled from storage while the screen is built; this reads
		// app.fileBrowser.fileIcon for each row.
		loadFileNames();
	}
	
	
	/**
	 * Rows are appended without clearing the list first, so a second call repeats every name. Any
	 * exception is printed and leaves the rows added so far.
	 */
	public void loadFileNames(){
		 try{
			 String [] result = app.storage.listFileNames();				
			 if (result != null){
				 for (int i = 0; i < result.length; i++){
					 append(result[i],app.fileBrowser.fileIcon);
				 }
			 }
		 } catch(Exception ex){
			 ex.printStackTrace();
		 }
	}
	
	 public void saveFile(byte [] data,String name) {
		// deletes if file exist 
        if (app.storage.hasFile(name)){
       		// An existing entry is removed first, so the save below replaces it.
       		app.storage.removeEntry(name,app.storage.fileStoreName);
       	}
     	 
         if (app.storage.saveFile(name,data)){
     	 	// The row is added and the file played only when the save succeeds; otherwise the
     	 	// alert returns to the file browser.
     	 	app.savedFiles.append(name,app.fileBrowser.fileIcon);
     	 	FieldValue file = new FieldValue(name, data);
     	 	app.mediaPlayer.playByExtension(file);
         }else{
				app.showAlert("Error", "The memory is full you have to delete somes saved files." , 0,app.fileBrowser);
         	}
     }
}
