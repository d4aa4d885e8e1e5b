// Stand-in for the maker's lower TCP library (software.pritanor.tcp), which no registry serves;
// written for this project from its callers.
package software.pritanor.tcp.server.connection.serializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.core.serializer.Deserializer;
import org.springframework.core.serializer.Serializer;
import org.springframework.integration.ip.tcp.serializer.SoftEndOfStreamException;

import software.pritanor.crypto.StringCryptor;
import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.NegotiationData;

/**
 * One JSON object a line (UTF-8, LF): {"type": class name, "data": message} for handshake messages
 * and while no cryptor is set, else {"type": class name, "encrypted": encrypted message JSON}.
 * Each TCP connection has its own instance, so one core's key never reaches another connection.
 */
public class ServerJsonSerializer implements Serializer<Object>, Deserializer<Object> {

    private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private volatile StringCryptor stringCryptor;

    public void setStringCryptor(StringCryptor stringCryptor) {
        this.stringCryptor = stringCryptor;
    }

    @Override
    public void serialize(Object object, OutputStream outputStream) throws IOException {
        ObjectNode line = MAPPER.createObjectNode().put("type", object.getClass().getName());
        StringCryptor cryptor = this.stringCryptor;
        if (object instanceof NegotiationData || cryptor == null) {
            line.set("data", MAPPER.valueToTree(object));
        } else {
            try {
                line.put("encrypted", cryptor.encrypt(MAPPER.writeValueAsString(object)));
            } catch (Exception e) {
                throw new IOException("Could not encrypt " + object.getClass().getSimpleName(), e);
            }
        }
        outputStream.write(MAPPER.writeValueAsBytes(line));
        outputStream.write('\n');
    }

    @Override
    public Object deserialize(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = inputStream.read()) != '\n') {
            if (b < 0) {
                if (bytes.size() == 0) {
                    throw new SoftEndOfStreamException("Stream closed between messages");
                }
                throw new IOException("Stream closed inside a message");
            }
            bytes.write(b);
        }

        JsonNode line = MAPPER.readTree(bytes.toString(StandardCharsets.UTF_8));
        Class<?> type;
        try {
            type = Class.forName(line.path("type").asText(), false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown message type", e);
        }
        if (!JsonObject.class.isAssignableFrom(type)) {
            throw new IOException("Not a message type: " + type.getName());
        }

        if (!line.has("encrypted")) {
            return MAPPER.treeToValue(line.get("data"), type);
        }
        StringCryptor cryptor = this.stringCryptor;
        if (cryptor == null) {
            throw new IOException("Encrypted message while no key is set");
        }
        try {
            return MAPPER.readValue(cryptor.decrypt(line.get("encrypted").asText()), type);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not decrypt " + type.getSimpleName(), e);
        }
    }
}
