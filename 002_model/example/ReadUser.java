/*
 * Parses a JSON literal into a Drive User with the default Jackson factory and prints its scalar
 * fields, the nested sharing settings and photo, and the whole object as indented JSON.
 */
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.model.User;

/** Parses a Drive user from JSON and prints its fields. */
public class ReadUser {
  public static void main(String[] args) throws Exception {
    User user = JacksonFactory.getDefaultInstance().fromString(
        "{\"name\":\"Ann\",\"emailAddress\":\"ann@example.com\",\"isRequestingUser\":true,"
            + "\"domainSharingSettings\":{\"maxDomainRole\":\"writer\"},\"photo\":{\"url\":\"http://example.com/ann.png\"}}",
        User.class);
    System.out.println("name: " + user.getName());
    System.out.println("email: " + user.getEmailAddress());
    System.out.println("requesting user: " + user.getIsRequestingUser());
    // The nested getters assume both objects are present in the JSON, otherwise this dereferences
    // null.
    System.out.println("max domain role: " + user.getDomainSharingSettings().getMaxDomainRole());
    System.out.println("photo: " + user.getPhoto().getUrl());
    // toPrettyString serializes the object again, including every field the parser filled.
    System.out.println("json: " + user.toPrettyString());
  }
}
