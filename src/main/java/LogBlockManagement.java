import java.util.Arrays;
import java.util.List;

/**
 * This is log file parser using native C library.
 *
 */

public class LogBlockManagement {

	/**
	 * Null until init runs; isSupportedFile cannot be used before then. The list comes from
	 * Arrays.asList, so it is fixed-size.
	 */
	public static List sSupportedFiletypes;

	/** 
	 * Load native libraries for BLF or ASC parsing
	 * Must be called before any other methods of this class are called.
	 * @param none
	 */
	public static void init() {
		// load libraries for BLF reading
		System.loadLibrary( "binlog" );
		// Both libraries must load before any native method is called. A missing library throws
		// UnsatisfiedLinkError out of init.
		System.loadLibrary( "blfLogReader" );
		
		// set the supported file types
		sSupportedFiletypes = Arrays.asList(getSupportedFiletypes());
	}

	/** 
	 * Closing log file 
	 * @param fileHandle - descriptor of opened log file
	 */
	public static native void closeLog( int fileHandle );
	
	/** 
	 * Open log file
	 * @param filePath - path to the log file
	 * @param fileHandle - descriptor of opened log file
	 * @param fileSize	- filesize
	 * @return action result
	 */
	public static native int openLog( String filePath,
			int[] fileHandle,
			int[] fileSize );
	
	/** 
	 * Find and mark needed time position within log file
	 * @param fileHandle - file descriptor
	 * @param timeStamp - position search
	 * @param selLineNr - found line number
	 * @return action result
	 */
	public static native int findTimeStamp( int fileHandle,
			double timeStamp,
			int[] selLineNr );
	
	/** 
	 * Read required line from the file
	 * @param fileHandle - Number of opened file
	 * @param index - line number
	 * @return record selected 
	 */
	public static native String getLogLine( int fileHandle, int index );

	/** 
	 * Return an array of supported file types
	 * @return an array of supported file types
	 */
	private static native String[] getSupportedFiletypes();

}
