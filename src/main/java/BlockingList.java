import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * This is JList for logging file showing.
 * It is design to support r/o  cursor
 *
 */

public class BlockingList extends JList {
	private static final long serialVersionUID = 1L;
	/** Renderer specialisation */
	private BlockingListRenderer blkRenderer = 
		new BlockingListRenderer();
	/** Model specialisation */
	private BlockingListModel blkModel;
	
	/**
	 * BlockingList constructor 
	 * @param model - data supplier
	 *
	 */
	public BlockingList(BlockingListModel model){
		// The model must not be null. The list hands its renderer to the model, so setTextColor on
		// the model reaches this renderer.
		super(model);
		this.blkModel = model;
		this.blkModel.setBlkRenderer(this.blkRenderer);
		this.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		return;
	}
	
	/**
	 * Return pointer to renderer
	 * @param none
	 * @return pointer to renderer
	 */
	public ListCellRenderer getCellRenderer() {
		// Overriding this keeps this renderer in use even if setCellRenderer is called.
		return this.blkRenderer;	
	}
	
	/**
	 * Actuate row in list
	 * @param none
	 */
	public void showTimeStamp() {
		// Uses the line number that findTimeStamp wrote into selLineNr[0]. The line is marked and
		// scrolled into view; the list selection is not changed.
		this.blkRenderer.setTimeStampIndex(this.blkModel.selLineNr[0]);
		this.ensureIndexIsVisible(this.blkModel.selLineNr[0]);
		repaint();
	}
}
