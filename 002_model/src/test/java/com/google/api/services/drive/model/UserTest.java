/*
 * Checks that the default Jackson factory maps JSON onto User's declared fields and nested
 * objects, and that a key User does not declare survives a write-and-reparse round trip. That key,
 * "nickname", is read back through the generic get lookup.
 */
package com.google.api.services.drive.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import org.junit.jupiter.api.Test;

class UserTest {

  @Test
  void parsesNestedUserAndWritesItBack() throws Exception {
    JsonFactory json = JacksonFactory.getDefaultInstance();
    // "nickname" has no declared field in User, so it is kept as an extra key of the generic JSON
    // object.
    String in = "{\"name\":\"Ann\",\"isRequestingUser\":true,\"nickname\":\"annie\","
        + "\"domainSharingSettings\":{\"shareOutPolicy\":\"allowed\"},\"photo\":{\"url\":\"http://p/1\"}}";

    User user = json.fromString(in, User.class);

    assertEquals("Ann", user.getName());
    assertEquals(Boolean.TRUE, user.getIsRequestingUser());
    assertEquals("allowed", user.getDomainSharingSettings().getShareOutPolicy());
    assertEquals("http://p/1", user.getPhoto().getUrl());
    // Serializes and parses again, so the checks below cover writing as well as reading.
    User back = json.fromString(json.toString(user), User.class);
    assertEquals("annie", back.get("nickname"));
    assertEquals("allowed", back.getDomainSharingSettings().getShareOutPolicy());
    // The nested Photo is written as an object rather than flattened.
    assertTrue(json.toString(user).contains("\"photo\":{\"url\":\"http://p/1\"}"));
  }
}
