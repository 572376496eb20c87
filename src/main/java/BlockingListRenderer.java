import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * JList specialization for BlockingListModel
 * 
 */

public class BlockingListRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;
	/** Last selected time point */
	private int selIndex = -1;
	/** Normal text color */
	public Color textColor =
		ExtNavigationApplet.normalColor;
	
	/**
	 * Set new selected time point
	 * @param newSelIndex - line to be mark
	 */
	public void setTimeStampIndex( int newSelIndex ){
		this.selIndex = newSelIndex;
		return;
	}
	
	/**
	 * Return component supporting rendering process
	 * @param list - JList to be displayed
	 * @param value - value of the cell
	 * @param index - index of the row
	 * @param isSelected - true iff the cell is selected
	 * @param cellHasFocus - true iff the cell has the focus
	 * @return component supporting rendering process
	 */
	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {

	    // Background follows the selection. The timestamp row is red whether selected or not;
	    // other rows use textColor.
	    if (isSelected) {
	            setBackground(list.getSelectionBackground());			
	        if ( this.selIndex == index){
	            setForeground( ExtNavigationApplet.selColor );
	        } else {
		        setForeground(this.textColor);	            
	        }	
	    } else {
	        setBackground(list.getBackground());			
	        if ( this.selIndex == index){
	            setForeground( ExtNavigationApplet.selColor );
	        } else {
		        setForeground(this.textColor);	            
	        }	
	    }
	    setFont(ExtNavigationApplet.normalFont);
	    // value must be non-null, because toString is called on the native line.
	    setText(value.toString());
	    // The same component is returned for every cell. Every property is set on each call, so
	    // nothing carries over between rows.
	    return this;
	}
}
