/*
 * Drives the two replay applets the way a browser host would and checks what a user sees. open
 * creates an applet through an in-memory AppletStub whose code base and document base are the
 * test's temporary folder, runs init on the test thread, and finds the buttons by their label text
 * and the slider and speed label by walking the component tree with all. Clicks go through mouse,
 * which delivers a MouseEvent on the event thread and waits for it. await polls until the replay
 * thread has reported enough, then flushes the event queue before the assertions read the Swing
 * components.
 */
package org.lanvanex.rplayUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lanvanex.Recording;
import org.lanvanex.rplayControl.Player;
import org.lanvanex.rplayModel.JSliderValueChangeMessage;
import org.lanvanex.rplayModel.StateChangedMessage;
import org.zhouer.vt.VT100;

/**
 * The jobs of both applets, as the host runs them: an AppletStub for the code base and the
 * parameters, init off the event thread, then clicks on the real buttons and slider.
 */
public class AppletJobsTest {

	/** Frames are a second apart in a recording; at this ratio they come 50 ms apart. */
	private static final double RATIO = 0.05;

	/**
	 * The tests that loop over this open a fresh applet of each type on the same recording in the
	 * same folder.
	 */
	private static final List<Class<? extends JApplet>> BOTH = List.of(RplayApplet.class, RplayApplet1.class);

	/**
	 * Gives each test an empty folder, which open also uses as the applet's code base, so a
	 * recording written here is the one the applet finds.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** One applet as a user sees it, and the frame numbers its player has reported. */
	private static class Screen {
		JApplet applet;
		Player player;
		JButton start, pause, stop, faster, slower;
		JSlider slider;
		JLabel speed;
		/**
		 * Synchronized because the player's observer adds to it from the replay thread while the
		 * test thread reads its size and contents.
		 */
		List<Integer> frames = Collections.synchronizedList(new ArrayList<Integer>());

		/**
		 * The first VT100 in the tree, as text; callers compare with contains or strip spaces,
		 * since rows are padded and the VT100 view puts a space after each wide character.
		 */
		String terminal() {
			return find(applet, VT100.class).getTerminal().toString();
		}

		/**
		 * The theButtonsFollowEachPlayerState table shows this pattern for FILELOADEXCEPTION,
		 * STOPPED and SUCCESSEND, so awaiting it covers a failed load, a stop and a normal end
		 * alike.
		 */
		boolean ended() {
			return start.isEnabled() && !pause.isEnabled() && !stop.isEnabled();
		}
	}

	private Screen open(Class<? extends JApplet> type, Map<String, String> parameters) throws Exception {
		URL codeBase = folder.getRoot().toURI().toURL();
		Screen screen = new Screen();
		// The applet type is a parameter, so it is built through its no-argument constructor.
		screen.applet = type.getDeclaredConstructor().newInstance();
		screen.applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return codeBase;
			}

			public URL getCodeBase() {
				return codeBase;
			}

			public String getParameter(String name) {
				return parameters.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		// Called directly on the test thread, after setStub, so getCodeBase and getParameter
		// already answer from the stub.
		screen.applet.init();
		// getPlayer is called through each concrete applet class.
		screen.player = screen.applet instanceof RplayApplet ? ((RplayApplet) screen.applet).getPlayer()
				: ((RplayApplet1) screen.applet).getPlayer();
		// Set after init and before any click, so frames recorded one second apart are shown 50 ms
		// apart.
		screen.player.setSpeedRatio(RATIO);
		screen.player.addObserver((o, arg) -> {
			if (arg instanceof JSliderValueChangeMessage) {
				screen.frames.add(((JSliderValueChangeMessage) arg).getValue());
			}
		});
		// Each lookup throws AssertionError if no button carries exactly this text.
		screen.start = button(screen.applet, "开始");
		screen.pause = button(screen.applet, "暂停");
		screen.stop = button(screen.applet, "停止");
		screen.faster = button(screen.applet, "快放");
		screen.slower = button(screen.applet, "慢放");
		screen.slider = find(screen.applet, JSlider.class);
		// At open the speed label is the only one reading "1"; get throws if none is found.
		screen.speed = all(screen.applet, JLabel.class).stream().filter(label -> label.getText().equals("1")).findFirst().get();
		return screen;
	}

	/** Lines "line NN", a frame each. */
	private File lines(String name, int count) throws Exception {
		// "line NN\r\n" is 9 bytes, so a frame length of 9 puts exactly one line in each frame:
		// count lines give count frames.
		String output = IntStream.rangeClosed(1, count).mapToObj(i -> String.format("line %02d\r\n", i))
				.collect(Collectors.joining());
		return Recording.write(folder.newFile(name), output, 9);
	}

	private static List<Integer> range(int from, int to) {
		return IntStream.rangeClosed(from, to).boxed().collect(Collectors.toList());
	}

