package org.apache.commons.net.io;

import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.commons.vfs2.provider.ftp.FtpFileObject;

/**
 * SocketInputStream is simply a {@link java.io.FilterInputStream} that allows one to
 * access the socket from which the InputStream was created.
 */
public class SocketInputStream extends FilterInputStream
{

	/**
	 * The logger is registered under FtpFileObject's class, so these lines appear in that logger's
	 * category.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(FtpFileObject.class);
	
	private final Socket __socket;

	/**
	 * <p>
	 * Creates a SocketInputStream instance
	 * @param socket  the Socket to which to associate the InputStream
	 * @param stream the InputStream to filter -- which was obtained from the
	 * Socket
	 ***/
	public SocketInputStream(Socket socket, InputStream stream) {
		super(stream);
		__socket = socket;
		
	}

	/**
	 *  Closes the stream and its socket.
	 *  @exception IOException  If an error occurs while closing the
	 *             underlying Java InputStream or Socket.
	 **/
	@Override
	public void close() throws IOException {
		// The filtered stream is closed before the socket. If either close throws, nothing after
		// it runs and no log line is written.
		super.close();
		__socket.close();			
		if (LOG.isInfoEnabled()) {
			// The identity hash tells socket instances apart even when their toString output
			// matches.
			LOG.info("Close socket IN " + this + ": " + __socket + " (@" + System.identityHashCode(__socket) + ")");			
		}
	}

}
