/*
 * Gives a WebSocket listener default behaviour so that subclasses need only handle the connection
 * events they care about. Server handshakes are accepted with an empty default response, and pings
 * are answered with a pong that echoes the frame. On request it produces a Flash cross-domain
 * policy that names the remote port.
 */
package unnamed;

import com.mixpanel.android.java_websocket.WebSocket;
import com.mixpanel.android.java_websocket.WebSocketListener;
import com.mixpanel.android.java_websocket.drafts.Draft;
import com.mixpanel.android.java_websocket.exceptions.InvalidHandshakeException;
import com.mixpanel.android.java_websocket.framing.Framedata;
import com.mixpanel.android.java_websocket.framing.FramedataImpl1;
import com.mixpanel.android.java_websocket.handshake.ClientHandshake;
import com.mixpanel.android.java_websocket.handshake.HandshakeImpl1Server;
import com.mixpanel.android.java_websocket.handshake.ServerHandshake;
import com.mixpanel.android.java_websocket.handshake.ServerHandshakeBuilder;

import java.net.InetSocketAddress;

abstract public class WebSocketAdapter implements WebSocketListener {

	@Override
	public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket socket, Draft handshakedata, ClientHandshake request) {
		// A new default handshake is returned without looking at the request, so no client header
		// is checked at this level.
		return new HandshakeImpl1Server();
	}

	@Override
	public void onWebsocketPing(WebSocket socket, Framedata frame) {
		// The pong is built from the received frame with only its opcode changed, and it goes back
		// on the same socket.
		FramedataImpl1 pong = new FramedataImpl1(frame);
		pong.setOptcode( Framedata.Opcode.PONG);
		socket.sendFrame(pong);
	}

	@Override
	public String getFlashPolicy(WebSocket conn) throws InvalidHandshakeException {
		InetSocketAddress adr = conn.getRemoteSocketAddress();
		// An unbound socket has no port to put in the policy, so the request is rejected.
		if (adr == null) {
			throw new InvalidHandshakeException("socket not bound");
		}
		// The port is the remote endpoint's port, and the trailing \0 ends the policy response.
		StringBuffer sb = new StringBuffer(90);
		// The policy allows any domain but only that one port; a client at port 51000, for
		// example, gets to-ports="51000".
		sb.append("<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"");
		sb.append(adr.getPort());
		sb.append("\" /></cross-domain-policy>\0");
		return sb.toString();
	}

    /**
     * The empty callbacks let subclasses override only the events they need.
     */
    @Override
    public void onWebsocketMessageFragment(WebSocket socket, Framedata frame){}
    @Override
    public void onWebsocketHandshakeSentAsClient(WebSocket socket, ClientHandshake handshake){}
    @Override
    public void onWebsocketHandshakeReceivedAsClient(WebSocket socket, ClientHandshake request, ServerHandshake response){}
    @Override
    public void onWebsocketPong(WebSocket socket, Framedata frame) {}
}
