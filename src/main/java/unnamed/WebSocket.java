package unnamed;

import com.mixpanel.android.java_websocket.framing.Framedata;

import java.net.InetSocketAddress;

 /**
  * getRemoteSocketAddress must return null while unconnected; getFlashPolicy relies on that.
  */
 public interface WebSocket {

	public static enum Role {
		CLIENT, SERVER
	}
	public static enum ReadyState {
		NOT_YET_CONNECTED, CONNECTING, OPEN, CLOSING, CLOSED
	}
	/**
	 * Sends the frame
	 * 
	 * @param f
	 *            the frame, which will be send
	 **/
	public void sendFrame( Framedata f );

	/**
	 * Returns the address of the endpoint this socket is connected to, or{@code null} if it is unconnected.
	 * @return the remote socket address
	 */
	public InetSocketAddress getRemoteSocketAddress();
}
