/*
 * Presents one FTP path as a VFS file object. Each object caches its own server entry in ftpFile
 * and, when it is a folder, a name-sorted map of its children's entries. A child gets its entry by
 * asking its parent's FtpFileObject to look up its decoded base name, so one LIST of the parent
 * answers for every sibling. onChange drops this object's children map and reloads its entry from
 * a freshly listed parent, onChildrenChanged drops only the map, and doDetach drops both. Every
 * server call borrows an FtpClient and returns it with putClient, in a finally block or, for
 * streams, when the stream is closed.
 */
package org.apache.commons.vfs2.provider.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.FileObjectUtils;
import org.apache.commons.vfs2.util.MonitorInputStream;
import org.apache.commons.vfs2.util.MonitorOutputStream;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * An FTP file. Its entry comes from the parent folder's listing, which is kept until the folder
 * changes; every server call borrows a client from the file system and gives it back.
 */
public class FtpFileObject extends AbstractFileObject<FtpFileSystem>
{
    /** The entry of a file the server does not list. */
    private static final FTPFile UNKNOWN = new FTPFile();

    /** Path relative to the root; null for the root, which lists with a bare LIST. */
    private final String relPath;
    /**
     * Null until the object is attached or first asked, and UNKNOWN when the parent's listing
     * lacks this name. It is volatile so a reset or reload on one thread is seen by readers on
     * another.
     */
    private volatile FTPFile ftpFile;
    /**
     * Keyed by the decoded names the server sent. Null means the next lookup must run a new LIST.
     */
    private volatile Map<String, FTPFile> children;

    protected FtpFileObject(final AbstractFileName name, final FtpFileSystem fileSystem, final FileName rootName)
            throws FileSystemException
    {
        super(name, fileSystem);
        // The name relative to the root is URI-encoded, so it is decoded into the form the server
        // expects. For the root itself the relative name is ".", which becomes a null relPath.
        final String path = UriParser.decode(rootName.getRelativeName(name));
        relPath = ".".equals(path) ? null : path;
    }

    /**
     * The server's entry for this file; an empty entry when the server does not list it.
     */
    public FTPFile getFileInfo()
    {
        if (ftpFile == null)
        {
            try
            {
                setFtpFile(false);
            }
            catch (final IOException e)
            {
                // setFtpFile assigns ftpFile only after the listing succeeds, so a failed listing
                // leaves the field null and the next call tries again. UNKNOWN is returned for
                // this call only.
                return UNKNOWN;
            }
        }
        return ftpFile;
    }

    /**
     * A link's target as the server lists it; null for other entries.
     */
    public String readSymbolicLink()
    {
        return getFileInfo().getLink();
    }

    private void setFtpFile(final boolean flush) throws IOException
    {
        FTPFile entry;
        // The root has no parent whose listing could describe it, so it gets a made-up folder
        // entry.
        if (relPath == null)
        {
            entry = new FTPFile();
            entry.setType(FTPFile.DIRECTORY_TYPE);
        }
        else
        {
            // getAbstractFileObject unwraps any decorator around the parent so it can be cast to
            // this class and its cached listing reused.
            final FtpFileObject parent = (FtpFileObject) FileObjectUtils.getAbstractFileObject(getParent());
            // The URI base name is encoded while the listing keys are the server's raw names, so
            // the name is decoded before the lookup.
            entry = parent.getChildFile(UriParser.decode(getName().getBaseName()), flush);
        }
        // A name missing from the listing becomes the UNKNOWN sentinel, which doGetType reports as
        // IMAGINARY.
        ftpFile = (entry == null) ? UNKNOWN : entry;
    }

    private FTPFile getChildFile(final String name, final boolean flush) throws IOException
    {
        // A flush throws away the parent's cached map so the lookup below runs a fresh LIST.
        // onChange uses this so that a newly created or deleted entry shows up.
        if (flush)
            children = null;
        return listChildren().get(name);
    }

