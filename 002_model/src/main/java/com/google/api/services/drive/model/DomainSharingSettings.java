package com.google.api.services.drive.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Drive domain-wide sharing settings.
 *
 * <p>
 * This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Drive API.
 * </p>
 *
 */
public final class DomainSharingSettings extends GenericJson {

  /**
   * The maximum role allowed when sharing with all users.
   *
   * <p>
   * The value may be null.
   * </p>
   */
  @Key
  private String maxAllUsersRole;

  /**
   * The maximum role allowed when sharing within the domain.
   *
   * <p>
   * The value may be null.
   * </p>
   */
  @Key
  private String maxDomainRole;

  /**
   * The policy for sharing into the domain.
   *
   * <p>
   * The value may be null.
   * </p>
   */
  @Key
  private String shareInPolicy;

  /**
   * The policy for sharing outside the domain.
   *
   * <p>
   * The value may be null.
   * </p>
   */
  @Key
  private String shareOutPolicy;

  /**
   * @return the value
   */
  public String getMaxAllUsersRole() {
    return maxAllUsersRole;
  }

  /**
   * @param newMaxAllUsersRole the value to set
   */
  public DomainSharingSettings setMaxAllUsersRole(String newMaxAllUsersRole) {
    // Returning this lets several setters chain in one expression. No value is checked, so null or
    // any string is stored as given.
    this.maxAllUsersRole = newMaxAllUsersRole;
    return this;
  }

  /**
   * @return the value
   */
  public String getMaxDomainRole() {
    return maxDomainRole;
  }

  /**
   * @param newMaxDomainRole the value to set
   */
  public DomainSharingSettings setMaxDomainRole(String newMaxDomainRole) {
    this.maxDomainRole = newMaxDomainRole;
    return this;
  }

  /**
   * @return the value
   */
  public String getShareInPolicy() {
    return shareInPolicy;
  }

  /**
   * @param newShareInPolicy the value to set
   */
  public DomainSharingSettings setShareInPolicy(String newShareInPolicy) {
    this.shareInPolicy = newShareInPolicy;
    return this;
  }

  /**
   * @return the value
   */
  public String getShareOutPolicy() {
    return shareOutPolicy;
  }

  /**
   * @param newShareOutPolicy the value to set
   */
  public DomainSharingSettings setShareOutPolicy(String newShareOutPolicy) {
    this.shareOutPolicy = newShareOutPolicy;
    return this;
  }

  @Override
  public DomainSharingSettings set(String fieldName, Object value) {
    // Narrows the return type so chained calls keep this class. The cast holds because the
    // inherited set returns this same object.
    return (DomainSharingSettings) super.set(fieldName, value);
  }

  @Override
  public DomainSharingSettings clone() {
    // The cast cannot fail: the inherited clone keeps the runtime class, and this class is final.
    return (DomainSharingSettings) super.clone();
  }

}
