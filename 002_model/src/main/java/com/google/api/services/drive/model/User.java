package com.google.api.services.drive.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * <p>
 * This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Drive API.
 * </p>
 *
 */
public final class User extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String customerId;

  /**
   * The user's domain.
   *
   * <p>
   * The value may be {@code null}.
   * </p>
   */
  @Key
  private String domain;

  /**
   * The value may be {@code null}.
   */
  @Key
  private DomainSharingSettings domainSharingSettings;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String emailAddress;

  /**
   * The email address provided by GAIA.
   *
   * <p>
   * The value may be {@code null}.
   * </p>
   */
  @Key
  private String emailAddressFromGaia;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String id;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Boolean isRequestingUser;

  /**
   * A plain text displayable name for this user.
   *
   * <p>
   * The value may be {@code null}.
   * </p>
   */
  @Key
  private String name;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String organizationDisplayName;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String permissionId;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Photo photo;

  /**
   * URL for this user.
   *
   * <p>
   * The value may be {@code null}.
   * </p>
   */
  @Key
  private String url;

  /**
   * @return the value
   */
  public String getCustomerId() {
    return customerId;
  }

  /**
   * @param newCustomerId the value to set
   */
  public User setCustomerId(String newCustomerId) {
    // Returns this so setters chain. Each setter only assigns its field and checks nothing, so
    // null or any string is accepted.
    this.customerId = newCustomerId;
    return this;
  }

  /**
   * The user's domain.
   *
   * @return the value
   */
  public String getDomain() {
    return domain;
  }

  /**
   * @param newDomain the value to set
   * @see #getDomain()
   */
  public User setDomain(String newDomain) {
    this.domain = newDomain;
    return this;
  }

  /**
   * @return the value
   */
  public DomainSharingSettings getDomainSharingSettings() {
    return domainSharingSettings;
  }

  /**
   * @param newDomainSharingSettings the value to set
   */
  public User setDomainSharingSettings(DomainSharingSettings newDomainSharingSettings) {
    // Stores the reference as given, so later changes to that settings object are seen through
    // this user.
    this.domainSharingSettings = newDomainSharingSettings;
    return this;
  }

  /**
   * @return the value
   */
  public String getEmailAddress() {
    return emailAddress;
  }

  /**
   * @param newEmailAddress the value to set
   */
  public User setEmailAddress(String newEmailAddress) {
    this.emailAddress = newEmailAddress;
    return this;
  }

  /**
   * The email address provided by GAIA.
   *
   * @return the value
   */
  public String getEmailAddressFromGaia() {
    // This is a separate field from emailAddress, and nothing here keeps the two in step.
    return emailAddressFromGaia;
  }

  /**
   * @param newEmailAddressFromGaia the value to set
   * @see #getEmailAddressFromGaia()
   */
  public User setEmailAddressFromGaia(String newEmailAddressFromGaia) {
    this.emailAddressFromGaia = newEmailAddressFromGaia;
    return this;
  }

  /**
   * @return the value
   */
  public String getId() {
    return id;
  }

  /**
   * @param newId the value to set
   */
  public User setId(String newId) {
    this.id = newId;
    return this;
  }

  /**
   * @return the value
   */
  public Boolean getIsRequestingUser() {
    // May return null. Unboxing it straight into a boolean then throws NullPointerException.
    return isRequestingUser;
  }

  /**
   * @param newIsRequestingUser the value to set
   */
  public User setIsRequestingUser(Boolean newIsRequestingUser) {
    // Boxed Boolean keeps three states, so null (unset) stays distinct from false.
    this.isRequestingUser = newIsRequestingUser;
    return this;
  }

  /**
   * A plain text displayable name for this user.
   *
   * @return the value
   */
  public String getName() {
    return name;
  }

  /**
   * @param newName the value to set
   * @see #getName()
   */
  public User setName(String newName) {
    this.name = newName;
    return this;
  }

  /**
   * @return the value
   */
  public String getOrganizationDisplayName() {
    return organizationDisplayName;
  }

  /**
   * @param newOrganizationDisplayName the value to set
   */
  public User setOrganizationDisplayName(String newOrganizationDisplayName) {
    this.organizationDisplayName = newOrganizationDisplayName;
    return this;
  }

  /**
   * @return the value
   */
  public String getPermissionId() {
    return permissionId;
  }

  /**
   * @param newPermissionId the value to set
   */
  public User setPermissionId(String newPermissionId) {
    this.permissionId = newPermissionId;
    return this;
  }

  /**
   * @return the value
   */
  public Photo getPhoto() {
    return photo;
  }

  /**
   * @param newPhoto the value to set
   */
  public User setPhoto(Photo newPhoto) {
    // Keeps the given Photo reference by plain assignment, so the caller and this user share one
    // object.
    this.photo = newPhoto;
    return this;
  }

  /**
   * URL for this user.
   *
   * @return the value
   */
  public String getUrl() {
    return url;
  }

  /**
   * @param newUrl the value to set
   * @see #getUrl()
   */
  public User setUrl(String newUrl) {
    this.url = newUrl;
    return this;
  }

  @Override
  public User set(String fieldName, Object value) {
    // Narrowed override keeps chained calls typed as User. The inherited set returns this
    // same object, so the cast holds.
    return (User) super.set(fieldName, value);
  }

  @Override
  public User clone() {
    // The class is final and the inherited clone keeps the runtime class, so the cast cannot fail.
    return (User) super.clone();
  }

}
