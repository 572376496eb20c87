import java.awt.Color;

import javax.swing.AbstractListModel;

/** 
 * ListModel specialisation for BlockingList
 * 
 */

public class BlockingListModel extends AbstractListModel {
	private static final long serialVersionUID = 1L;
	/** File handle in blocking functions */
	public int[] fileHandle = new int[1];
/* Actual selected line
 */
	public int[] selLineNr = new int[1];
/* Start line of the buffer in file 
 */
	public int[] firstViewedAreaBlock = new int[1];
/* Size of viewed file 
 */
	public int[] fileSize = new int[1];
	/** reference to BlockingListRenderer */
	private BlockingListRenderer blkRenderer;
	
	/**
	 * Set font color
	 * @param newColor - new font color value
	 */
	public void setTextColor( Color newColor ){
		// setBlkRenderer must run first; the BlockingList constructor does that.
		this.blkRenderer.textColor = newColor;
		return;
	}
	
	/** 
	 * Determine LogFile size
	 * @param none
	 */
	public int getSize() {
		// Row count is fileSize[0]. It stays 0 unless openLog writes it, and then the list shows
		// no rows.
		return this.fileSize[0];
	}

	/**
	 * Set reference to BlockingListRenderer
	 * @param newBlkRenderer - reference to BlockingListRenderer
	 */
	public void setBlkRenderer( BlockingListRenderer newBlkRenderer ){
		this.blkRenderer = newBlkRenderer;
	}
	
	/**
	 * Read required line from file viewed
	 * @param index - index of line to be read
	 * @return - string read
	 */
	public Object getElementAt(int index) {
		// Nothing is cached here; every requested row is read through the native library.
		return LogBlockManagement.getLogLine(this.fileHandle[0], index);
	}
}
