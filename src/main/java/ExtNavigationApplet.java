import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * This is Vector CAN Blf and ASCII log files viewer tool using native C code.
 * @see LogFileDescription
 * @see BlockingListModel
 * @see BlockingList
 * @see BlockingListRenderer
 * @see LogBlockManagement
 */

public class ExtNavigationApplet extends JApplet implements ActionListener {

	/** No error action */
	private static final int NO_ACTION = 0;
	
	/** Error action */
	private static final int ERROR_ACTION = -1;

	private static final long serialVersionUID = 1L;
	
	/** Root container panel */
	private JPanel jContentPane = null;
	
	/** Tabbed panel hosting log files */
	private JTabbedPane tabbedPane = null;
	
	/** Descriptions of logging files */
	private HashMap<Integer, LogFileDescription> logFilesMap =
		new HashMap<Integer, LogFileDescription>();
	
	/** Logfile path reading panel */
	private JPanel northPanel = null;
	
	/** Add button */
	private JButton addButton = null;
	
	/** Scrolling control check box */
	private JCheckBox scrollCheckBox = null;
	
	/** Current working directory, without user.dir */
	private String workingDir = new String();
	
	/** actual directory during searching for an actual file */
	static String startDir;
		
	/**
	 * Null until initAttributeSets runs. The renderer reads it, so lists are created only after it
	 * is set.
	 */
	public static Font normalFont = null;
	
	/** Normal color */
	public static final Color normalColor = Color.BLACK;
	
	/** Selected line */
	public static final Color selColor = Color.RED;
	
	/** Color of prompting messages */
	public static final Color promptColor = Color.BLUE;
	
	/**
	 * Kept in a field so the anonymous Runnable can read it.
	 */
	private double currTimeStamp = 0;

