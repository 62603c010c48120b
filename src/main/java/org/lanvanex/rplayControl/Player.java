/*
 * Replays a recorded session, read from a URL as fixed 50-byte frames, on a thread of its own, and
 * paces the frames by the timestamps inside them scaled by a speed ratio. Each frame's text goes
 * to Observers as a ContentMessage and a TextAreaMessage, while the slider range and position,
 * speed changes and state changes go as other message types. start() spawns the thread whose run()
 * calls readUrlFile; suspend, resume and stop act on that thread and only while it is alive. A
 * startPoint set before start makes playback skip that many frames, and speedUp and speedDown
 * change the pace during play because each delay reads the ratio afresh.
 */
package org.lanvanex.rplayControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;

import org.lanvanex.rplayModel.ContentMessage;
import org.lanvanex.rplayModel.JSliderMinMaxChangeMessage;
import org.lanvanex.rplayModel.JSliderValueChangeMessage;
import org.lanvanex.rplayModel.SpeedChangeMessage;
import org.lanvanex.rplayModel.StateChangedMessage;
import org.lanvanex.rplayModel.TextAreaMessage;

/**
 * Observers receive each message synchronously on the thread that calls notifyObservers: the
 * playback thread for frames and end states, and the caller's thread for start, pause, resume,
 * stop and speed changes.
 */
public class Player extends Observable implements Runnable{
	/**
	 * State codes carried in StateChangedMessage and returned by getState; the applet enables its
	 * buttons by these values.
	 */
	public static final int IDLE = 0;//空闲
	public static final int STARTED = 1;//启动
	public static final int SUSPENDED = 2;//暂停
	public static final int RESUMED = 3;//继续
	public static final int STOPPED = 4;//停止
	public static final int SUCCESSEND = 5;//成功结束
	public static final int FILELOADEXCEPTION = 6;//回放失败，文件IO失败
	//状态
	private int state = IDLE;
	//当前线程
	Thread thread = null;
	//播放速率
	private double speedRatio = 1;
	//播放文件
	private URL url = null;
	//播放开始的帧数
	private int startPoint = 0;
	//播放文件帧数
	private int count = 0;
	
	/**
	 * Thread body. readUrlFile catches its own exceptions and reports them as FILELOADEXCEPTION,
	 * so this catch sees only what escapes that method.
	 */
	public void run() {
		try {
			readUrlFile(url);
		} catch (Exception e) {
			System.out.println("URL read error");
			e.printStackTrace();
		}
	}
	//通知观察者
	public void notifyObservers(Object arg){
		// Observable notifies only after setChanged, so marking each call as changed makes every
		// message reach the observers.
		this.setChanged();
		super.notifyObservers(arg);
	}
	//增加速率
	public synchronized void speedUp(){
		// Halving the ratio halves each delay. The message carries the multiplier 1/ratio, so from
		// 1 the ratio becomes 0.5 and observers see 2.0.
		this.speedRatio = this.speedRatio / 2;
		this.notifyObservers(new SpeedChangeMessage(1/this.speedRatio));
	}
	//减缓速率
	public synchronized void speedDown(){
		// Doubling from 1 gives a ratio of 2 and a reported multiplier of 0.5. The new ratio
		// applies from the next delay computed.
		this.speedRatio = this.speedRatio * 2;
		this.notifyObservers(new SpeedChangeMessage(1/this.speedRatio));
	}
	//启动
	public synchronized void start(){
		// Each call builds a new thread and keeps only the latest one in thread, which suspend,
		// resume and stop act on.
		this.thread = new Thread(this);
		this.thread.setPriority(Thread.NORM_PRIORITY - 1);
		// STARTED is set and sent before the thread runs, so an end state that the thread reports
		// at once is not overwritten by it.
		this.state = STARTED;
		this.notifyObservers(new StateChangedMessage(state));
		this.thread.start();
	}
	//暂停
	public synchronized void suspend(){
		// With no live playback thread, nothing changes and no message is sent.
		if(this.thread != null && this.thread.isAlive()){
			this.state = SUSPENDED;
			this.notifyObservers(new StateChangedMessage(state));
			this.thread.suspend();
		}
	}
	//继续
	public synchronized void resume(){
		if(this.thread != null && this.thread.isAlive()){
			this.thread.resume();
			this.state = RESUMED;
			this.notifyObservers(new StateChangedMessage(state));
		}
	}
	//停止
	public synchronized void stop(){
		if(this.thread != null && this.thread.isAlive()){
			this.state = STOPPED;
			this.notifyObservers(new StateChangedMessage(state));
			// Clearing startPoint makes the next start() play from the first frame; count is
			// computed again when the file is reopened.
			this.count = 0;
			this.startPoint = 0;
			// stop() raises ThreadDeath in the playback thread. It is an Error, so readUrlFile's
			// catch of Exception skips it and no end state overwrites STOPPED, while its finally
			// still closes the stream.
			this.thread.stop();	
		}
	}
	
