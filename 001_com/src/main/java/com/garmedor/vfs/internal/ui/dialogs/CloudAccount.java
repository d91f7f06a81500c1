/*
 * CloudAccount is an immutable account identity with a required id and an optional display name
 * and email.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;

/**
 * Immutable wrapper for Dropbox and Google accounts.
 */
public class CloudAccount {

  private final String displayName;
  private final String email;
  private final String id;

  public CloudAccount(String id, String displayName, String email) {
    if (StringUtil.isEmpty(id)) {
      throw new IllegalArgumentException("id");
    }
    this.id = id;
    
    // Empty name or email becomes null, so callers test only for null.
    this.displayName = StringUtil.isEmpty(displayName) ? null : displayName;
    this.email = StringUtil.isEmpty(email) ? null : email;
  }

  public final String getDisplayName() {
    return displayName;
  }

  public final String getEmail() {
    return email;
  }

  public final String getId() {
    return id;
  }

  @Override
  public String toString() {
    return "id=" + id + ", displayName='" + displayName + "'" +
        ", email='" + email + "'";
  }
}
