/*
 * Presents one SFTP path as a VFS file object through JSch's ChannelSftp. The cached SftpATTRS
 * come either from an LSTAT in statSelf or from the parent's listing, planted by
 * doListChildrenResolved. doGetType fills them when they are missing; the size, time and delete
 * methods read them directly and assume they are already filled. onChange reads them again and
 * doDetach drops them. Each operation borrows a channel from the file system and gives it back in
 * a finally or catch block, except streams, which give theirs back when closed.
 */
package org.apache.commons.vfs2.provider.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.FileObjectUtils;
import org.apache.commons.vfs2.util.MonitorInputStream;
import org.apache.commons.vfs2.util.MonitorOutputStream;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * An SFTP file. Its attributes are the entry's own (a link is not followed), read with LSTAT or
 * taken from the parent's listing; every server call borrows a channel from the file system.
 */
public class SftpFileObject extends AbstractFileObject<SftpFileSystem>
{
    /**
     * The decoded path relative to the root. It is the path passed to every channel call.
     */
    private final String relPath;
    /**
     * Null means the entry has not been read yet or the server has no such file. It is volatile
     * because a parent's listing may set it from another thread.
     */
    private volatile SftpATTRS attrs;

    protected SftpFileObject(final AbstractFileName name, final SftpFileSystem fileSystem) throws FileSystemException
    {
        super(name, fileSystem);
        relPath = UriParser.decode(fileSystem.getRootName().getRelativeName(name));
    }

    /**
     * The attributes the server last sent for this entry.
     */
    public SftpATTRS getAttributes()
    {
        return attrs;
    }

    /**
     * Sets the permission bits and the modification time (ms) in one SETSTAT.
     */
    public synchronized void setAttributes(final long mtime, final int permissions) throws IOException, SftpException
    {
        if (attrs == null)
            statSelf();
        // JSch keeps to itself the flags that say which fields go out; they are set to these two
        // alone, since a stat's size or owner would fail on a folder.
        try
        {
            final Field flags = SftpATTRS.class.getDeclaredField("flags");
            flags.setAccessible(true);
            flags.setInt(attrs, SftpATTRS.SSH_FILEXFER_ATTR_PERMISSIONS | SftpATTRS.SSH_FILEXFER_ATTR_ACMODTIME);
        }
        catch (final ReflectiveOperationException e)
        {
            throw new IOException(e);
        }
        // The file type bits go out as they are; the attributes are read again after the change.
        attrs.setPERMISSIONS((attrs.getPermissions() & 0xF000) | permissions);
        // The access time is kept and the milliseconds are cut to whole seconds, so 90500 ms is
        // sent as 90.
        attrs.setACMODTIME(attrs.getATime(), (int) (mtime / 1000L));
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        try
        {
            channel.setStat(relPath, attrs);
        }
        finally
        {
            getAbstractFileSystem().putChannel(channel);
            // The attributes are read again even if setStat fails, so the cache matches the server
            // and the hand-set flags are replaced.
            statSelf();
        }
    }

