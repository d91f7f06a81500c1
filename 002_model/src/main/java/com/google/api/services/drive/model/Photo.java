package com.google.api.services.drive.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * A user's profile photo.
 *
 * <p>
 * This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Drive API.
 * </p>
 *
 */
public final class Photo extends GenericJson {

  /**
   * A URL that points to the photo.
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
  public String getUrl() {
    return url;
  }

  /**
   * @param newUrl the value to set
   */
  public Photo setUrl(String newUrl) {
    this.url = newUrl;
    return this;
  }

  @Override
  public Photo set(String fieldName, Object value) {
    return (Photo) super.set(fieldName, value);
  }

  @Override
  public Photo clone() {
    return (Photo) super.clone();
  }

}
