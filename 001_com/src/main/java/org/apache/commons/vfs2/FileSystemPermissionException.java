package org.apache.commons.vfs2;

/**
 * Exception for missing file system permission e.g. permission denied.
 *
 */
public class FileSystemPermissionException extends FileSystemException
{
    /**
     * Creates an <code>FileSystemPermissionException</code>.
     *
     * @param uri The file that is not readable.
     */
    public FileSystemPermissionException(final String uri)
    {
        // Creates the exception with no cause.
        this(uri, null);
    }

    /**
     * Creates an <code>FileSystemPermissionException</code> wrapping another exception.
     *
     * @param uri The file that is not readable.
     * @param throwable The exception to be wrapped.
     */
    public FileSystemPermissionException(final String uri, final Throwable throwable)
    {
        // The message key is the shared "not readable" error, and the uri is passed as its
        // argument.
        super("vfs.provider/read-not-readable.error", uri, throwable);
    }
}