    private Map<String, FTPFile> listChildren() throws IOException
    {
        // The volatile field is read once into a local so a concurrent reset cannot turn the value
        // into null between the check and the return.
        Map<String, FTPFile> map = children;
        if (map != null)
            return map;
        // A TreeMap keeps the names sorted, so doListChildren returns them in order.
        map = new TreeMap<>();
        final FtpClient client = getAbstractFileSystem().getClient();
        try
        {
            final FTPFile[] files = client.listFiles(relPath);
            if (files != null)
            {
                for (final FTPFile file : files)
                {
                    // Entries the parser could not read come back as null.
                    if (file != null && !".".equals(file.getName()) && !"..".equals(file.getName()))
                        map.put(file.getName(), file);
                }
            }
        }
        finally
        {
            // The client goes back even when the listing throws. In that case children stays null
            // and the next call lists again.
            getAbstractFileSystem().putClient(client);
        }
        // The map is published only once it is fully built, so readers never see a half-filled
        // listing.
        children = map;
        return map;
    }

    @Override
    protected void doAttach() throws IOException
    {
        // Attaching reuses the parent's cached listing (no flush), so attaching many siblings
        // costs a single LIST.
        setFtpFile(false);
    }

    @Override
    protected void doDetach()
    {
        ftpFile = null;
        children = null;
    }

    @Override
    protected void onChange() throws IOException
    {
        children = null;
        // A flush here forces the parent to list again, so the entry reflects what the server
        // holds after the change.
        setFtpFile(true);
    }

    @Override
    protected void onChildrenChanged(final FileName child, final FileType newType)
    {
        children = null;
    }

    @Override
    protected FileType doGetType() throws Exception
    {
        final FTPFile entry = getFileInfo();
        // The check compares object identity with the sentinel. The root's made-up entry is a
        // different object, so the root still counts as a folder.
        if (entry == UNKNOWN)
            return FileType.IMAGINARY;
        if (entry.isDirectory())
            return FileType.FOLDER;
        // A link reports its target's type, so a link that points to a folder is treated as a
        // FOLDER.
        if (entry.isSymbolicLink())
            return getLinkDestination().getType();
        return FileType.FILE;
    }

    private FileObject getLinkDestination() throws FileSystemException
    {
        final String link = ftpFile.getLink();
        // A link starting with "/" is resolved from the file system root, and any other link
        // against this file's parent. For example, link "../b" on /x/y/l resolves from /x/y to
        // /x/b.
        return link.startsWith("/") ? getFileSystem().resolveFile(link) : getParent().resolveFile(link);
    }

    @Override
    protected String[] doListChildren() throws Exception
    {
        // The keys are decoded server names, so they are encoded again to form valid URI name
        // segments.
        return UriParser.encode(listChildren().keySet().toArray(new String[0]));
    }

