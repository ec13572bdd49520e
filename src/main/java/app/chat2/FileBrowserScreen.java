/*
 * Browses a remote directory tree as a List whose first five rows are fixed navigation entries
 * (Home, Up, Refresh, Back, Forward) and whose following rows are the folders and files of the
 * current path. commandAction tells rows apart by their icon, updates currentPath, records steps
 * in pathCache for Back and Forward, and then calls refresh. When connected, refresh asks
 * imoka.sessionManager for the listing. Otherwise showStoredListing uses the copy kept in
 * imoka.storage. refreshListing takes a received listing, stores it, drops stored entries that
 * vanished from it and redraws the rows.
 */
package app.chat2;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import view.Imoka;

public class FileBrowserScreen extends List implements CommandListener
{
    private Command exitCommand,
                    localFilesCommand, 
                    selectCommand,
                    supportedTypesCommand;
    /**
     * These exact Image objects also identify what a row is, since commandAction compares a row's
     * image with them by identity.
     */
    public  Image folderIcon,
            fileIcon,
            backIcon,
            backOffIcon,
            forwardIcon,
            forwardOffIcon,
            homeIcon,
            upIcon,
            reloadIcon;
    /**
     * pathDepth is the current position in the history. depth is the newest step pushed.
     * History paths live in pathCache keyed by the depth as a string.
     */
    private int pathDepth = 0,
                depth = 0;
    private String rootName = "root";
    /**
     * currentPath is "" at root and otherwise ends with a backslash, as in "a\b\". firstLevelPath
     * is the path reached by the first step out of root.
     */
    private String currentPath,
                    firstLevelPath;
    private String rootTitle;
    private boolean connected = false;
    /**
     * Static, so every instance shares one history keyed "0", "1" and so on.
     */
    private static Hashtable pathCache = new Hashtable();
    public Imoka imoka;

