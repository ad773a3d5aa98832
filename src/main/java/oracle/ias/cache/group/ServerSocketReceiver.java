/*
 * Accepts incoming peer connections on the server socket endpoint and starts one Receiver thread
 * per connection. For each accepted socket it builds the object streams, wraps them in an EndPoint
 * keyed by the remote address and port, and hands that to a new Receiver. A socket error after a
 * socket was accepted closes only that socket; one raised by accept itself closes the server
 * socket and ends the loop.
 */
package oracle.ias.cache.group;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;

class ServerSocketReceiver extends Thread implements ServerSocketHandler
{
	boolean run = true;
	ServerSocketEndPoint ssep;

	public ServerSocketReceiver(ServerSocketEndPoint ssep)
	{
		this.ssep = ssep;
		setName("Server Socket Receiver");
		setDaemon(true);
	}

	public void run()
	{
	 Socket s = null;
	 ObjectInputStream ois = null;
	 ObjectOutputStream oos = null;
	 Address addr = null;

	 while(run)
	 try {
		if(ssep.ss != null)
		{
			// Reset before accept so the catch blocks can tell whether the failure came from
			// accept or from a connection already accepted.
			s = null;
			s = ssep.ss.accept();
			// The output stream is built first because the ObjectInputStream constructor blocks
			// until it reads the peer's stream header; if both sides built the input first, both
			// would wait forever.
			oos = new ObjectOutputStream(s.getOutputStream());
			ois = new ObjectInputStream(s.getInputStream());

			addr = new Address(s.getInetAddress(), s.getPort());
			EndPoint ep = new EndPoint(addr, s, ois, oos);
			ep.handler = new Receiver(ep);
			ep.handler.start();
		}
	 } catch (SocketException e) {
		// only that client's connection failed: close it and keep accepting
		if(s != null) {
			try {
				s.close();
			} catch (Exception ee) {}
			continue;
		}
		try {
			ssep.ss.close();
		} catch (Exception ee) {}
		break;
	 } catch (Exception e) {
		if(GroupCommunication.shouldLog(GroupCommunication.ERROR))
			GroupCommunication.log("accept failure.", e);
		try {
			if(s != null) s.close();
		} catch (Exception ee) {}
	 }
	}

	public void stopit()
	{
		run = false;
	}
}
