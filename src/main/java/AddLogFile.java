import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is logging file description dialog
 *
 */

public class AddLogFile extends JDialog 
	implements ActionListener,
	PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	/** Start time */
	public JFormattedTextField startTimeStampField = new JFormattedTextField();
	/** Defined logging file */
	public String logFilePath;
	/** Path of current log file. Without user.dir. */
	private JTextField logFilePathField = new JTextField(10);
	/** ExtNavigationApplet identification */
	private ExtNavigationApplet parentAppl = null;
	/** Button panel */
	private JOptionPane optionPane;
	/** Dialog panel */
	private JPanel dlgPanel = new JPanel(new GridBagLayout());
	/** Constraints for dialog objects position */
	private GridBagConstraints dlgConstraints =
		new GridBagConstraints();
	/** Add log file path button */
	private JButton filePathButton = getFilePathButton();
	/** Return value */
	private int retState = JOptionPane.CANCEL_OPTION;
	/** Path label */
	private JLabel lblPath = getLblPath();
	/** Start time label */
	private JLabel lblTime = getLblTime();
	
	/**
	 * AddLogFile constructor
	 * @param parent - identification of parent routine
	 */
	public AddLogFile(ExtNavigationApplet parent) {
		// A null owner Frame lets Swing supply its shared hidden owner. The true argument makes
		// the dialog modal, so setVisible(true) in doModal blocks until the dialog is hidden
		// again.
		super((Frame)null, true);
		// Field initializers have already run at this point, so filePathButton exists when
		// initialize() attaches the listener to it.
		initialize();
		this.parentAppl = parent;
		this.setTitle("Add log file"); 
		// Grid: column 0 holds the labels, column 1 the two text fields (the only cells with
		// weightx 0.7), and column 2 the browse button on row 0. The one constraints object is
		// reused, so each setting carries over to later add calls until it is changed.
		this.dlgConstraints.fill = GridBagConstraints.HORIZONTAL;
		this.dlgConstraints.weightx = 0;
		this.dlgConstraints.ipadx = 5;
		this.dlgConstraints.gridx = 0;
		this.dlgConstraints.gridy = 0;		
		this.dlgPanel.add(lblPath, this.dlgConstraints);
		this.dlgConstraints.gridx = 0;
		this.dlgConstraints.gridy = 1;
		this.dlgPanel.add(lblTime, this.dlgConstraints);		
		this.dlgConstraints.weightx = 0.7;
		this.dlgConstraints.gridx = 1;
		this.dlgConstraints.gridy = 0;		
		this.dlgPanel.add(logFilePathField, this.dlgConstraints);			
		this.dlgConstraints.gridx = 1;
		this.dlgConstraints.gridy = 1;
		this.dlgPanel.add(startTimeStampField, this.dlgConstraints);
		this.dlgConstraints.weightx = 0;
		this.dlgConstraints.gridx = 2;
		this.dlgConstraints.gridy = 0;		
		this.dlgPanel.add(filePathButton, this.dlgConstraints);
		this.optionPane = new JOptionPane(this.dlgPanel,
				JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);
		this.setContentPane(this.optionPane);
		// The frame close button does not hide the dialog directly. The listener sets
		// CLOSED_OPTION on the pane, so propertyChange closes it the same way as Cancel.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				optionPane.setValue(new Integer(
						JOptionPane.CLOSED_OPTION));
			}
		});		
		this.optionPane.addPropertyChangeListener(this);
	}

	/**
	 * Initialize dialog
	 *
	 */
	private void initialize() {
		this.setSize(new Dimension(271, 187));
		this.setModal(true);
		this.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		this.filePathButton.addActionListener(this);
		this.startTimeStampField.setText("0.0");
	} 
	
	/**
	 * Show modal dialog
	 *
	 */
	public void doModal() {
		// setVisible(true) blocks here until propertyChange hides the dialog, so callers read
		// getRetState() and logFilePath after doModal returns.
		setLocationRelativeTo(this.parentAppl);
		logFilePathField.requestFocusInWindow();
		setVisible(true);
	}
	
	/**
	 * Check, if the data is useful as return values
	 * @param evt - PropertyChangeEvent
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String prop = evt.getPropertyName();
	
		// The isVisible check drops pane events that arrive after the dialog has been hidden.
		if (isVisible()
			&& (evt.getSource() == optionPane)
			&& (JOptionPane.VALUE_PROPERTY.equals(prop) ||
				JOptionPane.INPUT_VALUE_PROPERTY.equals(prop))) {
			Object value = optionPane.getValue();
	
			if (value == JOptionPane.UNINITIALIZED_VALUE) {
				//ignore reset
				return;
							}
	
								// Reset the JOptionPane's value.
								// If you don't do this, then if the user
								// presses the same button next time, no
								// property change event will be fired.
			optionPane.setValue(
			JOptionPane.UNINITIALIZED_VALUE);
			// Values reaching here are Integers: a button index from the pane or CLOSED_OPTION
			// from the window listener.
			this.retState = ((Integer)value).intValue();
	
			// YES_OPTION and OK_OPTION are both 0, so this branch is the OK button. A failed check
			// returns without hiding, so the dialog stays open for correction. The pane value was
			// already reset, so pressing OK again fires a new event.
			if (this.retState == JOptionPane.YES_OPTION) {
				// Start time is checked first, so when both fields are bad only the time error is
				// shown.
				if(!isStartTimeOK()) { 
					return; 
				}
				if(!isLogFilePathOK()) { 
					return; 
				}							
				this.setVisible(false);
			} else {
				this.setVisible(false);
			}
		}
	}
	
	/**
	 * Check name of log file
	 * @param none
	 */
	private boolean isLogFilePathOK() {
		// logFilePath is overwritten even when the check fails and then holds null. The path is
		// resolved against the applet's working directory, and a missing file or a directory gives
		// null.
		this.logFilePath = 
			this.parentAppl.getAbsolutePath(this.logFilePathField.getText());
		if(this.logFilePath == null) {
			JOptionPane.showMessageDialog(this,
					"Log file " + this.logFilePathField.getText() +
						" is not found or cannot be opened!", 
					"Log file error", JOptionPane.ERROR_MESSAGE);
			logFilePathField.requestFocusInWindow();
			logFilePathField.selectAll();
			return false;
		}
		return true;
	}

	/**
	 * Check start time field
	 * @param none
	 */
	private boolean isStartTimeOK() {
		try {
			// This only checks that the text parses; the value is not kept, so callers read
			// startTimeStampField themselves.
			Double.parseDouble( this.startTimeStampField.getText() );
		}
		catch (NumberFormatException nfe) {
			System.out.println("Start LogFile time " + 
					this.startTimeStampField.getText() +
					"is not double");
			JOptionPane.showMessageDialog(this,
					"Start LogFile time " +
						this.startTimeStampField.getText() +
						" is not double", 
					"Strat time error", JOptionPane.ERROR_MESSAGE);
			startTimeStampField.requestFocusInWindow();
			startTimeStampField.selectAll();
			return false;
		}
		return true;
	}
	
	/**
	 * Calls a file open dialog
	 * @param none
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == this.filePathButton) {
				JFileChooser fc = new JFileChooser(this.parentAppl.getWorkingDir());
				int returnVal = fc.showOpenDialog(this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					// A chosen file still goes through isLogFilePathOK when OK is pressed, which
					// re-resolves logFilePath.
					this.logFilePathField.setText(file.getAbsolutePath());
	     			this.logFilePath = file.getAbsolutePath();
				}			
		}
	}

	/**
	 * Fill log file filepath dialog button
	 * @param none
	 * @return filepath dialog button
	 */
	private JButton getFilePathButton() {
		// This runs from the field initializer while filePathButton is still null, so the button
		// is built here. getLblPath and getLblTime work the same way.
		if (filePathButton == null) {
			filePathButton = new JButton();
			filePathButton.setSize(new Dimension(89, 30));
			filePathButton.setText("...");
			filePathButton.setPreferredSize(new Dimension(34, 20));
		}
		return filePathButton;
	}
	
	/**
	 * Return state of dialog
	 * @param none
	 * @return return state value
	 */
	public int getRetState(){
		// CANCEL_OPTION until the first button press. After the dialog closes it is OK_OPTION (0),
		// CANCEL_OPTION (2) or CLOSED_OPTION (-1).
		return this.retState;
	}

	/**
	 * Fill log field path label
	 * @param none
	 * @return field path label
	 */
	private JLabel getLblPath() {
		if (lblPath == null) {
			lblPath = new JLabel();
			lblPath.setText("Path:");
		}
		return lblPath;
	}
	
	/**
	 * Fill time label
	 * @param none
	 * @return Time label
	 */
	private JLabel getLblTime() {
		if (lblTime == null) {
			lblTime = new JLabel();
			lblTime.setText("Start time:");
		}
		return lblTime;
	}
}
