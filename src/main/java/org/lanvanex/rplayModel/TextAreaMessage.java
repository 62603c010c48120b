package org.lanvanex.rplayModel;

/**
 * One frame's output as text, for the text area.
 */
public class TextAreaMessage {
	
	String text;

	public TextAreaMessage(String text){
		this.text = text;
	}
	
	public String getText() {
		return text;
	}

}
