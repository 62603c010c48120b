/*
 * Applet that plays a recorded terminal session. init loads default.conf from the classpath or the
 * code base, turns its PlayFile.url into a URL, and creates a Player that this applet observes. A
 * VT100 view, a text log, a slider and a row of buttons are built on the event thread. Button
 * clicks call Player's start, suspend, resume, stop and speed methods, and update() sends each
 * message Player returns to the widget that shows it: state to the buttons, range and position to
 * the slider, text to the log, raw content to the terminal and speed to the label.
 */
package org.lanvanex.rplayUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;

import org.dyno.visual.swing.layouts.Constraints;
import org.dyno.visual.swing.layouts.GroupLayout;
import org.dyno.visual.swing.layouts.Leading;
import org.lanvanex.rplayControl.Player;
import org.lanvanex.rplayModel.ContentMessage;
import org.lanvanex.rplayModel.JSliderMinMaxChangeMessage;
import org.lanvanex.rplayModel.JSliderValueChangeMessage;
import org.lanvanex.rplayModel.SpeedChangeMessage;
import org.lanvanex.rplayModel.StateChangedMessage;
import org.lanvanex.rplayModel.TextAreaMessage;
import org.zhouer.utils.Convertor;
import org.zhouer.vt.VT100;
import org.zhouer.zterm.Resource;

public class RplayApplet extends JApplet implements Observer{

	private static final long serialVersionUID = 1L;
	private JPanel jPanel1;
	private JSlider jSlider0;
	private JPanel jPanel2;
	private JTextArea jTextArea0;
	private JScrollPane jScrollPane0;
	private JPanel jPanel0;
	private JButton jPauseButton;
	private JButton jStopButton;
	private JButton jSpeedUpButton;
	private JButton jSpeedDownButton;
	private JButton jStartButton;
	private Player player;
	private JLabel jLabel0;
	private JLabel jLabel1;
	/**
	 * Filled from default.conf; only PlayFile.url is read from it.
	 */
	private Properties options = new Properties();
	
