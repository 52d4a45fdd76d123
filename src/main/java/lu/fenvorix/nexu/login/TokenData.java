/*
 * Holds OAuth token fields and checks roles by reading the access token as a JWT. The second
 * dot-separated segment is base64url-decoded, parsed as JSON with Jackson, and the entries of its
 * "role" array are compared against a given set of role names.
 */
package lu.fenvorix.nexu.login;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;
import java.util.Set;

public class TokenData {

    private String access_token;
    private String refresh_token;
    private String scope;
    private String token_type;
    private int expires_in;

    /**
     * isWorker is true when the token carries any one of these roles, not all of them.
     */
    Set<String> WORKER_ROLES = Set.of("oauth_admin", "admin", "manager", "worker");

    // Getters and Setters
    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public boolean isWorker() {
        return hasRoles(WORKER_ROLES);
    }

    public boolean hasRoles(Set<String> rolesToCheck) {
        if (access_token == null || access_token.isEmpty()) return false;

        try {
            // A token with no second segment throws ArrayIndexOutOfBoundsException. Bad base64 or
            // JSON also throws. The catch below turns each of these failures into false.
            String[] split_string = access_token.split("\\.");
            String base64EncodedBody = split_string[1];
            // JWT segments are base64url-encoded
            String body = new String(Base64.getUrlDecoder().decode(base64EncodedBody));

            // Parse the JSON body
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonBody = objectMapper.readTree(body);

            // Extract the roles
            JsonNode rolesNode = jsonBody.get("role");
            // Only an array claim counts: {"role":["admin"]} matches, but {"role":"admin"} or a
            // missing "role" returns false.
            if (rolesNode != null && rolesNode.isArray()) {
                for (JsonNode role : rolesNode) {
                    // asText compares each entry as plain text with exact, case-sensitive
                    // matching, so "Admin" does not match "admin".
                    if (rolesToCheck.contains(role.asText())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

}
