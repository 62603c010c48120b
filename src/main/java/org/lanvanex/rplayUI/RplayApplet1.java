package org.lanvanex.rplayUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import org.dyno.visual.swing.layouts.Bilateral;
import org.dyno.visual.swing.layouts.Constraints;
import org.dyno.visual.swing.layouts.GroupLayout;
import org.dyno.visual.swing.layouts.Leading;
import org.lanvanex.rplayControl.Player;
import org.lanvanex.rplayModel.ContentMessage;
import org.lanvanex.rplayModel.JSliderMinMaxChangeMessage;
import org.lanvanex.rplayModel.JSliderValueChangeMessage;
import org.lanvanex.rplayModel.SpeedChangeMessage;
import org.lanvanex.rplayModel.StateChangedMessage;
import org.zhouer.utils.Convertor;
import org.zhouer.vt.VT100;
import org.zhouer.zterm.Resource;

public class RplayApplet1 extends JApplet implements Observer {

	private static final long serialVersionUID = 1L;

	private JPanel jPanel1;

	private JSlider jSlider0;

	private JPanel jPanel2;

	private JPanel jPanel0;

	private JButton jPauseButton;

	private JButton jStopButton;

	private JButton jSpeedUpButton;

	private JButton jSpeedDownButton;
	
	private JButton jStartButton;

	private Player player;

	private JLabel jLabel0;

	private JLabel jLabel1;

	/* Options, read from default.conf file */
	private Properties options = new Properties();

	private Component jPanel3;

	private VT100 vt;

	private Resource resource; 
	private Convertor conv;
	private BufferedImage bi;

