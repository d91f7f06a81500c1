package org.apache.commons.vfs2.provider;

/**
 * A file object known to its service by an id, whose display name differs from its URI's base name.
 */
public interface IFileObjectWithId
{
    String getDisplayName();
}
