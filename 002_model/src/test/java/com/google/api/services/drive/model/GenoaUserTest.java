package com.google.api.services.drive.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import org.junit.jupiter.api.Test;

class GenoaUserTest {

  @Test
  void parsesNestedUserAndWritesItBack() throws Exception {
    JsonFactory json = JacksonFactory.getDefaultInstance();
    String in = "{\"name\":\"Ann\",\"isRequestingUser\":true,\"nickname\":\"annie\","
        + "\"domainSharingSettings\":{\"shareOutPolicy\":\"allowed\"},\"photo\":{\"url\":\"http://p/1\"}}";

    GenoaUser user = json.fromString(in, GenoaUser.class);

    assertEquals("Ann", user.getName());
    assertEquals(Boolean.TRUE, user.getIsRequestingUser());
    assertEquals("allowed", user.getDomainSharingSettings().getShareOutPolicy());
    assertEquals("http://p/1", user.getPhoto().getUrl());
    GenoaUser back = json.fromString(json.toString(user), GenoaUser.class);
    assertEquals("annie", back.get("nickname"));
    assertEquals("allowed", back.getDomainSharingSettings().getShareOutPolicy());
    assertTrue(json.toString(user).contains("\"photo\":{\"url\":\"http://p/1\"}"));
  }
}
