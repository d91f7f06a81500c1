/*
 * Stands for one Drive root: it creates a GoogleFileObject for each name and lends
 * GoogleClientWrapper instances built from the root name and options.
 */
package org.apache.commons.vfs2.provider.googledrive;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;

/**
 * A Google Drive file system. Like the FTP one it keeps a single idle client for reuse, and a
 * caller that finds none gets a new one.
 */
public class GoogleFileSystem extends AbstractFileSystem
{
    /**
     * The single slot is null while no client is idle.
     */
    private final AtomicReference<GoogleClientWrapper> idleClient = new AtomicReference<>();

    protected GoogleFileSystem(final FileName rootName, final FileSystemOptions options)
    {
        // The null argument means the file system has no parent layer.
        super(rootName, null, options);
    }

    @Override
    protected void addCapabilities(final Collection<Capability> caps)
    {
        caps.addAll(GoogleFileProvider.CAPABILITIES);
    }

    @Override
    protected void doCloseCommunicationLink()
    {
        // Closing only forgets the idle client. Clients already lent out can still be put back
        // afterwards and will fill the slot again.
        idleClient.set(null);
    }

    GoogleClientWrapper getClient() throws FileSystemException
    {
        // getAndSet empties the slot in the same step as it reads it, so two threads can never
        // receive the same wrapper.
        final GoogleClientWrapper client = idleClient.getAndSet(null);
        return client != null ? client : new GoogleClientWrapper(getRootName(), getFileSystemOptions());
    }

    void putClient(final GoogleClientWrapper client)
    {
        // Only the first client returned to an empty slot is kept. For example, if A and B are
        // both lent and A comes back first, the slot holds A and B's wrapper is simply not stored.
        idleClient.compareAndSet(null, client);
    }

    @Override
    protected FileObject createFile(final AbstractFileName name) throws FileSystemException
    {
        return new GoogleFileObject(name, this);
    }
}