	//读取事例
	private void readfile(){
		File playfile = new File("E:\\ssh.play");
		String content = "";
		byte[] line = new byte[50];
		
		try {
			FileInputStream input = new FileInputStream(playfile);
			while(input.read(line,0,50) >0){
				String lineStr = new String(line);
				int len = Integer.parseInt(lineStr.substring(48,50));
				System.out.print(lineStr.substring(0,len));
				content = content + lineStr.substring(0, len);
				this.notifyObservers(new TextAreaMessage(content));
				Thread.sleep((long)(1000 * this.speedRatio));
			}
		} catch (IOException e) {
			System.out.println("read file error");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("play thread error");
			e.printStackTrace();
		}
	}
	
	/**
	 * Frame layout as parsed below: bytes 0 to length-1 hold text, bytes 32 to 41 hold ten ASCII
	 * digits of seconds, 42 to 47 six digits of microseconds, and 48 to 49 two digits of the text
	 * length. Any parse failure or I/O error lands in the catch and ends with FILELOADEXCEPTION.
	 */
	private void readUrlFile(URL url){
		byte[] line = new byte[50];
		long filelength = 0;
		long previousSeconds = 0;
		long previousMicroseconds = 0;
		int current = 0;
		InputStream input = null;
		try {
			URLConnection uc = url.openConnection();
			filelength = uc.getContentLength();
			System.out.println(url.toString() + "\r\nfilelength:" + filelength);
			// A remainder below 50 bytes is not a frame, so 1025 bytes give 20 frames. Without a
			// known length getContentLength returns -1, count becomes 0 and the file plays to its end.
			count = (int)(filelength / 50);
			// The range is sent before any frame, so the slider values that follow fall within
			// 0..count.
			this.notifyObservers(new JSliderMinMaxChangeMessage(0,count));
			this.url = url;
			input = uc.getInputStream();
			//如果此时的startPoint大于0，则通知播放器跳帧播放
			if(startPoint > 0){
				// The slider position starts at startPoint, so the first frame played reports
				// startPoint+1.
				current = startPoint;
				long startBytes = 50L * startPoint;
				long skippednums = 0;
				long lastskipnums = startBytes;
				// skip may move fewer bytes than asked. The loop asks again for the rest until all
				// startBytes are passed or skip returns 0; startPoint 3 skips 150 bytes.
				while((skippednums = input.skip(lastskipnums)) > 0){
					if(skippednums >= lastskipnums){
						break;
					}
					lastskipnums = lastskipnums - skippednums;
				}
			}
			int readnums = 0;
			int lastnums = 50;
			// lastnums counts the bytes still needed to complete the frame, and currentPosition is
			// where the next chunk goes in oneFrame.
			int currentPosition = 0;
			byte[] oneFrame = new byte[50];
			byte[] contents = null;
			byte[] lastContent = null;
			int cutPosition = 0;
			// read may return part of a frame. Reads of 30 and then 20 bytes leave lastnums at 20
			// and then 0, which completes one frame. A partial frame left when the stream ends
			// never reaches 0 and is not shown.
			while((readnums = input.read(line,0,lastnums)) > 0){
				lastnums = lastnums - readnums;
				System.out.println("readnums:" + readnums);
				System.out.println("lastnums:" + lastnums);
				if(lastnums > 0){
					System.arraycopy(line, 0, oneFrame, currentPosition, readnums);
					currentPosition = currentPosition + readnums;
				}else if(lastnums == 0){
					System.arraycopy(line, 0, oneFrame, currentPosition, readnums);
					current = current + 1;
					// current is raised before this check, so the frame that brings it up to count
					// is still shown. With count 3 and startPoint 0, all three frames are displayed.
					if(filelength >= 0 && current > count){
						break;
					}
					System.out.println("oneFrame:" + new String(oneFrame));
					System.out.println("oneFramelength:" + oneFrame.length);
					this.notifyObservers(new JSliderValueChangeMessage(current));
					byte[] secondschars = new byte[10];
					System.arraycopy(oneFrame, 32, secondschars, 0, 10);
					
					// Long.parseLong rejects spaces and other non-digits, so both time fields must
					// be zero-padded digits.
					long seconds = Long.parseLong(new String(secondschars));
					byte[] microsecondschars = new byte[6];
					System.arraycopy(oneFrame, 42, microsecondschars, 0, 6);
					long microseconds = Long.parseLong(new String(microsecondschars));
					System.out.println("seconds:" + seconds);
					System.out.println("microseconds:" + microseconds);
					byte[] lengthchars = new byte[2];
					System.arraycopy(oneFrame, 48, lengthchars, 0, 2);
					int length = Integer.parseInt(new String(lengthchars));
					System.out.println("length:" + length);
					// A length above 50 makes the arraycopy below throw.
					byte[] contentchars = new byte[length];
					System.arraycopy(oneFrame, 0, contentchars, 0, length);
					System.out.println("contentchars:" + new String(contentchars));
					//如果校验通过则contentchars = new byte[length]，继续处理
					byte[] appendchar = null;
					//校验不通过则，重新创建byte数组，----拼接处理
					//第一步-拼接上次不完整的字节码
					if(lastContent != null){
						appendchar = lastContent;
						lastContent = null;
					}
					//第二步-校验，不合法的数据拆分
					if(!validate(contentchars)){
						// getLastPosition finds the last escape byte 27. The bytes before it print
						// now, and the escape onward goes to lastContent.
						cutPosition = getLastPosition(contentchars,27);
						contents = new byte[cutPosition];
						lastContent = new byte[contentchars.length - cutPosition];
						System.arraycopy(contentchars, 0, contents, 0, cutPosition);
						System.arraycopy(contentchars, cutPosition, lastContent, 0, contentchars.length - cutPosition);
					}else{
						contents = contentchars;
					}
					//第三步-拼接原有不完整数据
					byte[] printContent;
					// The held bytes go ahead of this frame's printable part. A next frame y,7,c
					// after the held 27,x prints 27,x,y,7,c.
					if(appendchar != null){
						printContent = new byte[appendchar.length + contents.length];
						System.arraycopy(appendchar, 0, printContent, 0, appendchar.length);
						System.arraycopy(contents, 0, printContent, appendchar.length, contents.length);
					}else{
						printContent = contents;
					}
					System.out.println("printContent:" + new String(printContent));
					
					// A zero previous time marks the first frame shown, which plays without delay.
					if(previousSeconds == 0){
						previousSeconds = seconds;
						previousMicroseconds = microseconds;
					}
					// A frame with the same timestamp as the one before it is shown without delay.
					if(previousSeconds == seconds && previousMicroseconds == microseconds){
						this.notifyObservers(new ContentMessage(printContent));
						this.notifyObservers(new TextAreaMessage(new String(printContent)));
					}else{
						System.out.println((1000 * (seconds - previousSeconds) + (microseconds - previousMicroseconds) / 1000) * this.speedRatio);
						// The delay in ms is 1000 times the seconds difference plus the
						// microseconds difference divided by 1000, scaled by speedRatio. From 100
						// s 500000 µs to 101 s 250000 µs gives 1000 - 250 = 750 ms, or 375 ms at
						// ratio 0.5. A timestamp that goes backwards gives a negative value, which
						// Thread.sleep rejects, so playback ends with FILELOADEXCEPTION.
						Thread.sleep((long)((1000 * (seconds - previousSeconds) + (microseconds - previousMicroseconds) / 1000)  * this.speedRatio));
						previousSeconds = seconds;
						previousMicroseconds = microseconds;
						this.notifyObservers(new ContentMessage(printContent));
						this.notifyObservers(new TextAreaMessage(new String(printContent)));
					}
					
					//初始化
					lastnums = 50;
					currentPosition = 0;
				}
			}
			// An escape held back from the last frame has no next frame, so it is shown here.
			if(lastContent != null){
				this.notifyObservers(new ContentMessage(lastContent));
				this.notifyObservers(new TextAreaMessage(new String(lastContent)));
			}
			// Reached when the stream ends or when the frame limit breaks the loop.
			this.state = SUCCESSEND;
			this.notifyObservers(new StateChangedMessage(state));
		}catch (Exception e) {
			this.state = FILELOADEXCEPTION;
			this.notifyObservers(new StateChangedMessage(state));
			this.notifyObservers(new TextAreaMessage("Player Stoped:" + e.getMessage()));
			e.printStackTrace();
		}finally{
			try {
				if(input != null){
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns false exactly when some escape byte 27 not already jumped over has no byte 7 after
	 * it. Each matched pair is jumped over. a,27,x,7 gives true, a,27,x gives false and an empty
	 * array gives true.
	 */
	private boolean validate(byte[] content){
		boolean matched = true;
		for(int i = 0;i< content.length;i++){
			byte a = content[i];
			if(a == 27){
				matched = false;
				//校验下一位
				int bPosition;
				if((bPosition = getPosition(content,7,i)) > i){
					i = bPosition;
					matched = true;
				}
				
			}
		}
		return matched;
	}
	
	/**
	 * Returns the index of the first c at or after startposition, or 0 when there is none; the
	 * caller compares the result with startposition, so 0 counts as not found.
	 */
	private int getPosition(byte[] content, int c, int startposition){
		int position = 0;
		for(int i = startposition;i < content.length;i++){
			if(c == content[i]){
				position = i;
				break;
			}
		}
		return position;
	}
	//27为key
	private int getLastPosition(byte[] content, int c){
		int position = 0;
		for(int i = content.length - 1;i >= 0;i--){
			if(c == content[i]){
				position = i;
				break;
			}
		}
		return position;
	}

	// Player Getter and Setter
	public double getSpeedRatio() {
		return speedRatio;
	}
	/**
	 * Sends no SpeedChangeMessage, so the speed label keeps its old value.
	 */
	public void setSpeedRatio(double speedRatio) {
		this.speedRatio = speedRatio;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public URL getUrl() {
		return url;
	}
	/**
	 * run() passes this field to readUrlFile, so it must be set before start().
	 */
	public void setUrl(URL url) {
		this.url = url;
	}
	public synchronized int getStartPoint() {
		return startPoint;
	}
	/**
	 * Read only when readUrlFile opens the stream, so it takes effect only if set before start().
	 */
	public synchronized void setStartPoint(int startPoint) {
		this.startPoint = startPoint;
	}
	
}