	public void init() {
		/* this code attempts to load the default.conf file */

		try {
			/* try to load the default configuration file */
			InputStream in = RplayApplet.class
					.getResourceAsStream("/default.conf");
			options.load(in);
			in.close();
		} catch (Exception e) {
			// If the jar does not contain the file, it is fetched from the code base instead. If
			// that also fails, options stay empty.
			try {
				/*
				 * try to load the default configuration from the server whence
				 * the applet came
				 */
				URL url = new URL(getCodeBase() + "default.conf");
				InputStream in = url.openStream();
				options.load(in);
				in.close();
			} catch (Exception e1) {
				System.err.println("RplayApplet: cannot load default.conf");
				System.err.println("RplayApplet: "
						+ "try extracting it from the jar file");
				System.err.println("RplayApplet: expected file here: "
						+ getCodeBase() + "default.conf");

			}
		}

		/*
		 * override the default value if the parameter is specified in the
		 * embedding HTML page
		 */
		parameterOverride(options);

		/*
		 * this code attempts to read the PlayFile.url parameter from the
		 * default configuration file
		 */
		String filePath = options.getProperty("PlayFile.url");
		URL url = null;
		try {
			/*
			 * try to read a file using the value of the PlayFile.url parameter
			 * as url
			 */
			url = new URL(filePath);
		} catch (Exception e) {
			try {
				/*
				 * if the first trial failed, resolve the path relative to the
				 * applet's code base
				 */
				url = new URL(getCodeBase() + filePath);
			} catch (Exception ce) {
				// If both attempts fail, url stays null and is still handed to the player.
				System.err
						.println("RplayApplet: could not find config file: "
								+ ce);
			}
		}


		player = new Player();
		player.setUrl(url);
		player.addObserver(this);

		try {
			// init blocks until initComponents has run on the event thread. Any failure is only
			// printed, so init still returns and the player stays registered.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					initComponents();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initComponents() {
		this.add(getJPanel0(), BorderLayout.CENTER);
		this.setSize(1004, 715);
	}

	
	/**
	 * The terminal is created once and reused on later calls. The VT100 is held in a Component
	 * field, so it must be an AWT component.
	 */
	private VT100 getJPanel3() {
		if (jPanel3 == null) {
			resource = new Resource();
			conv = new Convertor();
			// The image size matches the terminal's preferred size set below, so changing one
			// means changing both.
			bi = new BufferedImage(994, 612,
					BufferedImage.TYPE_INT_RGB);
			vt = new VT100(resource, conv, bi);
			vt.setEncoding("UTF-8");
			jPanel3 = vt;
			jPanel3.setFocusable(true);
			jPanel3.setEnabled(true);
			jPanel3.setVisible(true);
			jPanel3.setPreferredSize(new Dimension(994, 612));
		}
		return (VT100) jPanel3;
	}

	private JLabel getJLabel1() {
		if (jLabel1 == null) {
			jLabel1 = new JLabel();
			jLabel1.setText("1");
		}
		return jLabel1;
	}

	private JLabel getJLabel0() {
		if (jLabel0 == null) {
			jLabel0 = new JLabel();
			jLabel0.setText("倍速率");
		}
		return jLabel0;
	}
	
	private JButton getJStartButton() {
		if (jStartButton == null) {
			jStartButton = new JButton();
			jStartButton.setText("开始");
			jStartButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jStartButtonMouseMouseClicked(evt);
				}
			});
			
		}
		return jStartButton;
	}

	private JButton getJSpeedDownButton() {
		if (jSpeedDownButton == null) {
			jSpeedDownButton = new JButton();
			jSpeedDownButton.setText("慢放");
			jSpeedDownButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jSpeedDownButtonMouseMouseClicked(evt);
				}
			});
		}
		return jSpeedDownButton;
	}

	private JButton getJSpeedUpButton() {
		if (jSpeedUpButton == null) {
			jSpeedUpButton = new JButton();
			jSpeedUpButton.setText("快放");
			jSpeedUpButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jSpeedUpButtonMouseMouseClicked(evt);
				}
			});
		}
		return jSpeedUpButton;
	}

	private JButton getJStopButton() {
		if (jStopButton == null) {
			jStopButton = new JButton();
			jStopButton.setText("停止");
			jStopButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jStopButtonMouseMouseClicked(evt);
				}
			});
		}
		return jStopButton;
	}

	private JButton getJPauseButton() {
		if (jPauseButton == null) {
			jPauseButton = new JButton();
			jPauseButton.setText("暂停");
			jPauseButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jPauseButtonMouseMouseClicked(evt);
				}
			});
		}
		return jPauseButton;
	}

	private JPanel getJPanel0() {
		if (jPanel0 == null) {
			jPanel0 = new JPanel();
			jPanel0.setPreferredSize(new Dimension(100, 100));
			GroupLayout jPanel0Layout = new GroupLayout();
			jPanel0.setLayout(jPanel0Layout);
			// Rows stack vertically: the terminal is at y 10 with height 613, ending at 623. The
			// slider row starts at 633 and ends at 660, and the button row starts at 666 and ends
			// at 703, inside the 715 applet height.
			jPanel0.add(getJPanel3(), new Constraints(new Bilateral(6, 12, 10),
					new Leading(10, 613, 12, 12)));
			jPanel0.add(getJPanel2(), new Constraints(
					new Leading(6, 994, 12, 12),
					new Leading(633, 27, 10, 10)));
			jPanel0.add(getJPanel1(), new Constraints(new Leading(8, 489, 10,
					10), new Leading(666, 37, 12, 12)));
		}
		return jPanel0;
	}

	private JPanel getJPanel2() {
		if (jPanel2 == null) {
			jPanel2 = new JPanel();
			GroupLayout jPanel2Layout = new GroupLayout();
			jPanel2.setLayout(jPanel2Layout);
			jPanel2.add(getJSlider0(), new Constraints(new Leading(5, 984, 10,
					10), new Leading(5, 20, 10, 10)));
		}
		return jPanel2;
	}

	private JSlider getJSlider0() {
		if (jSlider0 == null) {
			jSlider0 = new JSlider();
			jSlider0.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent evt) {
					jSlider0MouseMouseReleased(evt);
				}
			});
			jSlider0.addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent evt) {
					jSlider0MouseMotionMouseDragged(evt);
				}
			});
		}
		return jSlider0;
	}

	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			jPanel1 = new JPanel();
			jPanel1.setPreferredSize(new Dimension(100, 100));
			GroupLayout jPanel1Layout = new GroupLayout();
			jPanel1.setLayout(jPanel1Layout);
			jPanel1.add(getJPauseButton(), new Constraints(
					new Leading(71, 10, 10), new Leading(4, 12, 12)));
			jPanel1.add(getJStopButton(), new Constraints(
					new Leading(143, 12, 12), new Leading(4, 12, 12)));
			jPanel1.add(getJSpeedUpButton(), new Constraints(new Leading(215, 12,
					12), new Leading(4, 12, 12)));
			jPanel1.add(getJSpeedDownButton(), new Constraints(new Leading(287,
					12, 12), new Leading(4, 12, 12)));
			jPanel1.add(getJStartButton(), new Constraints(new Leading(5, 12,
					12), new Leading(4, 12, 12)));
			jPanel1.add(getJLabel0(), new Constraints(new Leading(438, 46, 10,
					10), new Leading(6, 24, 12, 12)));
			jPanel1.add(getJLabel1(), new Constraints(new Leading(394, 40, 10,
					10), new Leading(9, 12, 12)));
		}
		return jPanel1;
	}

	/**
	 * This builds the widgets, so update and the handlers find the buttons, slider, label and vt
	 * non-null.
	 */
	public RplayApplet1() {
		super();
		initComponents();
	}

	/**
	 * STARTED and RESUMED are the states where Pause suspends, and SUSPENDED the one where it
	 * resumes. STOPPED and SUCCESSEND reset the Pause label, while FILELOADEXCEPTION leaves its
	 * text as is. Every instanceof check runs, not just the first match.
	 */
	public synchronized void update(Observable o, Object arg) {
		if (arg instanceof StateChangedMessage) {
			StateChangedMessage msg = (StateChangedMessage) arg;
			/* sync the control buttons with the player's new state */
			switch (msg.newState) {
			case Player.STARTED:
				jStartButton.setEnabled(false);
				jPauseButton.setEnabled(true);
				jStopButton.setEnabled(true);
				break;
			case Player.SUSPENDED:
				jStartButton.setEnabled(false);
				jPauseButton.setEnabled(true);
				jPauseButton.setText("继续");
				jStopButton.setEnabled(true);
				break;
			case Player.RESUMED:
				jStartButton.setEnabled(false);
				jPauseButton.setEnabled(true);
				jPauseButton.setText("暂停");
				jStopButton.setEnabled(true);
				break;
			case Player.STOPPED:
				jStartButton.setEnabled(true);
				jPauseButton.setEnabled(false);
				jPauseButton.setText("暂停");
				jStopButton.setEnabled(false);
				break;
			case Player.SUCCESSEND:
				jStartButton.setEnabled(true);
				jPauseButton.setEnabled(false);
				jPauseButton.setText("暂停");
				jStopButton.setEnabled(false);
				break;
			case Player.FILELOADEXCEPTION:
				jStartButton.setEnabled(true);
				jPauseButton.setEnabled(false);
				jStopButton.setEnabled(false);
			}
		}
		if (arg instanceof JSliderMinMaxChangeMessage) {
			JSliderMinMaxChangeMessage minmaxMessage = (JSliderMinMaxChangeMessage) arg;
			// The minimum is set first and the maximum second. The slider model keeps min no
			// greater than max and clamps the current value into the new range.
			jSlider0.setMinimum(minmaxMessage.getMin());
			jSlider0.setMaximum(minmaxMessage.getMax());
		}
		if (arg instanceof JSliderValueChangeMessage) {
			JSliderValueChangeMessage sliderValueMessage = (JSliderValueChangeMessage) arg;
			jSlider0.setValue(sliderValueMessage.getValue());
		}
		if (arg instanceof ContentMessage) {
			ContentMessage contentMsg = (ContentMessage) arg;
			vt.printchars(contentMsg.getContent());
		}
		if (arg instanceof SpeedChangeMessage) {
			SpeedChangeMessage msg = (SpeedChangeMessage) arg;
			// Double.toString shows the ratio, so a ratio of 2 reads "2.0". The label starts as
			// "1" before any change arrives.
			jLabel1.setText(Double.toString(msg.getSpeedRatio()));
		}
	}

	/**
	 * Pause toggles: it suspends in STARTED and RESUMED, resumes in SUSPENDED, and ignores clicks in
	 * any other state.
	 */
	private synchronized void jPauseButtonMouseMouseClicked(MouseEvent evt) {
		switch(player.getState()){
		case Player.STARTED:
		case Player.RESUMED:
			player.suspend();
			break;
		case Player.SUSPENDED:
			player.resume();
			break;
		default: 
			break;
		}
	}

	/**
	 * The screen is cleared and colours reset before playback restarts from position 0. Mouse
	 * listeners hear a disabled button too, so a click on the greyed-out Start does nothing.
	 */
	private synchronized void jStartButtonMouseMouseClicked(MouseEvent evt) {
		if (!jStartButton.isEnabled()) {
			return;
		}
		/* clear the terminal screen */
		byte[] clearchars = { 0x1b, 0x5b, 0x48, 0x1b, 0x5b, 0x32, 0x4a };
		vt.printchars(clearchars);
		byte[] setDefaultColor = { 0x1b, 0x5b, 0x30, 0x30, 0x6d };
		vt.printchars(setDefaultColor);
			
		player.setStartPoint(0);
		player.start();
		jStartButton.setEnabled(false);
		jStopButton.setEnabled(true);
		jPauseButton.setEnabled(true);
	}

	/**
	 * Stop and Pause are disabled before stopping. Start is re-enabled afterwards even if the
	 * state was none of STARTED, SUSPENDED and RESUMED.
	 */
	private synchronized void jStopButtonMouseMouseClicked(MouseEvent evt) {

		jStopButton.setEnabled(false);
		jPauseButton.setEnabled(false);

		switch (player.getState()) {
		case Player.STARTED:
		case Player.RESUMED:
			player.stop();
			break;
		case Player.SUSPENDED:
			player.stop();
			jPauseButton.setText("暂停");
			break;
		}
		jStartButton.setEnabled(true);
	}

	private synchronized void jSpeedUpButtonMouseMouseClicked(MouseEvent evt) {
		player.speedUp();
	}

	private synchronized void jSpeedDownButtonMouseMouseClicked(MouseEvent evt) {
		player.speedDown();
	}

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	/**
	 * Dragging suspends playback only in STARTED and RESUMED, so output does not keep advancing
	 * while the user seeks. The release handler then restarts play.
	 */
	private synchronized void jSlider0MouseMotionMouseDragged(MouseEvent evt) {
		switch (player.getState()) {

		case Player.STARTED:
		case Player.RESUMED:
			player.suspend();
			break;
		default:
			break;
		}
	}

	/**
	 * The slider position is read before the player is stopped. Any active playback is then
	 * stopped, the screen is cleared and play restarts from that position.
	 */
	private synchronized void jSlider0MouseMouseReleased(MouseEvent evt) {
		int startPosition = jSlider0.getValue();
		jStopButton.setEnabled(false);
		jPauseButton.setEnabled(false);
		switch (player.getState()) {
		case Player.STARTED:
		case Player.RESUMED:
			player.stop();
			break;
		case Player.SUSPENDED:
			player.stop();
			jPauseButton.setText("暂停");
			break;
		}

		/* clear the terminal screen */
		byte[] clearchars = { 0x1b, 0x5b, 0x48, 0x1b, 0x5b, 0x32, 0x4a };
		vt.printchars(clearchars);
		byte[] setDefaultColor = { 0x1b, 0x5b, 0x30, 0x30, 0x6d };
		vt.printchars(setDefaultColor);
		
		if (player != null) {
			player.setStartPoint(startPosition);
			player.start();
			jStartButton.setEnabled(false);
			jStopButton.setEnabled(true);
			jPauseButton.setEnabled(true);
		}
	}

	/**
	 * Only keys already present in default.conf can be overridden from the HTML page. If the file
	 * failed to load, nothing is overridden.
	 */
	private void parameterOverride(Properties options) {
		Enumeration e = options.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// getParameter gives null when the embedding page does not set this key, and the
			// default is kept.
			String value = getParameter(key);
			if (value != null) {
				System.out.println("Applet: overriding value of " + key
						+ " with " + value);
				options.put(key, value);
			}
		}
	}
}
