package unnamed;

import com.mixpanel.android.java_websocket.exceptions.InvalidHandshakeException;

import java.net.InetSocketAddress;

abstract public class AbstractDraft implements WebSocketListener {

	@Override
	public ServerHandshakeBuilder createHandshake(WebSocket socket, Draft handshakedata, ClientHandshake request) {
		return new ServerHandshakeImpl();
	}

	@Override
	public void respondToPing(WebSocket socket, Framedata frame) {
		// The pong is built from the received frame with only its opcode changed, and it goes back
		// on the same socket.
		FramedataImpl pong = new FramedataImpl(frame);
		pong.setOpcode( Framedata.Opcode.PONG);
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
		sb.append("<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"");
		sb.append(adr.getPort());
		sb.append("\" /></cross-domain-policy>\0");
		return sb.toString();
	}

    /**
     * The empty callbacks let subclasses override only the events they need.
     */
    @Override
    public void onFrame(WebSocket socket, Framedata frame){}
    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake){}
    @Override
    public void onHandshakeComplete(WebSocket socket, ClientHandshake request, ServerHandshake response){}
    @Override
    public void onError(WebSocket socket, Framedata frame) {}
}
