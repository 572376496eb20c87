/*
 * Starts the applet through AppletViewer.start with a parameter list, then reads its Swing tree
 * from the test thread. lists() pulls the BlockingList of each tab out of the JTabbedPane, and
 * sizes() and marks() turn their row counts and red rows into short strings that the tests
 * compare. Dialogs the applet opens are found by polling Window.getWindows. Buttons are pressed
 * with invokeLater, so a modal dialog that holds the event thread never holds the test thread too.
 * After each test, close() restores user.dir and disposes every window, so no state carries over
 * to the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The applet as AppletViewer hosts it; runs under Xvfb
 */
public class ExtNavigationAppletTest {

	/**
	 * Each test gets a fresh folder, removed after the test, for copies of the trace files and for
	 * the report tree.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Bounds the polling loops that have no limit of their own, such as those in closeMessage and
	 * waitClosed, so a dialog that never closes fails the test instead of hanging it.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/**
	 * These are absolute paths fixed at class load, so they still resolve after the applet changes
	 * user.dir.
	 */
	private static final String ASC = LogBlockManagementTest.resource("trace.asc");
	private static final String BLF = LogBlockManagementTest.resource("trace.blf");

	/** The applet moves user.dir to its working directory; each test starts from here */
	private static final String USER_DIR = System.getProperty("user.dir");

	/**
	 * Set by start(); tests pass it text lines such as "showTimeStamp 1.5" to call the applet the
	 * way the page's script would.
	 */
	private AppletViewer viewer;

	@After
	public void close() throws Exception {
		System.setProperty("user.dir", USER_DIR);
		onEdt(new Callable<Object>() {
			public Object call() {
				// dispose() fires no windowClosing event, so the viewer frame's close handler,
				// which would call System.exit, never runs.
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				return null;
			}
		});
	}

	private ExtNavigationApplet start(String... params) throws Exception {
		this.viewer = AppletViewer.start(params);
		return this.viewer.applet;
	}

	/**
	 * Wrapping the task in a FutureTask carries its result, or an assertion it throws on the event
	 * thread, back to the test; get() rethrows a failure inside an ExecutionException.
	 */
	private static <T> T onEdt(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<T>(task);
		SwingUtilities.invokeAndWait(future);
		return future.get();
	}

