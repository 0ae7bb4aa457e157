package dravotra;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Drives the real windows from a test: runs code on the event thread, finds windows and their
 * components, waits for a condition.
 */
public class TestSupport {

	/**
	 * Runs the call on the event thread and waits. A checked exception it throws is rethrown here
	 * unchanged, while an Error such as a failed assertion arrives wrapped in
	 * InvocationTargetException. Must not be called from the event thread itself.
	 */
	public static <T> T onEdt(final Callable<T> call) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(call.call());
				} catch (Exception e) {
					failure.set(e);
				}
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/** Clicks later, so a modal dialog the click opens does not block the test. */
	public static void clickLater(final AbstractButton button) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Polls every 50 ms on the calling thread. The condition is tried at least once, and the
	 * timeout fails the test with an AssertionError.
	 */
	public static void waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Returns the first match in Window.getWindows order, waiting up to 10 s.
	 */
	public static <T extends Window> T showingWindow(final Class<T> type) throws Exception {
		return showingWindow(type, window -> true);
	}

	/** The first showing window of the type that the condition accepts. */
	public static <T extends Window> T showingWindow(final Class<T> type, final java.util.function.Predicate<T> condition) throws Exception {
		final AtomicReference<T> found = new AtomicReference<T>();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Window window : Window.getWindows()) {
					if (type.isInstance(window) && window.isShowing() && condition.test(type.cast(window))) {
						found.set(type.cast(window));
						return true;
					}
				}
				return false;
			}
		}, 10000);
		return found.get();
	}

	/** Presses the left button at the first point, moves through the others and releases. */
	public static void drag(Robot robot, Point... points) {
		// points must hold at least one point. The pauses let each event be delivered before the
		// next.
		robot.mouseMove(points[0].x, points[0].y);
		robot.delay(100);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i < points.length; i++) {
			robot.delay(100);
			robot.mouseMove(points[i].x, points[i].y);
		}
		robot.delay(100);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.delay(300);
	}

	public static void click(Robot robot, Point point, int buttonMask) {
		robot.mouseMove(point.x, point.y);
		robot.delay(100);
		robot.mousePress(buttonMask);
		robot.mouseRelease(buttonMask);
		robot.delay(300);
	}

	/**
	 * Starts a stand-in of stubs/ as its README says, on this test's display; each line it prints
	 * goes into printed.
	 */
	public static Process startStub(String name, int port, final List<String> printed) throws Exception {
		// Runs the stub as a single source file, from basedir or two folders up. Its error output
		// is merged, so a compile failure also lands in printed.
		Process stub = new ProcessBuilder("java", "stubs/" + name + ".java", Integer.toString(port))
				.directory(new File(System.getProperty("basedir", "../.."))).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		// Reading all output keeps the stub from blocking on a full pipe.
		new Thread() {
			public void run() {
				try {
					for (String line = out.readLine(); line != null; line = out.readLine()) {
						printed.add(line);
					}
				} catch (Exception e) {
				}
			}
		}.start();
		// Any first line, the startup message or an error, ends the wait.
		waitUntil(() -> !printed.isEmpty(), 30000);
		return stub;
	}

	/** Starts the Studio as main does, after closing the windows of an earlier test. */
	public static JAutomateStudio startStudio(String... args) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window window : Window.getWindows()) {
					window.dispose();
				}
			}
		});
		JAutomateStudio.main(args);
		JAutomateStudio studio = showingWindow(JAutomateStudio.class);
		// What the event thread did to start it is seen by the test from here on.
		SwingUtilities.invokeAndWait(() -> {
		});
		return studio;
	}

	public static <T extends Component> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static AbstractButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
				return (AbstractButton) component;
			}
			if (component instanceof Container) {
				AbstractButton found = button((Container) component, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
