package software.pritanor.tcp_application.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Device login sent to the core with a proxy CLI request.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public final class Credential {

    private String username;

    private String password;
}
