/*
 * AuthToken is an immutable pair of a non-empty token string and an optional CloudAccount, and
 * toString hides most of the token.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;

public final class AuthToken {
                                                                                                
  private final CloudAccount account;
  private final String token;
  
  AuthToken(String token, CloudAccount account) {
    this.account = account;
    
    // Null or empty tokens are rejected; the account may be null.
    if (StringUtil.isEmpty(token)) {
      throw new IllegalArgumentException("Invalid token: " + token);
    }
    this.token = token;
  }
  
  public CloudAccount getAccount() {
    return account;
  }

  public String getToken() {
    return token;
  }
  
  @Override
  public String toString() {
    int l = token.length();
    // A 20-character token prints its first 10 characters plus "..."; a token of 8 characters or
    // fewer prints "*****".
    return (l > 8 ? token.substring(0, l/2) + "..." : "*****") +
        (account != null ? ", account: " + account : "");
  }
}
