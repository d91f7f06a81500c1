/*
 * Keeps its own position counter: filePointer is moved only by the bytes the wrapped stream
 * actually delivers, so the DataInputStream readers inherited from the base class keep it
 * accurate.
 */
package org.apache.commons.vfs2.provider.googledrive;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.AbstractRandomAccessStreamContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * Read-only random access over a Drive file's content: a seek drops the download, and the next
 * read opens a new one and skips to the position.
 */
class GoogleRandomAccessContent extends AbstractRandomAccessStreamContent
{
    private final GoogleFileObject file;
    /**
     * The byte offset from the start of the file.
     */
    private long filePointer;
    /**
     * Null while no download is open.
     */
    private DataInputStream dis;

    GoogleRandomAccessContent(final GoogleFileObject file, final RandomAccessMode mode)
    {
        super(mode);
        this.file = file;
    }

    @Override
    public long getFilePointer()
    {
        return filePointer;
    }

    @Override
    public void seek(final long pos) throws IOException
    {
        if (pos < 0)
            throw new FileSystemException("vfs.provider/random-access-invalid-position.error", pos);
        // Seeking to the current position keeps the open download. For example, at 100, seek(100)
        // does nothing, while seek(40) closes the download and sets the pointer to 40.
        if (pos != filePointer)
        {
            close();
            filePointer = pos;
        }
    }

    @Override
    protected DataInputStream getDataInputStream() throws IOException
    {
        if (dis == null)
        {
            final InputStream is = file.getInputStream();
            // The new download starts at byte 0 and skips forward to the pointer. skipNBytes
            // throws EOFException if the file is shorter than that.
            is.skipNBytes(filePointer);
            dis = new DataInputStream(new FilterInputStream(is)
            {
                @Override
                public int read() throws IOException
                {
                    final int ch = super.read();
                    // A return of -1 (end of file) does not move the pointer.
                    if (ch >= 0)
                        filePointer++;
                    return ch;
                }

                @Override
                public int read(final byte[] b, final int off, final int len) throws IOException
                {
                    final int n = super.read(b, off, len);
                    // Only a positive count moves the pointer, so reads at end of file leave it
                    // unchanged.
                    if (n > 0)
                        filePointer += n;
                    return n;
                }
            });
        }
        return dis;
    }

    @Override
    public long length() throws IOException
    {
        // The length comes from the file's content size, not from the open stream.
        return file.getContent().getSize();
    }

    @Override
    public void close() throws IOException
    {
        if (dis != null)
        {
            dis.close();
            // Clearing the field makes the next read open a new download and makes a second close
            // harmless.
            dis = null;
        }
    }
}
