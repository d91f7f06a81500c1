/*
 * Builds and holds an authenticated Google Drive service for one file system root, using tokens,
 * client secrets, transport, JSON factory and app name read from the file system options. The
 * constructor builds the service at once, so missing tokens or a failed token refresh make
 * construction throw FileSystemException.
 */
package org.apache.commons.vfs2.provider.googledrive;

import com.deltopia.StringUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.services.drive.Drive;

import java.io.IOException;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

final class GoogleClientWrapper
{
    /**
     * Built once in the constructor; callers use it directly for every Drive request.
     */
    protected final Drive drive;
    protected final FileSystemOptions options;
    protected final FileName root;

    GoogleClientWrapper(final FileName root, final FileSystemOptions options) throws FileSystemException
    {
        // root and options must be assigned before createDrive runs, because createDrive reads
        // options.
        this.root = root;
        this.options = options;
        drive = createDrive();
    }

    @SuppressWarnings("resource")
    protected Drive createDrive() throws FileSystemException
    {
        UserAuthenticationData authData = null;

        try
        {
            final GoogleFileSystemConfigBuilder builder = GoogleFileSystemConfigBuilder.getInstance();
            final String accessToken = builder.getAccessToken(options);
            final String refreshToken = builder.getRefreshToken(options);

            // At least one token is required. With neither token there is nothing to authenticate
            // with, so construction fails.
            if (StringUtil.isEmpty(accessToken) && StringUtil.isEmpty(refreshToken))
                throw new FileSystemException("vfs.provider.google/no-access-or-refresh-token");

            final GoogleCredential credential = new GoogleCredential.Builder()
                    .setClientSecrets(builder.getClientId(options), builder.getClientSecret(options))
                    .setJsonFactory(builder.getJsonFactory(options))
                    .setTransport(builder.getTransport(options))
                    .build();
            // The refresh token is set whenever present, even alongside an access token, so the
            // credential can renew access later.
            if (!StringUtil.isEmpty(refreshToken))
                credential.setRefreshToken(refreshToken);

            // With only a refresh token, an access token is fetched right away. A failure there
            // becomes a FileSystemException with a message key and no attached cause.
            if (StringUtil.isEmpty(accessToken))
            {
                try
                {
                    credential.refreshToken();
                }
                catch (final IOException e)
                {
                    throw new FileSystemException("vfs.provider.google/cannot-get-access-token");
                }
            }
            else
                credential.setAccessToken(accessToken);

            // The service reuses the credential's transport and JSON factory, and passes the
            // credential as request initializer so each request is authorized.
            final Drive.Builder driveBuilder = new Drive.Builder(
                    credential.getTransport(),
                    credential.getJsonFactory(),
                    credential);
            final String appName = builder.getAppName(options);
            if (appName != null)
                driveBuilder.setApplicationName(appName);

            return driveBuilder.build();
        }
        finally
        {
            UserAuthenticatorUtils.cleanup(authData);
        }
    }

    @Override
    public String toString()
    {
        // The identity hash code tells wrapper instances apart in logs.
        return new StringBuilder().append("Google @").append(System.identityHashCode(this)).append(" ").append(root)
                .toString();
    }
}
