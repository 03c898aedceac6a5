package net.syretra.game.serflings.action;

/**
 * Simple message holding a code, a priority and a text.
 */
public final class Message {
	/**
	 * Fields are public and mutable, and text holds whatever the caller passed, null included.
	 */
	public int code = 0;
	public int priority = 0;
	public String text = null;
	
	public Message(int id, int importance, String meaning) {
		code = id;
		priority = importance;
		text = meaning;
	}
}
