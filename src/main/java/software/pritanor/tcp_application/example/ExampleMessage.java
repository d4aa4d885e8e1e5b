package software.pritanor.tcp_application.example;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import software.pritanor.tcp.JsonObject;

/**
 * The example's message between the server and the core.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public final class ExampleMessage implements JsonObject {

    private String text;
}