    public void createSymbolicLink(final String linkPath, final String targetPath) throws IOException
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        try
        {
            // JSch takes the target path first and the new link's path second.
            channel.symlink(targetPath, linkPath);
        }
        catch (final SftpException e)
        {
            throw new FileSystemException(e);
        }
        finally
        {
            getAbstractFileSystem().putChannel(channel);
        }
        try
        {
            // The cache is cleared so doGetType runs a fresh LSTAT, whose type handleCreate then
            // records.
            attrs = null;
            handleCreate(doGetType());
        }
        catch (final Exception e)
        {
            throw new FileSystemException(e);
        }
    }

    public String readSymbolicLink() throws IOException
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        try
        {
            // readlink returns the target exactly as the server stores it, which may be a relative
            // path.
            return channel.readlink(relPath);
        }
        catch (final SftpException e)
        {
            throw new FileSystemException(e);
        }
        finally
        {
            getAbstractFileSystem().putChannel(channel);
        }
    }

    private synchronized void statSelf() throws IOException
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        try
        {
            attrs = channel.lstat(relPath);
        }
        catch (final SftpException e)
        {
            // A missing file is not an error: attrs stays null, and doGetType reports IMAGINARY.
            // Any other server error is raised.
            if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE)
                throw new FileSystemException(e);
            attrs = null;
        }
        finally
        {
            getAbstractFileSystem().putChannel(channel);
        }
    }

    @Override
    protected void doDetach()
    {
        attrs = null;
    }

    @Override
    protected void onChange() throws IOException
    {
        statSelf();
    }

    @Override
    protected FileType doGetType() throws Exception
    {
        if (attrs == null)
            statSelf();
        if (attrs == null)
            return FileType.IMAGINARY;
        if (attrs.isDir())
            return FileType.FOLDER;
        if (attrs.isLink())
        {
            // A link takes its target's type; a dangling one counts as a file.
            final ChannelSftp channel = getAbstractFileSystem().getChannel();
            try
            {
                // Unlike the lstat in statSelf, stat follows the link, so this reads the target's
                // type.
                return channel.stat(relPath).isDir() ? FileType.FOLDER : FileType.FILE;
            }
            catch (final SftpException e)
            {
                return FileType.FILE;
            }
            finally
            {
                getAbstractFileSystem().putChannel(channel);
            }
        }
        return FileType.FILE;
    }

    private List<LsEntry> listEntries() throws IOException
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        try
        {
            final List<LsEntry> entries = new ArrayList<>();
            // JSch's ls returns a raw Vector whose elements are LsEntry objects.
            for (final Object entry : (Vector<?>) channel.ls(relPath))
            {
                final String name = ((LsEntry) entry).getFilename();
                // The "." and ".." entries are skipped so they are never treated as children.
                if (!".".equals(name) && !"..".equals(name))
                    entries.add((LsEntry) entry);
            }
            return entries;
        }
        catch (final SftpException e)
        {
            throw new FileSystemException("vfs.provider.sftp/list-children.error", e);
        }
        finally
        {
            getAbstractFileSystem().putChannel(channel);
        }
    }

    @Override
    protected String[] doListChildren() throws Exception
    {
        final List<LsEntry> entries = listEntries();
        final String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = UriParser.encode(entries.get(i).getFilename());
        return names;
    }

    /**
     * The children carry the attributes of the listing, so they need no STAT of their own.
     */
    @Override
    protected FileObject[] doListChildrenResolved() throws Exception
    {
        final List<FileObject> children = new ArrayList<>();
        for (final LsEntry entry : listEntries())
        {
            // The CHILD scope makes the manager reject any name that does not resolve to a direct
            // child of this folder.
            final FileObject child = getFileSystem().resolveFile(getFileSystem().getFileSystemManager()
                .resolveName(getName(), UriParser.encode(entry.getFilename()), NameScope.CHILD));
            ((SftpFileObject) FileObjectUtils.getAbstractFileObject(child)).attrs = entry.getAttrs();
            children.add(child);
        }
        return children.toArray(new FileObject[0]);
    }

    @Override
    protected long doGetContentSize() throws Exception
    {
        // The server may leave the size out; the flag bits tell whether it was sent.
        if ((attrs.getFlags() & SftpATTRS.SSH_FILEXFER_ATTR_SIZE) == 0)
            throw new FileSystemException("vfs.provider.sftp/unknown-size.error");
        return attrs.getSize();
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception
    {
        if ((attrs.getFlags() & SftpATTRS.SSH_FILEXFER_ATTR_ACMODTIME) == 0)
            throw new FileSystemException("vfs.provider.sftp/unknown-modtime.error");
        // The server sends whole seconds, and multiplying by a long gives milliseconds without int
        // overflow, so 90 becomes 90000.
        return attrs.getMTime() * 1000L;
    }

    @Override
    protected synchronized boolean doSetLastModifiedTime(final long modtime) throws Exception
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        try
        {
            // The time is cut to whole seconds, matching the unit the protocol carries.
            channel.setMtime(relPath, (int) (modtime / 1000L));
        }
        finally
        {
            getAbstractFileSystem().putChannel(channel);
        }
        // The cache is updated in place, so no further stat is needed to report the new time.
        attrs.setACMODTIME(attrs.getATime(), (int) (modtime / 1000L));
        return true;
    }

    @Override
    protected void doCreateFolder() throws Exception
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        try
        {
            channel.mkdir(relPath);
        }
        finally
        {
            getAbstractFileSystem().putChannel(channel);
        }
    }

    @Override
    protected void doDelete() throws Exception
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        try
        {
            // The cached attributes decide between removing a directory and removing a file.
            if (attrs.isDir())
                channel.rmdir(relPath);
            else
                channel.rm(relPath);
        }
        finally
        {
            getAbstractFileSystem().putChannel(channel);
        }
    }

    @Override
    protected void doRename(final FileObject newFile) throws Exception
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        try
        {
            // newFile is unwrapped to read its relPath as the destination.
            channel.rename(relPath, ((SftpFileObject) FileObjectUtils.getAbstractFileObject(newFile)).relPath);
        }
        finally
        {
            getAbstractFileSystem().putChannel(channel);
        }
    }

    @Override
    protected InputStream doGetInputStream(final int bufferSize) throws Exception
    {
        return getInputStream(0L);
    }

    /**
     * The content from filePointer on; the channel goes back when the stream is closed.
     */
    InputStream getInputStream(final long filePointer) throws IOException
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        try
        {
            // The third argument makes the transfer start at filePointer bytes into the file.
            return new MonitorInputStream(channel.get(relPath, null, filePointer))
            {
                @Override
                protected void onClose()
                {
                    // The channel stays with the reader until it closes the stream.
                    getAbstractFileSystem().putChannel(channel);
                }
            };
        }
        catch (final SftpException e)
        {
            // If the transfer cannot start, the channel goes back at once, since no stream will
            // own it.
            getAbstractFileSystem().putChannel(channel);
            throw new FileSystemException("vfs.provider.sftp/get-file.error", e);
        }
    }

    @Override
    protected OutputStream doGetOutputStream(final boolean append) throws Exception
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        try
        {
            // append selects APPEND, which adds to the end of the file; otherwise OVERWRITE
            // replaces its content.
            return new MonitorOutputStream(channel.put(relPath, append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE))
            {
                @Override
                protected void onClose()
                {
                    // The channel is returned only when the writer closes the stream.
                    getAbstractFileSystem().putChannel(channel);
                }
            };
        }
        catch (final SftpException e)
        {
            getAbstractFileSystem().putChannel(channel);
            throw new FileSystemException("vfs.provider.sftp/put-file.error", e);
        }
    }

    @Override
    protected RandomAccessContent doGetRandomAccessContent(final RandomAccessMode mode) throws Exception
    {
        return new SftpRandomAccessContent(this, mode);
    }
}