	@Override
	public void init() {
		try {
			// getResourceAsStream returns null when the resource is absent, so load throws and the
			// copy at the code base is tried.
			InputStream in = RplayApplet.class.getResourceAsStream("/default.conf");
			options.load(in);
			in.close();
		} catch (Exception e) {
			try{
				// in case we were unable to load the file (probably an applet) try to get it from the server
				URL url = new URL(getCodeBase() + "default.conf");
				InputStream in = url.openStream();
				options.load(in);
				in.close();
			}catch(Exception e2){
				System.err.println("RplayApplet: cannot load default.conf");
				System.err.println("RplayApplet: try extracting it from the jar file");
				System.err.println("RplayApplet: expected file here: " +
						getCodeBase()+"default.conf");
			}
		}
		//here we must read the props
		String filePath = options.getProperty("PlayFile.url");
		URL url = null;
		try{
			url = new URL(filePath);
		}catch(Exception e){
			// Can't load config file from the argument.
			try{
				// This should work
				url = new URL(getCodeBase()+filePath);
			}catch(Exception ce){
				// oops. doesn't work.
				// let's give up
				System.err.println("RplayApplet: could not find config file: "+ce);
			}
		}
		
		player = new Player();
		player.setUrl(url);
		// The applet is registered before any start, so it receives the slider range and the first
		// frames.
		player.addObserver(this);
		try {
			// The components are built on the event dispatch thread, and init waits until that is
			// done.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					initComponents();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Each getter below creates its component only on the first call and returns the same one
	 * afterward.
	 */
	private void initComponents() {
		this.add(getJPanel0(),BorderLayout.CENTER);
		this.setSize(504,642);
	}
	
	//zterm
	/** 终端模拟*/
	private VT100 vt;
	private Resource resource;
	private Convertor conv;
	private BufferedImage bi;
	private Component jPanel3;

	/**
	 * vt is assigned only here, and update() prints terminal content through it.
	 */
	private VT100 getJPanel3()
	{
		if (jPanel3 == null)
		{
			resource = new Resource();
			conv = new Convertor();
			// The image has the same 500×384 size as the panel's preferred size.
			bi = new BufferedImage(500,384,BufferedImage.TYPE_INT_RGB);
			vt = new VT100(resource,conv,bi);
			vt.setEncoding("UTF-8");
			jPanel3 = vt;
			jPanel3.setFocusable(true);
			jPanel3.setEnabled(true);
			jPanel3.setVisible(true);
			jPanel3.setPreferredSize(new Dimension(500,384));
		}
		return (VT100)jPanel3;
	}
	
	private JLabel getJLabel1() {
		if(jLabel1 == null) {
			jLabel1 = new JLabel();
			// Shows the speed multiplier. It starts at 1 to match speedRatio 1, and each
			// SpeedChangeMessage replaces it.
			jLabel1.setText("1");
		}
		return jLabel1;
	}
	
	private JLabel getJLabel0() {
		if(jLabel0 == null) {
			jLabel0 = new JLabel();
			jLabel0.setText("倍速率");
		}
		return jLabel0;
	}
	
	private JButton getJStartButton() {
		if(jStartButton == null) {
			jStartButton = new JButton();
			jStartButton.setText("开始");
			// Clicks come through a mouse listener rather than an ActionListener, so pressing the
			// button from the keyboard triggers nothing.
			jStartButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jStartButtonMouseMouseClicked(evt);
				}
			});
		}
		return jStartButton;
	}
	
	private JButton getJSpeedDownButton() {
		if(jSpeedDownButton == null) {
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
		if(jSpeedUpButton == null) {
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
		if(jStopButton == null) {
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
		if(jPauseButton == null) {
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
		if(jPanel0 == null) {
			jPanel0 = new JPanel();
			jPanel0.setPreferredSize(new Dimension(100,100));
			jPanel0.setLayout(new GroupLayout());
			jPanel0.add(getJPanel3(), new Constraints(new Leading(12, 478, 12, 12), new Leading(10, 402, 12, 12)));
			jPanel0.add(getJScrollPane0(), new Constraints(new Leading(11, 480, 12, 12), new Leading(424, 104, 10, 10)));
			jPanel0.add(getJPanel1(), new Constraints(new Leading(5, 489, 10, 10), new Leading(597, 37, 10, 10)));
			jPanel0.add(getJPanel2(), new Constraints(new Leading(5, 483, 10, 10), new Leading(540, 45, 12, 12)));
		}
		return jPanel0;
	}
	
	private JScrollPane getJScrollPane0() {
		if(jScrollPane0 == null) {
			jScrollPane0 = new JScrollPane();
			jScrollPane0.setViewportView(getJTextArea0());
		}
		return jScrollPane0;
	}
	
	private JTextArea getJTextArea0() {
		if(jTextArea0 == null) {
			jTextArea0 = new JTextArea();
			jTextArea0.setText("");
		}
		return jTextArea0;
	}
	
	private JPanel getJPanel2() {
		if(jPanel2 == null) {
			jPanel2 = new JPanel();
			jPanel2.setLayout(new GroupLayout());
			jPanel2.add(getJSlider0(), new Constraints(new Leading(4, 475, 10, 10), new Leading(8, 28, 10, 10)));
		}
		return jPanel2;
	}
	
	private JSlider getJSlider0() {
		if(jSlider0 == null) {
			// Its range and value come from Player's slider messages. No listener is attached, so
			// dragging it does not seek.
			jSlider0 = new JSlider();
		}
		return jSlider0;
	}
	
	private JPanel getJPanel1() {
		if(jPanel1 == null) {
			jPanel1 = new JPanel();
			jPanel1.setPreferredSize(new Dimension(100,100));
			jPanel1.setLayout(new GroupLayout());
			jPanel1.add(getJPauseButton(), new Constraints(new Leading(71, 10, 10), new Leading(4, 12, 12)));
			jPanel1.add(getJStopButton(), new Constraints(new Leading(143, 12, 12), new Leading(4, 12, 12)));
			jPanel1.add(getJSpeedUpButton(), new Constraints(new Leading(215, 12, 12), new Leading(4, 12, 12)));
			jPanel1.add(getJSpeedDownButton(), new Constraints(new Leading(287, 12, 12), new Leading(4, 12, 12)));
			jPanel1.add(getJStartButton(), new Constraints(new Leading(5, 12, 12), new Leading(4, 12, 12)));
			jPanel1.add(getJLabel0(), new Constraints(new Leading(438, 46, 10, 10), new Leading(6, 24, 12, 12)));
			jPanel1.add(getJLabel1(), new Constraints(new Leading(394, 40, 10, 10), new Leading(9, 12, 12)));
		}
		return jPanel1;
	}
	
	public RplayApplet() {
		initComponents();
	}

	
	//事件管理
	public synchronized void update(Observable o, Object arg) {
		//按钮状态切换
		if(arg instanceof StateChangedMessage){
			// update runs on whichever thread notified: the event thread for button-driven
			// messages, and the playback thread for frames, slider steps and end states. The
			// switch decides which buttons work in each state; IDLE changes nothing.
			StateChangedMessage msg = (StateChangedMessage)arg;
			switch(msg.newState){
			case Player.IDLE:
				break;
			case Player.STARTED:
				this.jStartButton.setEnabled(false);
				this.jPauseButton.setEnabled(true);
				this.jStopButton.setEnabled(true);
				break;
			case Player.SUSPENDED:
				this.jStartButton.setEnabled(false);
				this.jPauseButton.setEnabled(true);
				this.jPauseButton.setText("继续");
				this.jStopButton.setEnabled(true);
				break;
			case Player.RESUMED:
				this.jStartButton.setEnabled(false);
				this.jPauseButton.setEnabled(true);
				this.jPauseButton.setText("暂停");
				this.jStopButton.setEnabled(true);
				break;
			case Player.STOPPED:
				this.jStartButton.setEnabled(true);
				this.jPauseButton.setEnabled(false);
				this.jPauseButton.setText("暂停");
				this.jStopButton.setEnabled(false);
				break;
			case Player.SUCCESSEND:
				this.jStartButton.setEnabled(true);
				this.jPauseButton.setEnabled(false);
				this.jPauseButton.setText("暂停");
				this.jStopButton.setEnabled(false);
				break;
			case Player.FILELOADEXCEPTION:
				this.jStartButton.setEnabled(true);
				this.jPauseButton.setEnabled(false);
				this.jStopButton.setEnabled(false);
				break;
			}
		}
		//文件加载
		if(arg instanceof JSliderMinMaxChangeMessage){
			// min is 0 and max is the frame count sent when the file opens.
			JSliderMinMaxChangeMessage minmaxMessage = (JSliderMinMaxChangeMessage)arg;
			this.jSlider0.setMinimum(minmaxMessage.getMin());
			this.jSlider0.setMaximum(minmaxMessage.getMax());
		}
		if(arg instanceof JSliderValueChangeMessage){
			JSliderValueChangeMessage sliderValueMessage = (JSliderValueChangeMessage)arg;
			this.jSlider0.setValue(sliderValueMessage.getValue());
		}
		if(arg instanceof TextAreaMessage){
			TextAreaMessage contentMsg = (TextAreaMessage)arg;
			// Past 10000 characters, only the later half of the log is kept before the new text is
			// added. At 10001 characters, substring(5000) keeps the last 5001.
			if(this.jTextArea0.getText().length() > 10000){
				String currentContent = this.jTextArea0.getText();
				String newContent = currentContent.substring(currentContent.length() / 2).concat(contentMsg.getText());
				this.jTextArea0.setText(newContent);
			}else{
				this.jTextArea0.append(contentMsg.getText());
			}
			// Scrolls the log to its end after each message.
			JScrollBar vScrollBar = this.jScrollPane0.getVerticalScrollBar();
			vScrollBar.setValue(vScrollBar.getMaximum());
		}
		if(arg instanceof ContentMessage){
			ContentMessage contentMsg = (ContentMessage)arg;
			// Relies on getJPanel3 having created vt; initComponents does that before the player
			// can be started.
			vt.printchars(contentMsg.getContent());
		}
		if(arg instanceof SpeedChangeMessage){
			SpeedChangeMessage msg = (SpeedChangeMessage)arg;
			// Shows 1/speedRatio, for example 2.0 after one speed-up from the start.
			this.jLabel1.setText(Double.toString(msg.getSpeedRatio()));
		}
		
	}
	
	//功能键
	private synchronized void jPauseButtonMouseMouseClicked(MouseEvent evt) {
		// The same button pauses or resumes depending on Player's state. In any other state the
		// click is ignored, which also covers clicks on the disabled button.
		int state = this.player.getState();
		switch(state)
		{
		case Player.STARTED:
		case Player.RESUMED:
			this.player.suspend();
			break;
		case Player.SUSPENDED:
			this.player.resume();
			break;
		}
	}
	
	private synchronized void jStartButtonMouseMouseClicked(MouseEvent evt) {
		// Mouse listeners hear a disabled button too, so a click on the greyed-out Start does nothing.
		if(!this.jStartButton.isEnabled()){
			return;
		}
		// Clears the previous run's log before the new run adds to it.
		if(this.jTextArea0.getText().length() > 0){
			this.jTextArea0.setText("");
		}
		this.player.start();
		// Buttons are switched here as well as on the STARTED message.
		this.jStartButton.setEnabled(false);
		this.jStopButton.setEnabled(true);
		this.jPauseButton.setEnabled(true);
	}
	private synchronized void jStopButtonMouseMouseClicked(MouseEvent evt) {
		// Disabled first, so the STOPPED message Player sends finds them already off.
		this.jStopButton.setEnabled(false);
		this.jPauseButton.setEnabled(false);
		int state = this.player.getState();
		switch(state)
		{
		case Player.STARTED:
		case Player.RESUMED:
			this.player.stop();
			break;
		case Player.SUSPENDED:
			this.player.stop();
			this.jPauseButton.setText("暂停");
			break;
		}
		// Start is enabled even if the player had already ended and nothing was stopped.
		this.jStartButton.setEnabled(true);
	}
	private synchronized void jSpeedUpButtonMouseMouseClicked(MouseEvent evt) {
		// Each click halves the delay ratio again; three clicks from 1 give 0.125 and a label of
		// 8.0.
		this.player.speedUp();
	}
	private synchronized void jSpeedDownButtonMouseMouseClicked(MouseEvent evt) {
		// Each click doubles the delay ratio; one click from 1 gives 2 and a label of 0.5.
		this.player.speedDown();
	}

	//getter and setter
	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		// The observer registration does not move: init registered this applet only on the player
		// it created.
		this.player = player;
	}

}
