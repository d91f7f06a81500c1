/*
 * Reads and writes the Drive options on a FileSystemOptions through the base builder's getParam
 * and setParam. Getters for the JSON factory, the transport and the trash flag fall back to
 * defaults, while the string getters supply no default of their own.
 */
package org.apache.commons.vfs2.provider.googledrive;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * The options of a Google Drive file system: tokens, client secrets, JSON factory, transport,
 * application name, and whether a delete moves the file to the trash instead of removing it for good.
 */
public final class GoogleFileSystemConfigBuilder extends FileSystemConfigBuilder
{
    /**
     * The constructor is private, so every caller shares this one instance through getInstance.
     */
    private static final GoogleFileSystemConfigBuilder BUILDER = new GoogleFileSystemConfigBuilder();
    /**
     * A single transport instance is shared by every file system whose options set no transport of
     * their own.
     */
    private static final HttpTransport DEFAULT_TRANSPORT = new NetHttpTransport();

    /**
     * These names are the keys under which each value is stored in the options.
     */
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String APP_NAME = "appName";
    private static final String CLIENT_ID = "clientId";
    private static final String CLIENT_SECRET = "clientSecret";
    private static final String DELETE_IN_TRASH = "deleteInTrash";
    private static final String JSON_FACTORY = "jsonFactory";
    private static final String REFRESH_TOKEN = "refreshToken";
    private static final String TRANSPORT = "transport";

    public static GoogleFileSystemConfigBuilder getInstance()
    {
        return BUILDER;
    }

    private GoogleFileSystemConfigBuilder()
    {
        // The "gdrive." prefix passed to the base class is the prefix under which this builder's
        // option names are known.
        super("gdrive.");
    }

    public String getAccessToken(final FileSystemOptions opts)
    {
        // No default is supplied, so an unset token comes back as whatever the base class yields
        // for a missing string.
        return getString(opts, ACCESS_TOKEN);
    }

    public void setAccessToken(final FileSystemOptions opts, final String accessToken)
    {
        setParam(opts, ACCESS_TOKEN, accessToken);
    }

    public String getRefreshToken(final FileSystemOptions opts)
    {
        return getString(opts, REFRESH_TOKEN);
    }

    public void setRefreshToken(final FileSystemOptions opts, final String refreshToken)
    {
        setParam(opts, REFRESH_TOKEN, refreshToken);
    }

    public String getClientId(final FileSystemOptions opts)
    {
        return getString(opts, CLIENT_ID);
    }

    public void setClientId(final FileSystemOptions opts, final String clientId)
    {
        setParam(opts, CLIENT_ID, clientId);
    }

    public String getClientSecret(final FileSystemOptions opts)
    {
        return getString(opts, CLIENT_SECRET);
    }

    public void setClientSecret(final FileSystemOptions opts, final String clientSecret)
    {
        setParam(opts, CLIENT_SECRET, clientSecret);
    }

    public JsonFactory getJsonFactory(final FileSystemOptions opts)
    {
        final JsonFactory factory = getParam(opts, JSON_FACTORY);
        // With no factory set, the shared default Jackson factory is used.
        return factory != null ? factory : JacksonFactory.getDefaultInstance();
    }

    public void setJsonFactory(final FileSystemOptions opts, final JsonFactory factory)
    {
        setParam(opts, JSON_FACTORY, factory);
    }

    public HttpTransport getTransport(final FileSystemOptions opts)
    {
        final HttpTransport transport = getParam(opts, TRANSPORT);
        // With no transport set, the shared NetHttpTransport is used.
        return transport != null ? transport : DEFAULT_TRANSPORT;
    }

    public void setTransport(final FileSystemOptions opts, final HttpTransport transport)
    {
        setParam(opts, TRANSPORT, transport);
    }

    public String getAppName(final FileSystemOptions opts)
    {
        return getString(opts, APP_NAME);
    }

    public void setAppName(final FileSystemOptions opts, final String appName)
    {
        setParam(opts, APP_NAME, appName);
    }

    public boolean getDeleteInTrash(final FileSystemOptions opts)
    {
        // The default is false, so unless the option is set, a delete removes the file for good.
        return getBoolean(opts, DELETE_IN_TRASH, false);
    }

    public void setDeleteInTrash(final FileSystemOptions opts, final boolean deleteInTrash)
    {
        setParam(opts, DELETE_IN_TRASH, deleteInTrash);
    }

    @Override
    protected Class<? extends FileSystem> getConfigClass()
    {
        // Options set through this builder are stored under GoogleFileSystem's class, which is how
        // that file system finds them.
        return GoogleFileSystem.class;
    }
}