	@Test
	public void replaysARecordingInTheTerminalView() throws Exception {
		String output = "\u001b[01;32mroot@demo\u001b[00m:~# echo 你好，世界\r\n你好，世界\r\n\u001b[31mred\u001b[0m\r\n"
				+ "exit\r\nlogout\r\nConnection closed.\r\n";
		// The output is 113 bytes in UTF-8, so frames of 32 give 4 frames (32, 32, 32, 17); the
		// first frame ends after the first byte of the first 你, so the view must join a character
		// split across two frames.
		Recording.write(folder.newFile("ssh.play"), output, 32);
		Screen screen = open(RplayApplet1.class, Map.of());
		click(screen.start);
		await(screen::ended);
		String shown = screen.terminal().replace(" ", "");
		// Spaces are removed because wide characters are padded with one and rows with blanks; the
		// colour codes must leave no text behind.
		assertTrue(shown, shown.startsWith("root@demo:~#echo你好，世界\n你好，世界\nred\nexit\nlogout\nConnectionclosed.\n"));
		assertEquals(4, screen.slider.getMaximum());
		assertEquals(4, screen.slider.getValue());
		assertEquals(range(1, 4), screen.frames);
	}

	@Test
	public void keepsATranscriptDroppingItsOlderHalfPast10000Characters() throws Exception {
		// Each line is 21 bytes, so 500 lines make 10500 characters, more than 10000, and the text
		// area must have dropped some.
		String output = IntStream.rangeClosed(1, 500).mapToObj(i -> String.format("transcript line %03d\r\n", i))
				.collect(Collectors.joining());
		Recording.write(folder.newFile("ssh.play"), output, 32);
		Screen screen = open(RplayApplet.class, Map.of());
		// Ratio 0 removes every delay, so the 329 frames (10500 / 32, rounded up) replay at once.
		screen.player.setSpeedRatio(0);
		click(screen.start);
		await(screen::ended);
		String text = find(screen.applet, JTextArea.class).getText();
		assertTrue(text.endsWith("transcript line 500\r\n"));
		// The kept text must be one unbroken tail of the output, with nothing reordered or
		// inserted.
		assertTrue(output.endsWith(text));
		assertTrue(text.length() < 10000);
		assertTrue(screen.terminal().contains("transcript line 500"));
	}

	@Test
	public void pausesAndResumesFromTheSameFrame() throws Exception {
		lines("ssh.play", 20);
		for (Class<? extends JApplet> type : BOTH) {
			Screen screen = open(type, Map.of());
			click(screen.start);
			await(() -> screen.frames.size() >= 3);
			// A click on the greyed-out Start must not start a second replay.
			mouse(screen.start, MouseEvent.MOUSE_CLICKED);
			click(screen.pause);
			assertEquals("继续", screen.pause.getText());
			int shown = screen.frames.size();
			// 300 ms is six frame gaps at RATIO, long enough for a paused replay to have shown
			// more frames if it had kept running.
			Thread.sleep(300);
			assertEquals(shown, screen.frames.size());
			click(screen.pause);
			assertEquals("暂停", screen.pause.getText());
			await(screen::ended);
			// Exactly 1 to 20: resuming neither repeats nor skips a frame, and the click on the
			// disabled Start added no second run.
			assertEquals(range(1, 20), screen.frames);
		}
	}

	@Test
	public void stopsAndStartsAgainFromTheFirstFrame() throws Exception {
		lines("ssh.play", 20);
		for (Class<? extends JApplet> type : BOTH) {
			Screen screen = open(type, Map.of());
			screen.player.setSpeedRatio(0.2);
			click(screen.start);
			await(() -> screen.frames.size() >= 3);
			click(screen.stop);
			assertTrue(screen.ended());
			int shown = screen.frames.size();
			Thread.sleep(300);
			assertEquals(shown, screen.frames.size());
			screen.frames.clear();
			click(screen.start);
			await(() -> screen.frames.size() >= 1);
			if (type == RplayApplet1.class) {
				assertFalse("the screen is cleared first", screen.terminal().contains("line 02"));
			}
			// The rest of the replay is awaited at the faster ratio.
			screen.player.setSpeedRatio(RATIO);
			await(screen::ended);
			assertEquals(range(1, 20), screen.frames);
		}
	}

	@Test
	public void fasterHalvesAndSlowerDoublesTheDelay() throws Exception {
		for (Class<? extends JApplet> type : BOTH) {
			Screen screen = open(type, Map.of());
			screen.player.setSpeedRatio(1);
			click(screen.faster);
			// The label shows the inverse of the ratio: faster takes 1 to 0.5, shown as 1 / 0.5 =
			// 2.0.
			assertEquals("2.0", screen.speed.getText());
			assertEquals(0.5, screen.player.getSpeedRatio(), 0);
			click(screen.slower);
			// Two slower clicks take 0.5 to 1 and then to 2, shown as 1 / 2 = 0.5.
			click(screen.slower);
			assertEquals("0.5", screen.speed.getText());
			assertEquals(2, screen.player.getSpeedRatio(), 0);
		}
	}