    @Override
    protected long doGetContentSize() throws Exception
    {
        // For a link, the size reported is the size of the target's content.
        return ftpFile.isSymbolicLink() ? getLinkDestination().getContent().getSize() : ftpFile.getSize();
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception
    {
        final Calendar timestamp = ftpFile.getTimestamp();
        // A listing line with no timestamp the parser could read yields 0.
        return (timestamp == null) ? 0L : timestamp.getTimeInMillis();
    }

    @Override
    protected void doCreateFolder() throws Exception
    {
        final FtpClient client = getAbstractFileSystem().getClient();
        try
        {
            // makeDirectory reports a refused request as false, which is turned into an exception
            // here.
            if (!client.makeDirectory(relPath))
                throw new FileSystemException("vfs.provider.ftp/create-folder.error", getName());
        }
        finally
        {
            getAbstractFileSystem().putClient(client);
        }
    }

    @Override
    protected void doDelete() throws Exception
    {
        final FtpClient client = getAbstractFileSystem().getClient();
        try
        {
            // The cached entry decides between removing a directory and deleting a file.
            final boolean ok = ftpFile.isDirectory() ? client.removeDirectory(relPath) : client.deleteFile(relPath);
            if (!ok)
                throw new FileSystemException("vfs.provider.ftp/delete-file.error", getName());
        }
        finally
        {
            getAbstractFileSystem().putClient(client);
        }
    }

    @Override
    protected void doRename(final FileObject newFile) throws Exception
    {
        // newFile may be wrapped in a decorator, so it is unwrapped to reach its relPath.
        final String newPath = ((FtpFileObject) FileObjectUtils.getAbstractFileObject(newFile)).relPath;
        final FtpClient client = getAbstractFileSystem().getClient();
        try
        {
            if (!client.rename(relPath, newPath))
                throw new FileSystemException("vfs.provider.ftp/rename-file.error", getName(), newFile);
        }
        finally
        {
            getAbstractFileSystem().putClient(client);
        }
    }

    @Override
    protected InputStream doGetInputStream(final int bufferSize) throws Exception
    {
        return getInputStream(0L);
    }

    /**
     * The download from filePointer on. Its stream comes from commons-net as a SocketInputStream,
     * so closing it also closes the data connection.
     */
    FtpInputStream getInputStream(final long filePointer) throws IOException
    {
        final FtpClient client = getAbstractFileSystem().getClient();
        try
        {
            final InputStream in = client.retrieveFileStream(relPath, filePointer);
            // A null stream means the server did not start the transfer. The server's reply text
            // is attached to the error.
            if (in == null)
                throw new FileSystemException("vfs.provider.ftp/input-error.debug", getName(), client.getReplyString());
            // On success the client is not returned here; the FtpInputStream holds it until the
            // stream is closed.
            return new FtpInputStream(client, in);
        }
        catch (final IOException e)
        {
            // FileSystemException is an IOException, so the refused-transfer case above also
            // passes through here. The client is returned before the error is rethrown, so it is
            // not lost.
            getAbstractFileSystem().putClient(client);
            throw e;
        }
    }

    @Override
    protected OutputStream doGetOutputStream(final boolean append) throws Exception
    {
        final FtpClient client = getAbstractFileSystem().getClient();
        try
        {
            // append chooses appendFileStream, which adds to the existing file; otherwise
            // storeFileStream is used.
            final OutputStream out = append ? client.appendFileStream(relPath) : client.storeFileStream(relPath);
            if (out == null)
                throw new FileSystemException("vfs.provider.ftp/output-error.debug", getName(), client.getReplyString());
            // As with downloads, the client now belongs to the stream until it is closed.
            return new FtpOutputStream(client, out);
        }
        catch (final IOException e)
        {
            // A refused upload returns the client here before rethrowing.
            getAbstractFileSystem().putClient(client);
            throw e;
        }
    }

    @Override
    protected RandomAccessContent doGetRandomAccessContent(final RandomAccessMode mode) throws Exception
    {
        return new FtpRandomAccessContent(this, mode);
    }

    /**
     * Holds the client until the transfer is finished, then hands it back.
     */
    class FtpInputStream extends MonitorInputStream
    {
        private final FtpClient client;
        /**
         * Set by abort so that onClose accepts a negative final reply instead of raising an error.
         */
        private boolean aborted;

        FtpInputStream(final FtpClient client, final InputStream in)
        {
            super(in);
            this.client = client;
        }

        void abort() throws IOException
        {
            aborted = true;
            // The abort goes to the server before the stream is closed. The close then runs
            // onClose, which still reads the final reply but tolerates a failure.
            client.abort();
            close();
        }

        @Override
        protected void onClose() throws IOException
        {
            try
            {
                // completePendingCommand reads the transfer's final reply, which must be consumed
                // before the client can carry another command.
                if (!client.completePendingCommand() && !aborted)
                    throw new FileSystemException("vfs.provider.ftp/finish-get.error", getName());
            }
            finally
            {
                // The client is returned whether or not the completion check throws.
                getAbstractFileSystem().putClient(client);
            }
        }
    }

    /**
     * The upload counterpart of FtpInputStream. It has no abort, so any negative final reply is
     * raised as an error.
     */
    class FtpOutputStream extends MonitorOutputStream
    {
        private final FtpClient client;

        FtpOutputStream(final FtpClient client, final OutputStream out)
        {
            super(out);
            this.client = client;
        }

        @Override
        protected void onClose() throws IOException
        {
            try
            {
                if (!client.completePendingCommand())
                    throw new FileSystemException("vfs.provider.ftp/finish-put.error", getName());
            }
            finally
            {
                getAbstractFileSystem().putClient(client);
            }
        }
    }
}