	/** The first component of a type below a container, or null */
	private static <T> T find(Container root, Class<T> type, String text) {
		// Searches depth first in component order. A non-null text is cast to AbstractButton, so
		// it may only be given with a button type.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton)c).getText()))) {
				return type.cast(c);
			}
			T found = (c instanceof Container) ? find((Container)c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Wait for a showing dialog, of the title unless it is null, holding a component of a type */
	private static <T> T waitFor(Class<T> type, String title) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 seconds, because the dialog opens later on the
		// event thread after a click queued with invokeLater.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()
						&& (title == null || title.equals(((Dialog)w).getTitle()))) {
					T found = find(w, type, null);
					if (found != null) {
						return found;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** Wait for a message dialog, check its text and close it */
	private static void closeMessage(String title, String text) throws Exception {
		final JOptionPane pane = waitFor(JOptionPane.class, title);
		assertTrue(pane.getMessage().toString().contains(text));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pane.setValue(JOptionPane.OK_OPTION);
			}
		});
		// Waits until the pane is really gone, so the next waitFor cannot find this same dialog
		// again.
		while (pane.isShowing()) {
			Thread.sleep(50);
		}
	}

	/** Click a button on the event thread without waiting for it */
	private static void click(Container root, String text) {
		final AbstractButton button = find(root, AbstractButton.class, text);
		// invokeLater rather than invokeAndWait: doClick may open a modal dialog, and
		// invokeAndWait would not return until that dialog closed, leaving the test unable to
		// answer it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/** The lists of the tabs */
	private static BlockingList[] lists(final ExtNavigationApplet applet) throws Exception {
		return onEdt(new Callable<BlockingList[]>() {
			public BlockingList[] call() {
				// Each tab is expected to hold a JScrollPane whose view is that tab's
				// BlockingList.
				JTabbedPane tabs = find(applet.getContentPane(), JTabbedPane.class, null);
				BlockingList[] lists = new BlockingList[tabs.getTabCount()];
				for (int i = 0; i < lists.length; i++) {
					JScrollPane scroll = find((Container)tabs.getComponentAt(i), JScrollPane.class, null);
					lists[i] = (BlockingList)scroll.getViewport().getView();
				}
				return lists;
			}
		});
	}

	/** Row count of each tab, the selected one marked with * */
	private static String sizes(ExtNavigationApplet applet) throws Exception {
		StringBuilder text = new StringBuilder();
		for (BlockingList list : lists(applet)) {
			// Only the selected tab's list is showing, so the * marks it; for example, "8* 0 4"
			// means three tabs of 8, 0 and 4 rows with the first one selected.
			text.append(list.getModel().getSize()).append(list.isShowing() ? "* " : " ");
		}
		return text.toString().trim();
	}

	/** The red row of each tab, -1 for none; in the shown tab it must be in view */
	private static String marks(ExtNavigationApplet applet) throws Exception {
		final BlockingList[] lists = lists(applet);
		return onEdt(new Callable<String>() {
			public String call() {
				StringBuilder text = new StringBuilder();
				for (BlockingList list : lists) {
					int mark = -1;
					for (int i = 0; i < list.getModel().getSize(); i++) {
						// Each row is rendered as neither selected nor focused, so selection
						// colours cannot hide the red foreground.
						Component c = list.getCellRenderer().getListCellRendererComponent(list,
								list.getModel().getElementAt(i), i, false, false);
						if (Color.RED.equals(c.getForeground())) {
							// A red row in the shown tab must overlap the visible area, which
							// checks that the applet scrolled to it.
							assertTrue(!list.isShowing()
								|| list.getVisibleRect().intersects(list.getCellBounds(i, i)));
							mark = i;
						}
					}
					text.append(mark).append(' ');
				}
				return text.toString().trim();
			}
		});
	}

	@Test
	public void startShowsTabsOfSupportedFiles() throws Exception {
		// The upper-case name checks that an extension is recognised whatever its case.
		File blf = new File(this.tmp.getRoot(), "TRACE.BLF");
		Files.copy(new File(BLF).toPath(), blf.toPath());
		ExtNavigationApplet applet = start("logFiles=" + ASC + "|0.0|notes.txt|1|missing.asc|0|" + blf + "|0");
		// Three tabs are expected: 8 rows from the ASC trace, an empty one, and 4 from the BLF
		// copy, with the first selected.
		assertEquals("8* 0 4", sizes(applet));
		assertTrue(find(applet.getContentPane(), AbstractButton.class, "Autoscrolling").isSelected());
		assertTrue(find(applet.getContentPane(), AbstractButton.class, "Add...").isShowing());
	}

	@Test
	public void showTimeStampMarksTheLineInEveryStartedTab() throws Exception {
		ExtNavigationApplet applet = start("logFiles=" + ASC + "|0.0|" + BLF + "|1.0");
		// Marks stay where they are until a call moves them: an unparsable time, or any time while
		// autoscrolling is off, leaves "6 2" in place.
		applet.showTimeStamp("0.5");
		assertEquals("6 -1", marks(applet));
		// A void method called through the viewer gives null.
		assertNull(this.viewer.call("showTimeStamp 1.5"));
		assertEquals("6 2", marks(applet));
		applet.showTimeStamp("abc");
		assertEquals("6 2", marks(applet));
		this.viewer.call("setAutoScrollingActive false");
		applet.showTimeStamp("0");
		assertEquals("6 2", marks(applet));
		// assignLogFile: a start time that is no number counts as 0.0
		this.viewer.call("setAutoScrollingActive true");
		assertEquals("true", this.viewer.call("assignLogFile " + BLF + " now"));
		// The newly assigned file becomes a third tab and is selected.
		assertEquals("8 4 4*", sizes(applet));
		applet.showTimeStamp("0.7");
		assertEquals("6 2 1", marks(applet));
	}

	@Test
	public void workingDirectoryComesFromDocUrl() throws Exception {
		File report = this.tmp.newFolder("report");
		new File(report, "index.html").createNewFile();
		Files.copy(new File(ASC).toPath(), new File(this.tmp.getRoot(), "trace.asc").toPath());
		ExtNavigationApplet applet = start("docUrl=" + new File(report, "index.html").toURI(),
				"logFiles=trace.asc|0");
		// The expected working directory is the temp root, one level above the folder that holds
		// the page, so the relative "trace.asc" resolves there.
		String root = this.tmp.getRoot().getCanonicalPath();
		assertEquals(root, applet.getWorkingDir());
		assertEquals("8*", sizes(applet));
		assertEquals(root + "/trace.asc", applet.getAbsolutePath("trace.asc"));
		// getAbsolutePath gives null both for a directory and for a file that does not exist.
		assertNull(applet.getAbsolutePath("report"));
		assertNull(applet.getAbsolutePath("missing.asc"));
		// A directory that does not exist is refused; an existing one then becomes the base for
		// relative names.
		assertFalse(applet.setWorkingDir(root + "/none"));
		assertTrue(applet.setWorkingDir(root + "/report"));
		assertEquals(root + "/report/index.html", applet.getAbsolutePath("index.html"));
		assertNull(applet.getAbsolutePath("trace.asc"));
	}

	/** Click Add..., check the chooser's filter and choose a file */
	private static void choose(ExtNavigationApplet applet, final File file) throws Exception {
		click(applet.getContentPane(), "Add...");
		final JFileChooser chooser = waitFor(JFileChooser.class, null);
		onEdt(new Callable<Object>() {
			public Object call() {
				// The filter accepts directories and .asc in any case, and rejects other
				// extensions.
				assertTrue(chooser.getFileFilter().accept(file.getParentFile()));
				assertTrue(chooser.getFileFilter().accept(new File("a.ASC")));
				assertFalse(chooser.getFileFilter().accept(new File("a.txt")));
				chooser.setSelectedFile(file);
				chooser.approveSelection();
				return null;
			}
		});
	}

	@Test
	public void addButtonOpensTheChosenFile() throws Exception {
		ExtNavigationApplet applet = start("logFiles=" + ASC + "|0");
		File blf = new File(this.tmp.newFolder("logs"), "copy.blf");
		Files.copy(new File(BLF).toPath(), blf.toPath());
		// notes.txt is never created; the chooser approves it anyway, and the applet answers with
		// an information message.
		choose(applet, new File(blf.getParentFile(), "notes.txt"));
		closeMessage("Information", "\"notes.txt\" is not supported");
		choose(applet, blf);
		// The file is opened after the chooser closes, so the test polls until the second tab
		// appears.
		while (lists(applet).length < 2) {
			Thread.sleep(50);
		}
		assertEquals("8 4*", sizes(applet));
		// The working directory follows the folder of the chosen file.
		assertEquals(blf.getParent(), applet.getWorkingDir());
	}

	/** Wait for the dialog, fill its fields and press a button */
	private static void press(final AddLogFile dialog, final String time, final String path, String button)
			throws Exception {
		// show() only queued doModal, so the dialog may not be up yet.
		while (!dialog.isShowing()) {
			Thread.sleep(50);
		}
		onEdt(new Callable<Object>() {
			public Object call() {
				dialog.startTimeStampField.setText(time);
				// The first JTextField found in the content pane receives the path.
				find(dialog.getContentPane(), JTextField.class, null).setText(path);
				return null;
			}
		});
		click(dialog.getContentPane(), button);
	}

	/** Show the dialog without waiting for it, as its caller would */
	private static void show(final AddLogFile dialog) {
		// doModal returns only when the dialog closes, so it runs from the event queue and leaves
		// the test thread free to fill in the fields and press the buttons.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.doModal();
			}
		});
	}

	private static void waitClosed(AddLogFile dialog, int state) throws Exception {
		while (dialog.isVisible()) {
			Thread.sleep(50);
		}
		assertEquals(state, dialog.getRetState());
	}

	@Test
	public void addLogFileDialogChecksItsFields() throws Exception {
		final ExtNavigationApplet applet = start();
		final AddLogFile dialog = onEdt(new Callable<AddLogFile>() {
			public AddLogFile call() {
				return new AddLogFile(applet);
			}
		});
		show(dialog);
		press(dialog, "abc", ASC, "OK");
		closeMessage("Strat time error", "abc is not double");
		// A field that fails its check shows a message and leaves the dialog open for another try.
		assertTrue(dialog.isVisible());
		press(dialog, "2.5", "missing.asc", "OK");
		closeMessage("Log file error", "missing.asc is not found");
		assertTrue(dialog.isVisible());
		press(dialog, "2.5", ASC, "OK");
		waitClosed(dialog, JOptionPane.OK_OPTION);
		assertEquals(ASC, dialog.logFilePath);
		show(dialog);
		// Cancel closes the dialog without checking fields, even a start time of "x" and an empty
		// path.
		press(dialog, "x", "", "Cancel");
		waitClosed(dialog, JOptionPane.CANCEL_OPTION);
		show(dialog);
		while (!dialog.isShowing()) {
			Thread.sleep(50);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A WINDOW_CLOSING event acts like the window's close button and must give
				// CLOSED_OPTION.
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			}
		});
		waitClosed(dialog, JOptionPane.CLOSED_OPTION);
	}
}
