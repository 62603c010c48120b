package org.lanvanex.rplayModel;

/**
 * One frame's output bytes, for the terminal.
 */
public class ContentMessage {
	
	byte[] content;

	public ContentMessage(byte[] content){
		this.content = content;
	}
	
	public byte[] getContent() {
		return content;
	}

}
