package org.lanvanex.rplayControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lanvanex.Recording;
import org.lanvanex.rplayModel.ContentMessage;
import org.lanvanex.rplayModel.JSliderMinMaxChangeMessage;
import org.lanvanex.rplayModel.JSliderValueChangeMessage;

/** The rules that every replay rests on, read through Player.run on the test's thread. */
public class PlayerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> contents = new ArrayList<String>();
	private final List<Long> shownAt = new ArrayList<Long>();
	private final List<Integer> frames = new ArrayList<Integer>();
	private int[] range;

	private Player play(String output, int frameLength, int startPoint, double speedRatio) throws Exception {
		Player player = new Player();
		player.setUrl(Recording.write(folder.newFile(), output, frameLength).toURI().toURL());
		player.setStartPoint(startPoint);
		player.setSpeedRatio(speedRatio);
		player.addObserver((o, arg) -> {
			if (arg instanceof ContentMessage) {
				contents.add(new String(((ContentMessage) arg).getContent(), StandardCharsets.UTF_8));
				shownAt.add(System.nanoTime() / 1000000);
			} else if (arg instanceof JSliderValueChangeMessage) {
				frames.add(((JSliderValueChangeMessage) arg).getValue());
			} else if (arg instanceof JSliderMinMaxChangeMessage) {
				range = new int[] { ((JSliderMinMaxChangeMessage) arg).getMin(), ((JSliderMinMaxChangeMessage) arg).getMax() };
			}
		});
		player.run();
		return player;
	}

	@Test
	public void everyFrameUpToTheLastShowsJustItsLengthInBytes() throws Exception {
		Player player = play("hello world!", 5, 0, 0);
		assertEquals(List.of("hello", " worl", "d!"), contents);
		assertArrayEquals(new int[] { 0, 3 }, range);
		assertEquals(List.of(1, 2, 3), frames);
		assertEquals(Player.SUCCESSEND, player.getState());
	}

	@Test
	public void anEscapeCutAtAFrameEndWaitsForTheNextFrame() throws Exception {
		// A title (ESC ... BEL) is whole and stays; the colour code after it is cut by the frame end.
		// What the last frame holds back has no next frame and is shown at the end.
		play("\u001b]0;t\u0007ab\u001b[31mcd\u001b[0mef", 11, 0, 0);
		assertEquals(List.of("\u001b]0;t\u0007ab", "\u001b[31mcd", "\u001b[0mef"), contents);
	}

	@Test
	public void aStartPointSkipsWholeFramesAndCountsFromThere() throws Exception {
		play("f1f2f3f4", 2, 2, 0);
		assertEquals(List.of("f3", "f4"), contents);
		assertEquals(List.of(3, 4), frames);
	}

	@Test
	public void theDelayIsTheTimestampGapTimesTheSpeedRatio() throws Exception {
		long start = System.nanoTime() / 1000000;
		play("abc", 1, 0, 0.2);
		assertTrue("the first frame waits nothing", shownAt.get(0) - start < 150);
		for (int i = 1; i < 3; i++) {
			long gap = shownAt.get(i) - shownAt.get(i - 1);
			assertTrue("1 s at ratio 0.2 waits 200 ms, not " + gap, gap >= 190 && gap < 400);
		}
	}
}