	public void init() {
	        //Execute a job on the event-dispatching thread:
        //and wait for it to finish.
		try {
			// Builds the GUI on the event dispatch thread and waits. Exceptions thrown there
			// arrive wrapped in InvocationTargetException.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					initExtNavigationApplet();
				}}
			);
		} catch (InvocationTargetException e) {
            System.out.println( "createGUI didn't successfully complete. InvocationTargetException = " +
			(e.getCause() != null ? e.getCause().toString() : null));
            e.getCause().printStackTrace();
			return;
		} catch (Exception e) {
			// don't care about the other exceptions
		    System.err.println( "createGUI didn't successfully complete. Exception = " +
			e.getMessage() );
			return;
        }
	}

	/** 
	 * Move positionmarker to appropriate time position in every viewing log file
	 * @param strTimeStamp - new time position
	 */
	public void showTimeStamp( final String strTimeStamp ) {
		// Does nothing while autoscrolling is off or no file is loaded. invokeAndWait blocks the
		// caller until every tab has been searched, and it throws if called from the event
		// dispatch thread itself.
		if( this.scrollCheckBox.isSelected()
				&& (this.logFilesMap.size() != 0) ){
			try{
				this.currTimeStamp = Double.parseDouble( strTimeStamp );
				SwingUtilities.invokeAndWait(
					new Runnable() {
						public void run() {	
							// Map keys run 0..size-1 because entries are always added at key size.
							for(int index = 0;
							index < logFilesMap.size();
							index++){
								findTimeStamp( index,
							currTimeStamp );
						}
					}
				});
			}
			catch (NumberFormatException nfe) {
					System.out.println(
					"showTimeStamp - parameter strTimeStamp is not double = " +
					strTimeStamp );
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Return current working directory
	 * @param none
	 * @return String containing current working directory
	 */
	public String getWorkingDir(){
		return this.workingDir;
	}

	/**
	 * Save current working directory
	 * @param wDir - set new workDirectory
	 * @return directory is correct
	 */
	public boolean setWorkingDir( String wDir ) {
		// Only an existing directory is stored; anything else leaves workingDir unchanged.
		try {
			File testDir = new File( wDir );
			if( testDir.isDirectory() ){
				this.workingDir = wDir;
			} else {
				return false;
			}
		} 
		catch (Exception e) {
			return false;
		}
		return true;
	}

	
	/**
	 * Set user directory for permit access files for all execution time 
	 * @param none
	 * @return directory is Ok
	 */	
	private boolean setUserDir(){
		try {
			File testDir = new File( this.workingDir );
			if( testDir.isDirectory() ){
				// user.dir follows the working directory; the JVM reads it only at start, so
				// getAbsolutePath resolves relative paths against workingDir itself.
				System.setProperty("user.dir", testDir.getAbsolutePath());
			} else {
				System.out.println( "working directory " + this.workingDir + 
			" is not directory" );	
				return false;		
			}
		} 
		catch (Exception e) {
			System.out.println( "setUserDir Exception = " +
					e.getMessage() );
			return false;		
		}
		return true;		
	}
	
	/**
	 * This method initializes frame.  
	 * @param none
	 */
	private void initExtNavigationApplet() {
        this.setSize(300, 200);
        this.setContentPane(getJContentPane());
        // Order matters: the content pane creates addButton and scrollCheckBox before listeners
        // are added. LogBlockManagement.init must precede loadAppletParameters, because
        // isSupportedFile reads sSupportedFiletypes. The font is set before any list exists.
        initWorkingDir();
        this.addButton.addActionListener(this);
        this.scrollCheckBox.addActionListener(this);
        initAttributeSets();
        LogBlockManagement.init();
        // read the log files specified in the applet parameters
        this.loadAppletParameters();
        // create the tabs for the specified log files
        this.createLogTabs();
        this.requestFocusInWindow();
	}
	
	/**
	 * Fill attribute sets 
	 * @param none
	 */
	private void initAttributeSets() {
		ExtNavigationApplet.normalFont = new Font("Courier New",
			this.getFont().getStyle(),
			this.getFont().getSize());			
	}

	/**
	 * Set current working directory
	 * @param none
	 */
	private void initWorkingDir(){
		URL docUrl = null;
		try {
			// A missing parameter makes URL construction fail, so the code falls back to codebase
			// and then to user.dir.
			docUrl = new URL(getParameter("docUrl"));
		} catch (MalformedURLException e) {
			// ignore invalid Url
		}
		if (docUrl == null) {
			try {
				docUrl = new URL(getParameter("codebase"));
			} catch (MalformedURLException e) {
			// ignore invalid Url
			}
		}
		if (docUrl != null && docUrl.getProtocol().equals("file")) {
			try {
				// get the path to the parent frame, without the slash before a Windows drive
				String framePath = docUrl.toURI().getPath().replaceFirst("^/(?=[A-Za-z]:)", "");
				// use the parent of the document's folder as working directory
				int lslash = framePath.lastIndexOf('/');
				if (lslash > 0) {
					framePath = framePath.substring(0, lslash);
				}
				workingDir = framePath + "/..";
			} catch (URISyntaxException x) {
				workingDir = System.getProperty("user.dir");
			}
		} else {
			workingDir = System.getProperty("user.dir");
		}
		// resolve the working directory to its canonical form
		File wdPath = new File(workingDir);
		try {
			workingDir = wdPath.getCanonicalPath();
		} catch (IOException e) {
			// ignore exception
		}
		// startDir holds the directory resolved at startup; later setWorkingDir calls do not
		// change it.
		ExtNavigationApplet.startDir = workingDir;
	}

	/**
	 * Set auto scrolling activity
	 * @param isActive - new activity state
	 */
	public void setAutoScrollingActive(boolean isActive) {
	   this.scrollCheckBox.setSelected(isActive);
	}

	/**
	 * Add a log file and show it in a new tab
	 * @param path - path to the logging file
	 * @param startTime - start time as String
	 * @return true iff the log file was added
	 */
	public boolean assignLogFile(String path, String startTime){
		// The next index is the map size, which keeps keys contiguous and equal to tab positions.
		int index = logFilesMap.size();

		LogFileDescription logFileDescr = setLogFilesMapEntry(index, path, startTime);
		if( logFileDescr == null ){
			return false;
		}
		makeTextPanel( index, logFileDescr );
		tabbedPane.setSelectedIndex(index);

		return true;
	}

	private LogFileDescription setLogFilesMapEntry(int index, String path, String startTime) {
		LogFileDescription logFileDescr = new LogFileDescription();
		logFileDescr.filePath = getAbsolutePath(path);

		// If the path does not resolve, the raw path is kept, so the entry is still added and the
		// tab shows the open failure.
		if( logFileDescr.filePath == null ){
			logFileDescr.filePath = path;
		}

		try{
			logFileDescr.startTime = 
				Double.parseDouble( startTime );
		}
		catch (NumberFormatException nfe) {
				System.out.println(
					"Start LogFile time is not double");
				// An unparseable start time falls back to 0.0, so any timestamp of 0 or more is
				// searched in this file.
				logFileDescr.startTime = 0.0;
		}
		logFilesMap.put(index, logFileDescr);
		return logFileDescr;
	}
	
	/**
	 * Return absolute path of an existing file, resolved against the working directory
	 * @param path - path of the file
	 * @return absolute path, or null if the file does not exist or is a directory
	 */
	public String getAbsolutePath(String path) {
		// Every call rewrites user.dir from workingDir first. It gives null when workingDir is not
		// a directory.
		if( !setUserDir() ){
			return null;
		}
		try {
			File testFile = new File(path);
			testFile = testFile.isAbsolute() ? testFile : new File(this.workingDir, path);
			if( testFile.isDirectory() || !testFile.exists() ){
				return null;
			} else {
				return testFile.getAbsolutePath();
			}
		} 
		catch (Exception e) {
			System.out.println( "Log file path = " + path +
					" is not correct" );
			return null;
		}
	}
	
	/**
	 * Load a list of file names and the corresponding timestamps
	 */
	private void loadAppletParameters() {

		String logFiles = getParameter("logFiles");
		if (logFiles == null) return;
		// Format is path|startTime pairs, e.g. "a.blf|0.0|b.asc|12.5". The start-time field is
		// read even for skipped files, keeping the pairs aligned; an empty or missing one is "".
		String[] fields = logFiles.split("\\|", -1);
		int i = 0;
		for(int k = 0; k < fields.length; k += 2) {
			String path = fields[k];
			String startTime = k + 1 < fields.length ? fields[k + 1] : "";
			if(isSupportedFile(path)){
				if(setLogFilesMapEntry( i, path, startTime ) != null) {
					i++;
				} // otherwise skip this file and don't increase i
			} else {
				System.out.println( "Unsupported file type ignored: " + path);
			}
		}
	}

	/**
	 * Return if a filename is supported by parsing its filename extension 
	 * @param file - the filename
	 * @return if a filename is supported
	 */
	private boolean isSupportedFile(String file) {
		// Example: "Trace.BLF" gives ".blf". Entries of sSupportedFiletypes must have that
		// lower-case, leading-dot form, and a name without a dot is unsupported.
		int pos = file.lastIndexOf('.');		
		if(pos>=0) {
			return LogBlockManagement.sSupportedFiletypes.contains(file.substring(pos).toLowerCase());
		} else {
			return false;
		} 
	}
		
	/**
	 *	Construct Content Pane 
	 * @param none
	 * @return Root container panel
	 */
	private JPanel getJContentPane() {
		if (this.jContentPane == null) {
            this.jContentPane = new JPanel();
            this.jContentPane.setLayout(new BorderLayout());
            this.jContentPane.add(getNorthPanel(),
            		BorderLayout.NORTH);
        }
		return this.jContentPane;
	}

	/**
	 * Release the tabbed panel
	 * @param none
	 */
	public void destroy() {
		this.tabbedPane = null;
		super.destroy();
	}

	/**
	 * Create top level panel for logging file tab 
	 * @param none
	 */
	private void createLogTabs(){
		
		this.tabbedPane
	 	= new JTabbedPane();
		
		// Scroll layout keeps all tabs in one row however many files are added.
		this.tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		add(this.tabbedPane);		

		for(int index = 0; index < logFilesMap.size(); index++){
			makeTextPanel( index, logFilesMap.get(index) );
		}
		this.tabbedPane.requestFocusInWindow();
		return;
	}
	
	/**
	 * Fill panel for logging file tab 
	 * @param index - index of tab
	 * @param logFileDescr - Descriptions of log file
	 */
	private void makeTextPanel( int index,
			LogFileDescription logFileDescr ) {
		JPanel panel = new JPanel();
		panel.setLayout(new CardLayout());
	        	
		// The file is opened before the list is wrapped. After a failed open the tab is still
		// added, with blue text and the rows openLog reported.
		loadLogFile( logFileDescr );
		JScrollPane scrollPane = new JScrollPane(logFileDescr.textList,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setName("scrollPane");
		panel.add(scrollPane, scrollPane.getName());

		String path = logFileDescr.filePath;
		// Tab title is the text after the last backslash, with the full path as tooltip. A path
		// using only forward slashes is shown whole.
		int n = path.lastIndexOf('\\');
		if( n < 0 )
			n = 0;
		else 
			n++;
		this.tabbedPane.insertTab(path.substring(n), null,
			panel, path, index);
		return;
	}

	/**
	 * Open log file through the native library
	 * @param logFileDescr - Log file description
	 */
	private void loadLogFile( LogFileDescription logFileDescr ){
		try{
			int res = LogBlockManagement.openLog( logFileDescr.filePath,
					logFileDescr.blkModel.fileHandle,
					logFileDescr.blkModel.fileSize );
			// Success needs both a result other than ERROR_ACTION and a non-negative handle.
			if(res!=ERROR_ACTION) { 
				if(logFileDescr.blkModel.fileHandle[0] >= 0){ 
					return;
				}
			}
			String errText = "File " + logFileDescr.filePath +
				" can not be opened. " +
				"\nIs the measurement running or was the file removed/renamed?";
			System.out.println(errText);
			logFileDescr.blkModel.setTextColor(promptColor);
		}
		catch(Exception e) {
			System.out.println("Exception in loadLogFile " + e.getMessage() );
			System.out.println(e);
		}
		return;
	}
	
	/**
	 * Construct panel containing control elements 
	 * @param none
	 * @return panel containing control elements
	 */
	private JPanel getNorthPanel() {
		if (this.northPanel == null) {
			this.northPanel = new JPanel();			
			this.northPanel.setLayout(new FlowLayout());
			this.northPanel.add(getAddButton(), null);
			this.northPanel.add(getScrollCheckBox(), null);
		}
		return this.northPanel;
	}

	/**
	 * Fill add button 
	 * @param none
	 * @return add button
	 */
	private JButton getAddButton() {
		if (this.addButton == null) {
			this.addButton = new JButton();
			this.addButton.setText("Add...");
		}
		return this.addButton;
	}

	/**
	 * Fill check box for supporting auto scrolling activation 
	 * @param none
	 * @return check box for supporting auto scrolling activation
	 */
	private JCheckBox getScrollCheckBox() {
		if (this.scrollCheckBox == null) {
			this.scrollCheckBox = new JCheckBox();
			this.scrollCheckBox.setText("Autoscrolling");
			this.scrollCheckBox.setSelected(true);
		}
		return this.scrollCheckBox;
	}

	/** 
	 * Mark the line of the given timestamp in a log file tab
	 * @param tabIndex - Index of selectedTab
	 * @param timeStamp - Data that need to find 
	 *
	 */
	private void findTimeStamp( int tabIndex,
			double timeStamp ) {

		try{
			LogFileDescription selFileDescr = logFilesMap.get(tabIndex);
			// Unopened files, and files whose start time is later than the timestamp, are left
			// unchanged.
			if( (selFileDescr == null)
				|| (timeStamp < selFileDescr.startTime)
				|| (selFileDescr.blkModel.fileHandle[0] < 0) ){
				return;
			}
			
			int res = LogBlockManagement.findTimeStamp( selFileDescr.blkModel.fileHandle[0],
					timeStamp,
					selFileDescr.blkModel.selLineNr );
			// ERROR_ACTION only logs, and NO_ACTION leaves the view as is. Any other result marks
			// the row at selLineNr[0].
			if(res==ERROR_ACTION) {
				// display message only
				System.out.println( "findTimeStamp - error by timeStamp " + timeStamp );
			} else if( res != NO_ACTION){
				selFileDescr.textList.showTimeStamp();					
			}
		}
		catch( Exception e ) {
			System.out.println( "findTimeStamp "  + e.getMessage()
					+ " ; "
					+ e.toString()
					+ " ; "
					);
			e.printStackTrace();
		}				
	}

	/**
	 * Takes action relevant to the current tab.
	 * @param e - action event
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == this.addButton){
			JFileChooser fc = new JFileChooser(getWorkingDir());
			fc.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					// Directories must pass the filter so the user can navigate into them.
					if (f.isDirectory()) {
						return true;
					}
					if (isSupportedFile(f.getName()) ) {
						return true;
					}
					return false;
				}
					
				public String getDescription() {
					return "Logging Files";
				}				
			});
			int returnVal = fc.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = fc.getSelectedFile();
				// Checked again because a name typed into the chooser bypasses the filter.
				if (isSupportedFile(file.getName())) {
					// Files added from the chooser always start at time 0.0.
					this.assignLogFile(file.getAbsolutePath(), "0.0");
					// store the parent file directory for further entries
					setWorkingDir( file.getParentFile().toString() );
				}
				else {
					JOptionPane.showMessageDialog(null,"File type of \""+file.getName()+"\" is not supported.","Information",JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}
}
