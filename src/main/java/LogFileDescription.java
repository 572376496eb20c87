/**
 * This is logging file descriptor 
 *
 */
class LogFileDescription {
	
	/**
	 * Fields initialise in declaration order, so blkModel exists before textList's constructor
	 * receives it.
	 */
	public LogFileDescription() {
	}
	
	/** Path of current log file. Without user.dir. */
	public String filePath;

	/** Start time */
	public double startTime;

	/** Bufferized access to log file */
	public BlockingListModel blkModel =
		new BlockingListModel();
	/** Data representation */
	public BlockingList textList = new BlockingList(blkModel);
}
