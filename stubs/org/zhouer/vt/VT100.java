/*
 * Stand-in for the terminal emulator component that the applets embed, which no reachable
 * registry serves. The emulation itself is handed on to jvt220 (cl.felipebarriga:jvt220): this
 * class only decodes the recorded bytes and feeds the characters to jvt220's Swing front end.
 */
package org.zhouer.vt;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import nl.lxtreme.jvt220.terminal.ITerminal.ITextCell;
import nl.lxtreme.jvt220.terminal.ITerminalColorScheme;
import nl.lxtreme.jvt220.terminal.swing.SwingFrontend;
import nl.lxtreme.jvt220.terminal.swing.XtermColorScheme;
import nl.lxtreme.jvt220.terminal.vt220.VT220Terminal;

import org.zhouer.utils.Convertor;
import org.zhouer.zterm.Resource;

public class VT100 extends SwingFrontend {

	private static final long serialVersionUID = 1L;
	private static final int COLUMNS = 80;
	private static final int ROWS = 24;

	private static final ITerminalColorScheme COLORS = new XtermColorScheme();

	private CharsetDecoder decoder;
	/** Bytes of a character that the last call cut off. */
	private ByteBuffer undecoded = ByteBuffer.allocate(0);
	/** An xterm title (ESC ] ... BEL) that the last call did not finish. */
	private String title = "";
	/** The screen as last drawn by jvt220. */
	private volatile ITextCell[] cells;

	/** The 80x24 screen is drawn in the largest monospaced font that fits the image. */
	public VT100(Resource resource, Convertor conv, BufferedImage bi) {
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 1);
		while (fits(bi, font.deriveFont(font.getSize2D() + 1))) {
			font = font.deriveFont(font.getSize2D() + 1);
		}
		setFont(font);
		setTerminal(new VT220Terminal(COLUMNS, ROWS));
	}

	private static boolean fits(BufferedImage bi, Font font) {
		FontMetrics metrics = bi.getGraphics().getFontMetrics(font);
		return metrics.charWidth('@') * COLUMNS <= bi.getWidth() && rowHeight(metrics) * ROWS <= bi.getHeight();
	}

	/** jvt220 puts the font's leading and one more pixel below each row. */
	private static int rowHeight(FontMetrics metrics) {
		return metrics.getHeight() + 1;
	}

	public void setEncoding(String encoding) {
		decoder = Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	/** Shows output bytes; a character or a title cut at the end waits for the next call. */
	public synchronized void printchars(byte[] bytes) {
		ByteBuffer in = ByteBuffer.allocate(undecoded.remaining() + bytes.length).put(undecoded).put(bytes);
		in.flip();
		CharBuffer out = CharBuffer.allocate(in.remaining());
		decoder.decode(in, out, false);
		undecoded = in;
		String text = title + out.flip();
		int open = text.lastIndexOf("\u001b]");
		title = open >= 0 && text.indexOf('\u0007', open) < 0 ? text.substring(open) : "";
		text = text.substring(0, text.length() - title.length()).replaceAll("\u001b\\][^\u0007]*\u0007", "");
		// A wide (CJK) character takes two columns, as the recorded program counted them.
		List<Integer> chars = new ArrayList<Integer>();
		for (char c : text.toCharArray()) {
			chars.add((int) c);
			if (isWide(c)) {
				chars.add((int) ' ');
			}
		}
		try {
			writeCharacters(chars.toArray(new Integer[0]));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean isWide(char c) {
		FontMetrics metrics = getFontMetrics(getFont());
		return metrics.charWidth(c) > metrics.charWidth('@');
	}

	public void terminalChanged(ITextCell[] cells, BitSet changed) {
		this.cells = cells;
		super.terminalChanged(cells, changed);
	}

	/** jvt220 cuts every character to one column, so a wide one is drawn again across its two. */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		ITextCell[] shown = cells;
		FontMetrics metrics = getFontMetrics(getFont());
		int width = metrics.charWidth('@');
		int height = rowHeight(metrics);
		g.setFont(getFont());
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		for (int i = 0; shown != null && i < shown.length; i++) {
			if (shown[i] != null && isWide(shown[i].getChar())) {
				int x = getInsets().left + i % COLUMNS * width;
				int y = getInsets().top + i / COLUMNS * height;
				g.setColor(color(shown[i].getBackground(), COLORS.getBackgroundColor()));
				g.fillRect(x, y, 2 * width, height);
				g.setColor(color(shown[i].getForeground(), COLORS.getTextColor()));
				g.drawString(String.valueOf(shown[i].getChar()), x, y + metrics.getAscent());
			}
		}
	}

	private static Color color(int index, Color plain) {
		return index < 1 ? plain : COLORS.getColorByIndex(index - 1);
	}
}
