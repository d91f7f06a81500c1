/*
 * Runs an FTP file system that keeps at most one idle FtpClient for reuse. getClient hands out the
 * idle client if it is still connected, or builds a new one from the root name and options.
 * putClient puts a client back into the empty slot, or disconnects it when the slot is already
 * filled. Each client taken with getClient must be given back through putClient. Closing the
 * communication link empties the slot and disconnects the idle client.
 */
package org.apache.commons.vfs2.provider.ftp;

import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * An FTP file system.
 */
public class FtpFileSystem extends AbstractFileSystem
{
    private static final Logger LOG = LoggerFactory.getLogger(FtpFileObject.class);

    /**
     * Single-slot pool: null means no idle client. getAndSet and compareAndSet make taking and
     * returning atomic, so two threads never receive the same idle client.
     */
    private final AtomicReference<FtpClient> idleClient = new AtomicReference<>();

    public FtpFileSystem(final GenericFileName rootName,
            final FtpClient ftpClient,
            final FileSystemOptions fileSystemOptions)
    {
        super(rootName, null, fileSystemOptions);
        // The client given at construction starts as the idle one, so the first getClient reuses
        // it.
        idleClient.set(ftpClient);
    }

    @Override
    protected void doCloseCommunicationLink()
    {
        // Only the idle client is closed; a client that a caller has checked out is handled when
        // that caller returns it.
        final FtpClient idle = idleClient.getAndSet(null);
        if (idle != null)
            closeConnection(idle);
    }

    /**
     * Adds the capabilities of this file system.
     */
    @Override
    protected void addCapabilities(final Collection<Capability> caps)
    {
        caps.addAll(FtpFileProvider.CAPABILITIES);
    }

    /**
     * Disconnects only a connected client. An IOException is logged and not thrown, so closing and
     * returning clients never fail.
     */
    private void closeConnection(final FtpClient client)
    {
        try
        {
            if (client.isConnected())
            {
                if (LOG.isInfoEnabled())
                    LOG.info("Disconnect client: " + client);
                client.disconnect();
            }
            else if (LOG.isInfoEnabled())
                LOG.info("Client is not connected: " + client);
        }
        catch (final IOException e)
        {
            LOG.warn("Failed to disconnect client: " + client, e);
        }
    }

    /**
     * Retrieves the client to communicate with the file server; creates a new one if idle is empty.
     *
     * @throws FileSystemException if an error occurs.
     */
    public FtpClient getClient() throws FileSystemException
    {
        // Swapping in null claims the idle client. A stale, disconnected client is dropped here
        // and replaced by a fresh wrapper.
        FtpClient client = idleClient.getAndSet(null);
        if (client != null && client.isConnected())
        {
            if (LOG.isDebugEnabled())
                LOG.debug("Get client: " + client);
        }
        else
        {
            if (client != null && LOG.isInfoEnabled())
                LOG.info("Client is not null but not connected: " + client);
            client = new FTPClientWrapper((GenericFileName) getRoot().getName(), getFileSystemOptions());
            if (LOG.isInfoEnabled())
                LOG.info("Create client: " + client);
        }
        return client;
    }

    public void putClient(final FtpClient client)
    {
        // Example: two callers each hold a client. The first to return fills the empty slot, and
        // the second finds it taken and is disconnected.
        if (!idleClient.compareAndSet(null, client))
        {
            if (LOG.isInfoEnabled())
                LOG.info("Close client on put: " + client);
            closeConnection(client);
        }
        else if (LOG.isDebugEnabled())
            LOG.debug("Put client: " + client);
    }

    @Override
    protected FileObject createFile(final AbstractFileName name) throws FileSystemException
    {
        return new FtpFileObject(name, this, getRootName());
    }
}
