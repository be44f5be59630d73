/*
 * Wraps one Smack chat together with an account name, a server address, a secure flag and a
 * MessageTable opened for that account with the same flag. setChat must be called before
 * sendMessage can deliver anything, and close ends the chat and then closes the table.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;

public class ChatSession
{
	private final String tag = this.getClass().getSimpleName();
	public String serverAddress;
	public String accountName;
	@NonNull
	public final MessageTable store;
	public boolean secure = false;
	@Nullable
	private Chat chat;

	public ChatSession(@NonNull Context context, @NonNull String accountName, @NonNull String address, boolean secure)
	{
		this.serverAddress = address;
		this.accountName = accountName;
		this.store = new MessageTable(context, accountName, secure);
		this.secure = secure;
	}

	@NonNull
	public Chat getChat()
	{
		// Returns null until setChat is called, and again after close.
		return chat;
	}

	public void setChat(@NonNull Chat chat)
	{
		this.chat = chat;
	}

	/**
	 * Returns true only when a chat is set and its send did not throw; both failure paths log and
	 * return false.
	 */
	public boolean sendMessage(@NonNull Message message)
	{
		if(chat != null)
		{
			try
			{
				chat.sendMessage(message);
				return true;
			}
			catch (Exception e)
			{
				AppLog.error(tag, "Failed", e);
			}
		}
		else
		{
			AppLog.warning(tag, "Chat ref is null!");
		}

		return false;
	}

	public void close()
	{
		if( chat != null )
			chat.close();

		// Clearing the reference makes later sendMessage calls log a warning and return false
		// instead of using a closed chat.
		chat = null;

		try
		{
			store.closeDatabase();
			store.clearContext();
		}
		catch ( Exception ignore ){} // errors while closing are ignored
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
