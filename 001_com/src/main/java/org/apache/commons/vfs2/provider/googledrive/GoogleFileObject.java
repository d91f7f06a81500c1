/*
 * Represents one path of a Google Drive file system as a VFS file object, backed by Drive File
 * metadata that resolveFile fetches by ID the first time it is needed and then caches. Each Drive
 * operation borrows a client with getClient and returns it with putClient in a finally block; a
 * download stream instead keeps its client until the stream is closed. Native Google documents,
 * whose mime types start with the google-apps prefix, have no direct download. A static map gives
 * their export format and file extension, used by download, display name and mime type. Listing
 * names each child by its Drive ID and stores the listed metadata in it.
 */
package org.apache.commons.vfs2.provider.googledrive;

import com.deltopia.StringUtil;
import com.deltopia.interfaces.ICopyFrom;
import com.deltopia.interfaces.IMimeTypeAccessor;
import com.deltopia.interfaces.ISyncProgressMonitor;
import com.deltopia.io.ProgressMonitorInputStream;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive.Files;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.IFileObjectWithId;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.MonitorInputStream;
import org.apache.commons.vfs2.util.RandomAccessMode;
import org.eclipse.core.runtime.IProgressMonitor;

public final class GoogleFileObject extends AbstractFileObject<GoogleFileSystem>
        implements FileObject, ICopyFrom, IFileObjectWithId, IMimeTypeAccessor
{
    /**
     * Export target for one native Google document type: the mime type to download as and the
     * extension to show.
     */
    private static final class GoogleMimeType
    {
        public final String exportMime;
        public final String extension;

        private GoogleMimeType(final String exportMime, final String extension)
        {
            this.exportMime = exportMime;
            this.extension = extension;
        }

        /**
         * Adds the extension only if the name lacks it, e.g. "Budget" becomes "Budget.xlsx" while
         * "Budget.xlsx" stays unchanged.
         */
        private String appendExtension(String name)
        {
            if (!name.endsWith(extension))
                name += extension;
            return name;
        }

        @Override
        public String toString()
        {
            return new StringBuilder()
                .append("mime='").append(exportMime)
                .append(", extension=").append(extension)
                .toString();
        }
    }

    /**
     * Keeps the borrowed client for the whole download and returns it to the file system when the
     * stream closes.
     */
    private class WrappedInputStream extends MonitorInputStream
    {
        private GoogleClientWrapper client = null;

        public WrappedInputStream(final GoogleClientWrapper client, final InputStream is)
        {
            super(is);
            if (LOG.isInfoEnabled())
                LOG.info("Create stream for: " + GoogleFileObject.this);
            this.client = client;
        }

        @Override
        protected void onClose() throws IOException
        {
            if (LOG.isInfoEnabled())
                LOG.info("Close stream for: " + GoogleFileObject.this);
            if (client != null)
            {
                getFS().putClient(client);
                // Clearing the field makes a second close return nothing, so the client is given
                // back only once.
                client = null;
            }
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(GoogleFileObject.class);

    private static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
    /**
     * Prefix shared by native Google document types, which need export links and report size
     * differently.
     */
    private static final String MIME_TYPE_GOOGLE_APPS = "application/vnd.google-apps.";
    private static final Map<String, GoogleMimeType> MIME_TYPE_MAP = new LinkedHashMap<>();
    private static final String MIME_TYPE_UNKNOWN = "application/vnd.google-apps.unknown";
    @SuppressWarnings("resource")
    private static final File UNKNOWN = new File();

    static
    {
        // Spreadsheets, documents and presentations export to the matching Office Open XML
        // formats; drawings export to PDF.
        MIME_TYPE_MAP.put(
            "application/vnd.google-apps.spreadsheet",
            new GoogleMimeType(
                    "application/vnd" +
                        ".openxmlformats-officedocument" +
                        ".spreadsheetml" +
                        ".sheet",
                    ".xlsx"));
        MIME_TYPE_MAP.put(
            "application/vnd.google-apps.document",
            new GoogleMimeType(
                "application/vnd" +
                    ".openxmlformats-officedocument" +
                    ".wordprocessingml" +
                    ".document",
                ".docx"));
        MIME_TYPE_MAP.put(
            "application/vnd.google-apps.presentation",
            new GoogleMimeType(
                "application/vnd" +
                    ".openxmlformats-officedocument" +
                    ".presentationml" +
                    ".presentation",
                ".pptx"));
        MIME_TYPE_MAP.put(
            "application/vnd.google-apps.drawing",
            new GoogleMimeType(
                "application/pdf",
                ".pdf"));
    }

    /**
     * A null value means not yet fetched, UNKNOWN means Drive has no such file, and anything else is
     * the cached Drive metadata.
     */
    private File file = null;
    /**
     * Set while refresh runs, so a nested refresh on this object returns at once.
     */
    protected boolean inRefresh = false;
    /**
     * Decoded path relative to the file system root, always starting with "/"; the root itself is
     * "/".
     */
    protected String relPath = null;

    public GoogleFileObject(final AbstractFileName name,
        final GoogleFileSystem fileSystem) throws FileSystemException
    {
        super(name, fileSystem);
        // Example: a root-relative name "." becomes "/", and "a/b" becomes "/a/b".
        relPath = UriParser.decode(fileSystem.getRootName().getRelativeName(name));
        if (relPath.equals("."))
            relPath = "/";
        else if (!relPath.startsWith("/"))
            relPath = '/' + relPath;
    }

    @Override
    @SuppressWarnings({ "resource", "null" })
    public long copyFrom(
        final InputStream is,
        final String displayName,
        final String mimeType,
        final long lastModifiedTime,
        final ISyncProgressMonitor spm) throws IOException
    {
        // Update in place only when cached metadata carries a Drive ID; an uncached or UNKNOWN
        // file is created anew under its parent.
        final boolean replace = file != null && file.getId() != null;

        final File inFile;
        if (replace)
        {
            // Works on a clone, so the cached metadata stays unchanged if the upload fails.
            inFile = file.clone();
            inFile.setTitle(displayName);
            inFile.setMimeType(mimeType);
            inFile.setModifiedDate(new DateTime(lastModifiedTime));
        }
        else
            inFile = createFile(displayName, mimeType, lastModifiedTime);
        // Counts the bytes read during upload; that count is the return value.
        final ProgressMonitorInputStream wrap = new ProgressMonitorInputStream(displayName, is, spm);
        final InputStreamContent content = new InputStreamContent(inFile.getMimeType(), wrap);
        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            final Files files = client.drive.files();
            final DriveRequest<File> request;
            if (replace)
            {
                final Files.Update update = files.update(file.getId(), inFile, content);
                // Asks Drive to store the supplied modified date instead of the upload time.
                update.setSetModifiedDate(true);
                request = update;
            }
            else
                request = files.insert(inFile, content);
            final File outFile = request.execute();
            if (outFile == null)
            {
                LOG.warn(
                    "GD API returns null on " + (replace ? "updated" : "created") + " file: "
                        + inFile);
                throw new IOException("Cannot upload file " + displayName);
            }
            if (LOG.isInfoEnabled())
                LOG.info(
                    (replace ? "Replace" : "Create")
                        + " file "
                        + outFile.getTitle() + ", "
                        + "ID=" + outFile.getId() + ", "
                        + "mimeType=" + outFile.getMimeType() + ", "
                        + "date=" + outFile.getModifiedDate() + ", "
                        + "required=" + inFile.getModifiedDate());
            // The server's response replaces the cache, so the ID and size match what Drive now
            // holds.
            file = outFile;
            try
            {
                // The upload has already succeeded here, so a failure to finish output is only
                // logged.
                endOutput();
            }
            catch (final Exception e)
            {
                LOG.warn("Cannot finish output", e);
            }
            return wrap.getTotalBytes();
        }
        finally
        {
            getFS().putClient(client);
        }
    }

    @SuppressWarnings("resource")
    private File createFile(final String displayName, String mimeType, final long lastModifiedTime)
        throws IOException
    {
        // A blank name is rejected; a blank mime type falls back to application/octet-stream.
        if (StringUtil.isEmpty(displayName))
            throw new IllegalArgumentException("No display name");
        if (StringUtil.isEmpty(mimeType))
        {
            LOG.warn("Unknown mime type when create: " + displayName);
            mimeType = "application/octet-stream";
        }

        final File file = new File();
        file.setTitle(displayName);
        file.setMimeType(mimeType);
        // A zero time is still written, giving Drive the epoch value 0.
        if (lastModifiedTime == 0L)
            LOG.warn("No valid date defined for: " + displayName);
        file.setModifiedDate(new DateTime(lastModifiedTime));

        final List<ParentReference> parents = new LinkedList<>();
        // The root gets an empty parent list. Any other file first resolves its parent, which may
        // fetch from Drive, so the parent's real ID is used.
        if (!isRoot())
        {
            final GoogleFileObject parent = (GoogleFileObject) getParent();
            parent.resolveFile();
            parents.add(new ParentReference().setId(parent.file.getId()));
        }
        file.setParents(parents);

        return file;
    }

    @SuppressWarnings("resource")
    @Override
    protected void doCreateFolder() throws Exception
    {
        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            // Folders are created with modified time 0, which createFile logs as having no valid
            // date.
            final File inFile = createFile(
                getName().getBaseName(),
                MIME_TYPE_FOLDER,
                0L);
            final Files.Insert request = client.drive.files().insert(inFile);
            // Caching the insert result gives the new folder its Drive ID without another fetch.
            file = request.execute();
        }
        finally
        {
            getFS().putClient(client);
        }
    }

    @SuppressWarnings("resource")
    @Override
    protected void doDelete() throws Exception
    {
        // Resolving first lets getIDForRequest return the Drive ID rather than the base-name
        // fallback.
        resolveFile();
        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            final FileSystemOptions opts = getFS().getFileSystemOptions();
            // The file system options choose between moving to trash and permanent deletion.
            final boolean deleteInTrash = GoogleFileSystemConfigBuilder.getInstance().getDeleteInTrash(opts);
            final DriveRequest<?> request;
            if (deleteInTrash)
                request = client.drive.files().trash(getIDForRequest());
            else
                request = client.drive.files().delete(getIDForRequest());
            request.execute();
        }
        finally
        {
            getFS().putClient(client);
        }
    }

    @Override
    protected void doDetach() throws Exception
    {
        // NOP
    }

    @Override
    protected long doGetContentSize() throws Exception
    {
        resolveFile();

        final String mimeType = file.getMimeType();
        // Folders and unknown-type entries report 0. Native Google documents use quota bytes used,
        // where a missing or non-positive value gives -1. Other files use their file size, and a
        // missing one also gives -1.
        if (mimeType.equals(MIME_TYPE_FOLDER) || mimeType.equals(MIME_TYPE_UNKNOWN))
            return 0L;

        final Long size;
        if (mimeType.startsWith(MIME_TYPE_GOOGLE_APPS))
        {
            size = file.getQuotaBytesUsed();
            if (size == null || size <= 0L)
                return -1L;
        }
        else
            size = file.getFileSize();
        if (size == null)
        {
            LOG.warn("No size for " + this);
            return -1L;
        }

        if (LOG.isInfoEnabled())
            LOG.info("Size of file: " + this + " mimeType=" + mimeType + ": " + size);

        return size;
    }

    @SuppressWarnings("resource")
    @Override
    protected InputStream doGetInputStream() throws Exception
    {
        resolveFile();

        // A direct download URL is preferred. Without one, a mapped native type uses its export
        // link, e.g. a spreadsheet downloads from its xlsx export link. An unmapped type or a
        // missing link throws.
        String strUrl = file.getDownloadUrl();
        if (StringUtil.isEmpty(strUrl))
        {
            final Map<String, String> links = file.getExportLinks();
            if (links != null && !links.isEmpty())
            {
                final GoogleMimeType googleMime = MIME_TYPE_MAP.get(file.getMimeType());
                if (googleMime != null)
                {
                    strUrl = links.get(googleMime.exportMime);
                    if (strUrl != null && LOG.isInfoEnabled())
                        LOG.info(
                            "Use export download url " + strUrl + " for mime "
                                + googleMime + " for " + this);
                }
            }
            if (StringUtil.isEmpty(strUrl))
                throw new IOException("No URL to download " + this);
        }
        else if (LOG.isInfoEnabled())
            LOG.info("Use direct download url " + strUrl + " for " + this);
        final GenericUrl url = new GenericUrl(strUrl);
        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            // The request goes through the service's request factory, so it carries the
            // credential.
            final HttpResponse response = client.drive.getRequestFactory().buildGetRequest(url).execute();

            // On success the stream owns the client until it is closed; on an IOException the
            // client is returned at once.
            return new WrappedInputStream(client, response.getContent());
        }
        catch (final IOException e)
        {
            getFS().putClient(client);
            throw e;
        }
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception
    {
        resolveFile();
        final DateTime modifiedDate = file.getModifiedDate();
        if (modifiedDate == null)
        {
            LOG.warn("Cannot determine date of " + this);
            // A missing date is reported as 0.
            return 0L;
        }
        return modifiedDate.getValue();
    }

    @SuppressWarnings("resource")
    @Override
    protected OutputStream doGetOutputStream(final boolean append) throws Exception
    {
        throw new IOException("doGetOutputStream not implemented");
    }

    @Override
    protected RandomAccessContent doGetRandomAccessContent(final RandomAccessMode mode) throws Exception
    {
        return new GoogleRandomAccessContent(this, mode);
    }

    @Override
    protected FileType doGetType() throws Exception
    {
        resolveFile();
        // The UNKNOWN sentinel means the file does not exist on Drive.
        if (file == UNKNOWN)
            return FileType.IMAGINARY;
        if (file.getMimeType().equals(MIME_TYPE_FOLDER))
            return FileType.FOLDER;
        return FileType.FILE;
    }

    @Override
    protected String[] doListChildren() throws Exception
    {
        final FileObject[] list = doListChildrenResolved();
        final String[] out = new String[list.length];
        for (int i = 0; i < list.length; i++)
            out[i] = String.valueOf(list[i].getName());
        return out;
    }

    @SuppressWarnings("resource")
    @Override
    protected FileObject[] doListChildrenResolved() throws Exception
    {
        final IProgressMonitor pm = null;
        resolveFile();
        final Map<String, FileObject> result = new LinkedHashMap<>();
        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            final Files.List request = client.drive.files().list();
            // Lists items whose parents include this folder's ID (or the "root" alias), leaving
            // out trashed items.
            request.setQ("'" + getIDForRequest() + "' in parents AND trashed=false");
            // If no ProgressMonitor - use NextPageToken for 1000 items
            request.setMaxResults(pm != null ? 300 : 1000);
            // Follows the next-page token until Drive returns none or an empty one; all pages
            // collect into one map.
            do
            {
                final FileList response = request.execute();
                resolveList(response.getItems(), result);
                final String pageToken = response.getNextPageToken();
                if (pageToken == null || (pageToken.isEmpty()))
                    break;
                else
                {
                    if (pm != null && pm.isCanceled())
                    {
                        if (LOG.isInfoEnabled())
                            LOG.info("Cancelled list of " + this);
                        throw new InterruptedIOException();
                    }
                    request.setPageToken(pageToken);
                }
            }
            while (true);
        }
        finally
        {
            getFS().putClient(client);
        }
        // The map is keyed by title in arrival order, so only the first item with a given title
        // appears.
        return result.values().toArray(new FileObject[result.size()]);
    }

    @SuppressWarnings("resource")
    @Override
    protected void doRename(final FileObject newfile) throws Exception
    {
        resolveFile();
        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            // Only name of file changed
            final File file = new File();
            file.setTitle(newfile.getName().getBaseName());
            final Files.Patch request = client.drive.files().patch(this.file.getId(), file);
            request.setFields("title");
            final File newFile = request.execute();
            this.file.setTitle(newFile.getTitle());
            ((GoogleFileObject) newfile).file = this.file;
        }
        finally
        {
            getFS().putClient(client);
        }
    }

    @SuppressWarnings("resource")
    @Override
    protected boolean doSetLastModifiedTime(final long modtime) throws Exception
    {
        resolveFile();
        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            // Patches only the modified date and asks Drive to keep the given value. True is
            // returned whenever the request succeeds.
            final File patchFile = new File();
            patchFile.setModifiedDate(new DateTime(modtime));
            final String fileId = file.getId();
            final Files.Patch request = client.drive.files().patch(fileId, patchFile);
            request.setFields("modifiedDate");
            request.setSetModifiedDate(true);
            final File updatedFile = request.execute();
            // Only the date in the cache is updated, from the value Drive returns.
            this.file.setModifiedDate(updatedFile.getModifiedDate());
        }
        finally
        {
            getFS().putClient(client);
        }
        return true;
    }

    @Override
    public String getDisplayName()
    {
        // Uses the cached title plus the export extension for native documents. Without cached
        // metadata or a title, it falls back to the request ID.
        String name = null;
        if (file != null)
        {
            name = file.getTitle();
            final GoogleMimeType googleMime = MIME_TYPE_MAP.get(file.getMimeType());
            if (googleMime != null)
                name = googleMime.appendExtension(name);
        }
        if (name == null)
        {
            LOG.warn("Cannot find name of " + this);
            name = getIDForRequest();
        }
        return name;
    }

    private GoogleFileSystem getFS()
    {
        return (GoogleFileSystem) getFileSystem();
    }

    private String getIDForRequest()
    {
        // "root" is the Drive alias for the root folder. An unresolved file falls back to its base
        // name, which for listed children is the encoded Drive ID.
        if (isRoot())
            return "root";
        if (file != null && file.getId() != null)
            return file.getId();
        LOG.warn("File is not resolved: " + this);
        return getName().getBaseName();
    }

    private boolean isRoot()
    {
        return relPath.equals("/");
    }

    /**
     * Returns mime type of file
     *
     * @return mime type or null if undefined
     * @throws IOException
     */
    @Override
    public String mimeType() throws IOException
    {
        resolveFile();
        // Folders and missing files have no mime type. Native documents report their export type,
        // matching what doGetInputStream downloads.
        if (file == null || file == UNKNOWN || file.getMimeType().equals(MIME_TYPE_FOLDER))
            return null;
        final GoogleMimeType googleMime = MIME_TYPE_MAP.get(file.getMimeType());
        return (googleMime != null) ? googleMime.exportMime : file.getMimeType();
    }

    @Override
    protected void onChange() throws IOException
    {
        // A missing file is marked UNKNOWN without a Drive call; otherwise resolveFile runs, which
        // fetches only when nothing is cached.
        if (getType().equals(FileType.IMAGINARY))
        {
            if (LOG.isInfoEnabled())
                LOG.info("OnChange for missing file: " + this);
            file = UNKNOWN;
        }
        else
        {
            if (LOG.isInfoEnabled())
                LOG.info("OnChange for existing file: " + this);
            resolveFile();
        }
    }

    @Override
    public void refresh() throws FileSystemException
    {
        if (!inRefresh)
        {
            try
            {
                inRefresh = true;
                super.refresh();
            }
            finally
            {
                inRefresh = false;
            }
        }
    }

    private void resolveFile() throws IOException
    {
        // Fetches once. After that the result is cached, including UNKNOWN for a file Drive does not
        // find. Other failures are thrown, and the next call fetches again.
        if (file == null)
        {
            // The ID comes from the cache, the "root" alias or the base name, whichever applies
            // first.
            final String id = getIDForRequest();
            final GoogleClientWrapper client = getFS().getClient();
            try
            {
                final Files.Get getRequest = client.drive.files().get(id);
                file = getRequest.execute();
                // A null result is treated as a failure.
                if (file == null)
                    throw new IOException("Null returned on execute");
                if (LOG.isInfoEnabled())
                    LOG.info("Resolve file: " + this);
            }
            catch (final IOException e)
            {
                LOG.warn("Cannot resolve " + this + ": ", e);
                // Only HTTP 404 is cached as UNKNOWN. Any other failure is rethrown and leaves the
                // cache empty, so a later call fetches again.
                if (!(e instanceof HttpResponseException) || ((HttpResponseException) e).getStatusCode() != 404)
                    throw e;
                file = UNKNOWN;
            }
            finally
            {
                // The client is returned whether the fetch succeeds, fails or hits 404.
                getFS().putClient(client);
            }
        }
    }

    private final void resolveList(final List<File> in, final Map<String, FileObject> out) throws FileSystemException
    {
        final FileSystemManager fsm = getFS().getFileSystemManager();
        for (final File file : in)
        {
            // Children are named by encoded Drive ID, not by title, so files with the same title
            // still get distinct names.
            final FileName fileName = fsm.resolveName(
                getName(),
                UriParser.encode(file.getId()),
                    NameScope.CHILD);
            final GoogleFileObject fileObject = (GoogleFileObject) getFS().resolveFile(fileName);
            // The listed metadata is stored directly, so the child needs no fetch of its own.
            fileObject.file = file;
            if (!out.containsKey(file.getTitle()))
                out.put(file.getTitle(), fileObject);
            else
                LOG.warn(
                    "Duplicated file which will not be used: " + file.getTitle()
                        + " [" + file.getId() + "]");
        }
    }

    @Override
    public String toString()
    {
        // Shows the relative path, plus title and ID once metadata is cached.
        return new StringBuilder()
            .append(relPath)
            .append(
                file != null
                    ? " (" + file.getTitle() + " [" + file.getId() + "])"
                    : " (No file)")
            .toString();
    }
}