    public FileBrowserScreen(Imoka imoka)
    {
        super("root",List.IMPLICIT);
        this.imoka = imoka;
        try
        {
            buildMenu();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //shows the stored listing of the current path and warns that there is no connection
    public void showStoredListing()
    {
        try
        {
            // Used when connected is false. Shows the stored listing for the current path, or falls
            // back to the path in history. The alert is shown in every case.
            String[] list = imoka.storage.findDirectory(getCurrentPath());
            if (list != null)
            {
                showListing(list);
            }
            else
            {
                restorePath();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            restorePath();
        }
        // The alert appears even when a stored listing was found.
        imoka.showAlert("Alert", "You are no connected verify your configuration.", 4000, this);
    }
    
    public void showListing(String[] list) throws Exception
    {
        // Clears the old entries but keeps the five navigation rows.
        trimListing();

        System.out.println("folder.getPath():"+currentPath);

        for (int i = 0; i < list.length; i++)
        {
            System.out.println("lista:" + i + ":" + list[i]);
            // Only entries prefixed "di*" or "fi*" become rows; any other entry is skipped. The
            // prefix is stripped in the caller's array itself.
            if (list[i].startsWith("di*"))
            {
                list[i] = list[i].substring("di*".length());
                
                append(list[i], folderIcon);

            }
            else if (list[i].startsWith("fi*"))
            {
                list[i] = list[i].substring("fi*".length());

                append(list[i], fileIcon);
            }
        }
    }

    //removes the stored entries that are missing from the new listing
    public boolean removeMissingEntries(String[] oldList,String[] newList)
    {
        // Each old entry is compared with every new one, and each missing entry is removed from
        // storage under the current path joined to its name. The result is always true, and
        // refreshListing ignores it.
        boolean missing = false;

        for(int i = 0; i < oldList.length; i++)
        {
            missing = true;
            for(int j = 0; j < newList.length; j++)
            {
                if(newList[j].equals(oldList[i]) )
                {
                    missing = false;
                    break;
                }
            }

            if(missing)
            {
                imoka.storage.removeEntry(getCurrentPath()+"\\"+oldList[i],imoka.storage.directoryStoreName);
            }

        }
        return true;
    }

    public void addEntry(String name, Image icon) throws Exception
    {
        append(name, icon);
        System.out.println("Se ha añadido un nuevo folder:" + name);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // No branch checks for index -1. Home and Up are ignored at root. A disabled Back or
        // Forward row carries its "off" icon, which matches no branch, so choosing it does
        // nothing.
        if ((command == SELECT_COMMAND) || (command == selectCommand))
        {
            int index = this.getSelectedIndex();

            imoka.logError("selectedindex" + index);

            if (homeIcon.equals(this.getImage(index)) && !(getCurrentPath().equals("")))
            {
                // Going home is recorded as a new history step, so Back can return to where the
                // user was.
                resetPath();

                pushPath();

               
                refresh();
            }

            else if (upIcon.equals(this.getImage(index)) && !(getCurrentPath().equals("")))
            {
                goUp();
                pushPath();

                refresh();
            }
            else if (backIcon.equals(this.getImage(index)))
            {

                // Stepping back decrements before restoring, so with pathDepth 2 the path stored
                // under "1" is restored.
                pathDepth--;

                restorePath();
                
                refresh();
                imoka.logError("numpath:" + pathDepth);
                if (pathDepth == 0)
                {
                    setBackEnabled(false);
                }

                if (pathDepth < depth)
                {
                    setForwardEnabled(true);
                }


                imoka.setScreen(this);

            }
            else if (forwardIcon.equals(this.getImage(index)))
            {
                pathDepth++;

                restorePath();

                
                refresh();
                if (pathDepth == depth)
                {
                    setForwardEnabled(false);
                }

                imoka.logError("numpath:" + pathDepth);
                // Reaching 1 means the step came from 0, where Back had been disabled.
                if (pathDepth == 1)
                {
                    setBackEnabled(true);

                }

                imoka.setScreen(this);

            }
            else if (reloadIcon.equals(this.getImage(index)))
            {

                refresh();
            }
            else if (folderIcon.equals(this.getImage(index)))
            {
                enterFolder();
                imoka.logError("numpath:" + pathDepth);
                // Back is only ever disabled at depth 0, so only a step from there needs to enable
                // it.
                if (pathDepth == 0)
                {
                    setBackEnabled(true);

                }
                //push path
                pushPath();

                refresh();
            }
            else if (fileIcon.equals(this.getImage(index)))
            {
                // A device reporting a PIM version downloads any file; otherwise the file type
                // must pass mediaPlayer.isSupportedType first.
                if (System.getProperty("microedition.pim.version") != null)
                {
                    imoka.showAlert("Downloading ...", "Please, select the forder where you" + " want to save the file.", 0, imoka.getCurrentDisplay());
                    openFile();
                }
                else
                {
                    if (imoka.mediaPlayer.isSupportedType(this.getSelectedName()))
                    {
                        openFile();
                    }
                    else
                    {
                        imoka.showAlert("Error", "This phone doesn't have enough support for this file.", 0, imoka.getCurrentDisplay());
                    }

                }
            }
        }
        else if (command == localFilesCommand)
        {
            imoka.setScreen(imoka.savedFiles);
        }
        else if (command == supportedTypesCommand)
        {

            imoka.showAlert("Supported Content-Types", imoka.mediaPlayer.getSupportedTypes(),
                    0, this);
        }
        else if (command == this.exitCommand)
        {

            imoka.destroyApp(true);
        }
    }

    //keeps only the five navigation entries
    public void trimListing()
    {
        int total = this.size();

        // The count is read once and index 5 is deleted repeatedly, so 8 rows take 3 deletions; 5
        // or fewer rows are left alone.
        for (int i = 0; i < total - 5; i++)
        {
            this.delete(5);
        }
    }

    public void refresh()
    {
        // connected asks the session for the listing. Otherwise the stored listing is shown via
        // showStoredListing.
        if (connected)
        {
            imoka.sessionManager.showStatus(1, getSelectedName());
            imoka.sessionManager.requestDirectory(this.getCurrentPath());
        }
        else
        {

            showStoredListing();
        }
    }

    public void openFile()
    {
        // Downloads only when the file is not stored yet; otherwise the overwrite form is shown
        // instead.
        if (!imoka.storage.hasFile(getSelectedName()))
        {
            requestDownload();
        }
        else
        {
            imoka.setScreen(imoka.savedFiles.overwriteForm);
        }
    }

    public void requestDownload()
    {
        // The download runs only while checkLicence returns a positive value, and the download
        // count is increased after the request is sent.
        if (imoka.storage.checkLicence() > 0)
        {
            // A file "s.mp3" under "a\" gives "a\s.mp3\".
            String location = getCurrentPath() + getSelectedName() + "\\";

            imoka.sessionManager.showStatus(2, getSelectedName());
            imoka.sessionManager.sendFile(location);

            imoka.storage.incrementDownloadCount();

        }
        else
        {
            imoka.showAlert("Register", "Please get a licensed version if you want to continue enjoying iMOKA."
                    + " Look for iMOKA in \"www.handango.com\", "
                    + "When you buy iMOKA you receive an activation number in your mail account. "
                    + "Contact us, mail to:  ** info@vendor.example ** ",
                    0, this);
        }
    }
    
    public String getSelectedName()
    {
        // List.getString throws IndexOutOfBoundsException when nothing is selected, because the
        // index is then -1.
        return this.getString(this.getSelectedIndex());
    }

    public void restorePath()
    {
        imoka.logError("numpath:" + pathDepth);

        // If no path is stored under the current pathDepth, null is passed and setCurrentPath
        // throws NullPointerException.
        setCurrentPath((String) pathCache.get(Integer.toString(pathDepth)));
    }

    public String getCurrentPath()
    {
        return currentPath;
    }

    public void resetPath()
    {
        setTitle(rootTitle);
        currentPath = "";
    }

    public void goUp()
    {
        // At the first level (firstLevelPath) Up returns to root. Otherwise it cuts the last segment:
        // "a\\b\\" gives "a\\b", then "a\\".
        if (currentPath.equals(firstLevelPath))
        {
            currentPath = "";
            setTitle(rootTitle);
        }
        else
        {
            currentPath = currentPath.substring(0, currentPath.lastIndexOf('\\'));
            currentPath = currentPath.substring(0, currentPath.lastIndexOf('\\') + 1);

            setTitle(currentPath);
        }
    }

    public void loadIcons()
    {
        try
        {
            folderIcon = Image.createImage("/res/folder.png");
            fileIcon = Image.createImage("/res/file.png");
            backIcon = Image.createImage("/res/back.png");
            backOffIcon = Image.createImage("/res/backoff.png");
            forwardIcon = Image.createImage("/res/forward.png");
            forwardOffIcon = Image.createImage("/res/forwardoff.png");
            homeIcon = Image.createImage("/res/home.png");
            upIcon = Image.createImage("/res/up.png");
            reloadIcon = Image.createImage("/res/reload.png");

            System.out.println("images loaded");

        }
        catch (Exception e)
        {
            System.out.println("Error loading imagefolder");
        }
    }

    public void setCurrentPath(String path)
    {
        // The title shows the path, or rootTitle at root.
        this.currentPath = path;
        if (this.currentPath.equals(""))
        {
            setTitle(rootTitle);
        }
        else
        {
            setTitle(this.currentPath);
        }
    }

    //invoked when directory is selected
    public void enterFolder()
    {
        String oldPath = currentPath;
        String pathSelected = getString(this.getSelectedIndex());

        // Appends the folder name and a backslash, so "" and "docs" give "docs\". Starting from
        // root also records firstLevelPath, which goUp needs.
        currentPath += pathSelected + "\\";

        System.out.println(":: el path :: " + currentPath);
        setTitle(currentPath);


        if (oldPath.equals(""))
        {
            firstLevelPath = currentPath;
        }
    }

    public void openInBrowser(String file, String ip, String port)
    {
        // The file name is put into the query string unencoded. If the request throws, the user
        // gets an alert instead.
        String url = "http://" + ip + ":" + port + "/?event=retrieve_file&file_name=" + file;

        try
        {
            imoka.platformRequest(url);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            imoka.showAlert("", "This Device doesn't support this format!", 3500, this);
        }

    }

    public void setBackEnabled(boolean enabled)
    {
        // Replaces row 3 in place, relying on Back staying at index 3 as buildMenu inserts it.
        if (enabled)
        {
            this.delete(3);
            this.insert(3, "Back", backIcon);
        }
        else
        {
            this.delete(3);
            this.insert(3, "Back", backOffIcon);
        }
    }

    public void setForwardEnabled(boolean enabled)
    {
        if (enabled)
        {

            // Replaces row 4 in place, relying on Forward staying at index 4.
            this.delete(4);
            this.insert(4, "Forward", forwardIcon);
        }
        else
        {
            this.delete(4);
            this.insert(4, "Forward", forwardOffIcon);
        }
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    /**
     * Stores the current path under the new pathDepth, overwriting any entry left there by an
     * earlier forward chain. The new step is the newest, so Forward has nothing left to reach.
     */
    public void pushPath()
    {
        imoka.logError("numpath:" + pathDepth);
        // Example: with pathDepth 1 and depth 3 after two Backs, a push disables Forward and sets
        // both counters to 2; key "3" stays in the table but can no longer be reached.
        if (pathDepth < depth)
        {
            setForwardEnabled(false);
        }
        pathDepth++;
        depth = pathDepth;

        pathCache.put(Integer.toString(pathDepth), getCurrentPath());
    }

    public void refreshListing(String[] newList)
    {
        try
        {

            // Stored before drawing because showListing strips the prefixes from newList; on any
            // failure the path falls back to history, and the screen is shown either way.
            String[] oldList = imoka.storage.findDirectory(getCurrentPath());
            if (oldList == null)
            {
                imoka.storage.saveDirectory(getCurrentPath(), newList);
            }
            else
            {
                removeMissingEntries(oldList, newList);
                imoka.storage.saveDirectory(getCurrentPath(), newList);
            }

            this.showListing(newList);


        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            restorePath();
        }
        imoka.setScreen(this);
    }

    public void saveFile(byte[] data, String filename)
    {
        imoka.savedFiles.saveFile(data, filename);
    }

    private void buildMenu() throws Exception
    {
        // Key "0" holds root as "", so Back from the first step restores root.
        pathCache.put(Integer.toString(pathDepth), "");
        currentPath = "";
        rootTitle = "root";

        // The icons must exist before the rows are inserted, and the five rows' order fixes the
        // indices that trimListing and the Back and Forward setters rely on.
        loadIcons();

        insert(0, "Home", homeIcon);
        insert(1, "Up", upIcon);
        insert(2, "Refresh", reloadIcon);
        insert(3, "Back", backOffIcon);
        insert(4, "Forward", forwardOffIcon);



        selectCommand = new Command("Select", Command.OK, 1);
        localFilesCommand = new Command("Local Files", Command.SCREEN, 2);
        supportedTypesCommand = new Command("Supported content types", Command.SCREEN, 6);
        exitCommand = new Command("Exit", Command.EXIT, 1);

        addCommand(selectCommand);
        addCommand(localFilesCommand);
        addCommand(supportedTypesCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }
}