	@Test
	public void draggingPausesAndReleasingReplaysFromTheSlidersFrame() throws Exception {
		lines("ssh.play", 20);
		Screen screen = open(RplayApplet1.class, Map.of());
		click(screen.start);
		await(() -> screen.frames.size() >= 3);
		mouse(screen.slider, MouseEvent.MOUSE_DRAGGED);
		assertEquals("继续", screen.pause.getText());
		assertEquals(Player.SUSPENDED, screen.player.getState());
		screen.frames.clear();
		// setValue runs on the event thread, where Swing expects its components to be changed.
		EventQueue.invokeAndWait(() -> screen.slider.setValue(15));
		mouse(screen.slider, MouseEvent.MOUSE_RELEASED);
		await(screen::ended);
		// Like a start point in PlayerTest, where a start point of 2 gives frames 3 and 4, slider
		// value 15 skips frames 1 to 15 whole and reports 16 to 20.
		assertEquals(range(16, 20), screen.frames);
		assertFalse("the screen is cleared first", screen.terminal().contains("line 02"));
		assertTrue(screen.terminal().contains("line 20"));
	}

	@Test
	public void anAppletParameterNamesTheRecording() throws Exception {
		// ssh.play is written too, so frames 1 to 5 prove that the parameter's file was read
		// rather than ssh.play.
		lines("ssh.play", 2);
		File other = lines("other.play", 5);
		Screen screen = open(RplayApplet1.class, Map.of("PlayFile.url", other.toURI().toURL().toString()));
		click(screen.start);
		await(screen::ended);
		assertEquals(range(1, 5), screen.frames);
	}

	@Test
	public void aMissingRecordingEndsInFileLoadException() throws Exception {
		for (Class<? extends JApplet> type : BOTH) {
			// No recording is written in this test's folder, so Start can only end in a failed
			// load.
			Screen screen = open(type, Map.of());
			click(screen.start);
			await(screen::ended);
			assertEquals(Player.FILELOADEXCEPTION, screen.player.getState());
		}
	}

	@Test
	public void theButtonsFollowEachPlayerState() throws Exception {
		for (Class<? extends JApplet> type : BOTH) {
			Screen screen = open(type, Map.of());
			// state, then Start, Pause and Stop enabled, and the Pause button's text
			Object[][] expected = { { Player.STARTED, false, true, true, "暂停" },
					{ Player.SUSPENDED, false, true, true, "继续" }, { Player.FILELOADEXCEPTION, true, false, false, "继续" },
					{ Player.RESUMED, false, true, true, "暂停" }, { Player.SUSPENDED, false, true, true, "继续" },
					{ Player.STOPPED, true, false, false, "暂停" }, { Player.SUSPENDED, false, true, true, "继续" },
					{ Player.SUCCESSEND, true, false, false, "暂停" } };
			for (Object[] row : expected) {
				((java.util.Observer) screen.applet).update(screen.player, new StateChangedMessage((Integer) row[0]));
				String state = type.getSimpleName() + " in state " + row[0];
				assertEquals(state, row[1], screen.start.isEnabled());
				assertEquals(state, row[2], screen.pause.isEnabled());
				assertEquals(state, row[3], screen.stop.isEnabled());
				assertEquals(state, row[4], screen.pause.getText());
			}
		}
	}

	private static void click(JButton button) throws Exception {
		// Fails on a greyed-out button instead of sending a click that nothing would act on.
		assertTrue(button.getText() + " is enabled", button.isEnabled());
		mouse(button, MouseEvent.MOUSE_CLICKED);
	}

	private static void mouse(Component target, int id) throws Exception {
		// Only this one event id is delivered, at (5, 5) with button 1; invokeAndWait returns once
		// the component's listeners have run.
		EventQueue.invokeAndWait(() -> target.dispatchEvent(
				new MouseEvent(target, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
	}

	private static void await(BooleanSupplier condition) throws Exception {
		// The condition is checked before each 10 ms sleep; after 10 s the test fails.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
		}
		// The empty task runs only after event-thread work queued before it, such as button
		// changes that follow the player's state messages.
		EventQueue.invokeAndWait(() -> {
		});
	}

	private static JButton button(Container root, String text) {
		for (JButton button : all(root, JButton.class)) {
			if (button.getText().equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static <T> T find(Container root, Class<T> type) {
		// The first match in the depth-first order of all; throws IndexOutOfBoundsException when
		// there is none.
		return all(root, type).get(0);
	}

	private static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : root.getComponents()) {
			// A component that matches is not searched further, so matches nested inside a match
			// are not returned.
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}
}
