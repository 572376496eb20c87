import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Example host that plays the hosting page: it starts ExtNavigationApplet in a window with the
 * name=value parameters of its command line, and calls the applet's public methods named on
 * its standard input, one call a line (e.g. "showTimeStamp 12.5"), as the page's script would.
 */
public class AppletViewer implements AppletStub {

	/** Applet parameters from the command line */
	private HashMap<String, String> params = new HashMap<String, String>();

	/** The applet shown */
	ExtNavigationApplet applet = new ExtNavigationApplet();

	/** Window hosting the applet */
	JFrame frame;

	/**
	 * Start the applet and call its methods named on standard input
	 * @param args - applet parameters as name=value
	 */
	public static void main(String[] args) throws Exception {
		AppletViewer viewer = start(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			try {
				String result = viewer.call(line);
				if (result != null) {
					System.out.println(result);
				}
			} catch (InvocationTargetException e) {
				System.out.println("Error in " + line + ": " + e.getCause());
			} catch (Exception e) {
				System.out.println("Error in " + line + ": " + e);
			}
		}
	}

	/**
	 * Put the applet in a window, call init() and start(), and show the window
	 * @param args - applet parameters as name=value
	 * @return the viewer of the started applet
	 */
	public static AppletViewer start(String[] args) throws Exception {
		final AppletViewer viewer = new AppletViewer();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) {
				viewer.params.put(arg.substring(0, eq), arg.substring(eq + 1));
			}
		}
		viewer.applet.setStub(viewer);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				viewer.frame = new JFrame("ExtNavigationApplet");
				viewer.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				viewer.frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						viewer.applet.stop();
						viewer.applet.destroy();
						System.exit(0);
					}
				});
				viewer.frame.add(viewer.applet);
				viewer.frame.setSize(800, 600);
			}
		});
		viewer.applet.init();
		viewer.applet.start();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				viewer.frame.setVisible(true);
			}
		});
		return viewer;
	}

	/**
	 * Call a public method of the applet as the page's script does
	 * @param line - the method's name and its arguments, separated by spaces
	 * @return what the method returns as text, or null for a void method
	 */
	public String call(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		for (Method method : ExtNavigationApplet.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(words[0]) && types.length == words.length - 1) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					args[i] = (types[i] == boolean.class) ? Boolean.valueOf(words[i + 1]) : words[i + 1];
				}
				Object result = method.invoke(this.applet, args);
				return (method.getReturnType() == void.class) ? null : String.valueOf(result);
			}
		}
		throw new NoSuchMethodException(line);
	}

	public String getParameter(String name) {
		return this.params.get(name);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
