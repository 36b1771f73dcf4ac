/*
 * Message is an in-memory value holding an id, text, unread flag, icon string and background int;
 * only the unread flag can change after construction.
 */
package com.vellevo.ggmobile.module;

public class Message {

	private int	id;
	private boolean unread;
	private String messageText;
	private String icon;
	private int background;
	
	public Message(int id, String messageText, boolean unread, String icon, int background) {
		super();
		this.id = id;
		this.messageText = messageText;
		this.unread = unread;
		this.icon = icon;
		this.background = background;
	}
	
	/**
	 * Equality uses only the id, so two messages with the same id match whatever their text, icon
	 * or unread state.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof Message){
			Message m = (Message)o;
			return this.id == m.getId();
		}
		return false;	
	}

	public int getId() {
		return id;
	}

	public boolean getUnread() {
		return unread;
	}
	
	public String getMessageText() {
		return messageText;
	}
	
	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public String getIcon() {
		return icon;
	}
	
	public int getBackground() {
		return background;
	}

}
