/*
 * Plugs Drive into VFS: it builds a GoogleFileSystem for each root name and option set, names the
 * builder that reads those options, and reports a fixed capability set.
 */
package org.apache.commons.vfs2.provider.googledrive;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;

/**
 * A provider for Google Drive (the "gdrive" scheme).
 */
public class GoogleFileProvider extends AbstractOriginatingFileProvider
{
    /**
     * GoogleFileSystem.addCapabilities adds this same collection, so the provider and its file
     * systems report identical capabilities. The collection is wrapped as unmodifiable so callers
     * cannot change the shared set.
     */
    static final Collection<Capability> CAPABILITIES = Collections.unmodifiableCollection(Arrays.asList(
            Capability.CREATE, Capability.DELETE, Capability.RENAME, Capability.GET_TYPE,
            Capability.LIST_CHILDREN, Capability.READ_CONTENT, Capability.URI, Capability.GET_LAST_MODIFIED,
            Capability.SET_LAST_MODIFIED_FILE, Capability.SET_LAST_MODIFIED_FOLDER,
            Capability.RANDOM_ACCESS_READ));

    @Override
    protected FileSystem doCreateFileSystem(final FileName name, final FileSystemOptions options)
    {
        // No connection is made here; Drive clients are created only when the file system first
        // lends one.
        return new GoogleFileSystem(name, options);
    }

    @Override
    public FileSystemConfigBuilder getConfigBuilder()
    {
        return GoogleFileSystemConfigBuilder.getInstance();
    }

    @Override
    public Collection<Capability> getCapabilities()
    {
        return CAPABILITIES;
    }
}
