/*
 * Runs the server side of one connection's initial negotiation as a Spring Integration connection
 * interceptor. The first inbound message must be an InitialNegotiationRequest. It is checked by
 * the ProtocolExchangeValidator, then matched against the access key from the AccessKeyProvider by
 * decrypting and comparing validation strings, and answered with the server's own encrypted
 * validation string. Each message goes through onMessage, which runs the state function under a
 * shared lock and, after a state change, publishes a success or failure event. A scheduled timeout
 * task competes for the same lock and moves the connection to TIMED_OUT if the state is still
 * EXCEPTING_INIT_REQUEST when it runs. Failure states close the connection and swallow further
 * messages; only in DONE are messages passed on to the next listener.
 */
package software.pritanor.tcp_application.server;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.integration.ip.tcp.connection.TcpConnectionSupport;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

import software.pritanor.crypto.StringCryptor;
import software.pritanor.crypto.StringCryptorFactory;
import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.security.AccessKeyHolder;
import software.pritanor.tcp.security.ValidationStringUtils;
import software.pritanor.tcp.server.connection.serializer.ServerJsonSerializer;
import software.pritanor.tcp_application.CancellableScheduledTask;
import software.pritanor.tcp_application.data.InitialNegotiationRequest;
import software.pritanor.tcp_application.data.InitialNegotiationResponse;
import software.pritanor.tcp_application.data.ProtocolType;
import software.pritanor.tcp_application.server.event.ServerProtocolFailedEvent;
import software.pritanor.tcp_application.server.event.ServerProtocolNegotiatedEvent;

@Slf4j
final class ServerInitialNegotiationInterceptor extends TcpConnectionInterceptorSupport {

    private final AccessKeyProvider accessKeyProvider;
    /**
     * Consulted first in handleRequest; a false result fails negotiation before any access key is
     * fetched.
     */
    private final ProtocolExchangeValidator versionExchangeValidator;
    /**
     * Created in the constructor with the timeout in milliseconds. cancel() is called before
     * reaching DONE, on entry to any failure state and in close(). A false result from it is taken
     * to mean the task has already begun running.
     */
    private final CancellableScheduledTask negotiationTimeoutMonitor;
    /**
     * Holds the handled request's result for the ERROR and DONE events. It is set before the
     * state, so onMessage, reading it after the lock is released, finds the result that matches
     * the state.
     */
    private final AtomicReference<RequestResult> requestResultRef = new AtomicReference<>(null);
    /**
     * Starts in EXCEPTING_INIT_REQUEST and is changed only through setState. It is atomic because
     * onMessage and close() read it outside the lock.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.EXCEPTING_INIT_REQUEST);
    /**
     * Serialises stateFunction against the timeout task, so a request and a timeout cannot both
     * act on EXCEPTING_INIT_REQUEST.
     */
    private final Object lock = new Object();

    public ServerInitialNegotiationInterceptor(
        final int negotiationTimeout,
        @NonNull final ApplicationEventPublisher applicationEventPublisher,
        @NonNull final AccessKeyProvider accessKeyProvider,
        @NonNull final ProtocolExchangeValidator versionExchangeValidator
    ) {
        super(applicationEventPublisher);
        this.versionExchangeValidator = versionExchangeValidator;
        this.accessKeyProvider = accessKeyProvider;
        log.debug("Scheduling INTERNAL negotiation timeout which fires after '{}'ms", negotiationTimeout);
        // The task checks the state again under the lock when it fires. A request already handled,
        // or a timeout already recorded by stateFunction, therefore makes it do nothing.
        this.negotiationTimeoutMonitor = new CancellableScheduledTask(
            () -> {
                synchronized (this.lock) {
                    if (this.getState() == State.EXCEPTING_INIT_REQUEST) {
                        log.warn("INTERNAL negotiation failed on connection '{}', timed out after '{}'ms", this.getConnectionId(), negotiationTimeout);
                        this.setState(State.TIMED_OUT);
                        // The timeout failure event is published here, inside the lock. onMessage
                        // has no TIMED_OUT case; stateFunction raises it only for a request that
                        // finds this task already started.
                        this.publishNegotiationFailureEventByTimeout();
                    }
                }
            },
            negotiationTimeout, TimeUnit.MILLISECONDS
        );
    }

    @Override
    public void setTheConnection(@NonNull final TcpConnectionSupport theConnection) {
        super.setTheConnection(theConnection);
        // The connection ID logged here comes from the wrapped connection, which is set by the
        // super call just before.
        log.debug("Starting INTERNAL negotiation for connection '{}'", this.getConnectionId());
    }

    @Override
    public boolean onMessage(@NonNull final Message<?> message) {
        // Read before taking the lock, so a change made by stateFunction can be detected
        // afterwards.
        final State stateBefore = this.getState();
        boolean processed;
        synchronized (this.lock) {
            processed = this.stateFunction(message);
        }
        // A processed message is consumed here and never reaches super.onMessage.
        if (processed) {
            final State stateAfter = this.getState();
            // Events fire only on a transition, so repeated messages in a failure state publish
            // nothing. For example, a first message with a non-request payload moves to
            // INITIAL_MESSAGE_ERROR and publishes one failure event; a second message leaves the
            // state unchanged and is dropped silently.
            if (stateBefore != stateAfter) {
                switch (this.state.get()) {
                    case INITIAL_MESSAGE_ERROR:
                        this.publishNegotiationFailureEventByIllegalInitialMessage();
                        break;
                    case ERROR:
                        // ERROR and DONE are set only through the two-argument setState, so
                        // requestResultRef holds a non-null result in both cases.
                        this.publishNegotiationFailureEventByProtocolError(requestResultRef.get());
                        break;
                    case DONE:
                        this.publishNegotiationSuccessfulEvent(requestResultRef.get());
                }
            }
            return true;
        }
        // Reached only when stateFunction returns false, which happens only in DONE, so negotiated
        // traffic goes to the normal listener.
        return super.onMessage(message);
    }

    /**
     * Must run while holding lock. Returns true when negotiation consumes or drops the message,
     * and false only in DONE.
     */
    private boolean stateFunction(@NonNull final Message<?> message) {
        switch (this.state.get()) {
            case INITIAL_MESSAGE_ERROR:
            case ERROR:
            case TIMED_OUT:
            case CLOSED:
                // These states swallow every message without a reply.
                return true;
            case DONE:
                return false;
            case EXCEPTING_INIT_REQUEST: {
                // Any payload other than the request fails negotiation immediately, without
                // checking its content.
                if (!(message.getPayload() instanceof InitialNegotiationRequest)) {
                    log.warn("INTERNAL negotiation failed on connection '{}', expected '{}' but received '{}'", this.getConnectionId(),
                        InitialNegotiationRequest.class.getSimpleName(), message.getPayload()
                    );
                    this.setState(State.INITIAL_MESSAGE_ERROR);
                    return true;
                }
                final RequestResult.Builder requestResultBuilder = RequestResult.builder();
                final boolean requestHandled;
                final RequestResult requestResult;
                try {
                    // handleRequest is also inside this try. A NullPointerException thrown by it,
                    // for example from a request without a validation string, also ends as
                    // INITIAL_MESSAGE_ERROR.
                    requestHandled = this.handleRequest((InitialNegotiationRequest) message.getPayload(), requestResultBuilder);
                    // Built even on failure, so failure events carry the request ID and protocol.
                    // The constructor rejects a null ID, protocol, core ID or version with a
                    // NullPointerException, which fails the request as an illegal initial message.
                    requestResult = requestResultBuilder.build();
                } catch (NullPointerException e) {
                    log.warn("INTERNAL negotiation failed on connection '{}', request lacks a field: '{}'", this.getConnectionId(), e.getMessage());
                    this.setState(State.INITIAL_MESSAGE_ERROR);
                    return true;
                }
                // A denial or mismatch keeps the built result, so the failure event can name the
                // request ID and protocol.
                if (!requestHandled) {
                    this.setState(State.ERROR, requestResult);
                    return true;
                }
                // send response only when timeout monitor not run
                if (!this.negotiationTimeoutMonitor.cancel()) {
                    log.debug("Tried to cancel timeout monitor in moment when it was running (negotiation timeout passed)");
                    this.setState(State.TIMED_OUT);
                    // The timeout task then finds TIMED_OUT and publishes nothing.
                    this.publishNegotiationFailureEventByTimeout();
                    return true;
                }
                // Reached only after cancelling the timeout task succeeded, so the response is
                // never sent after a timeout has been recorded.
                if (!this.sendResponse(requestResult)) {
                    this.setState(State.ERROR, requestResult);
                    return true;
                }
                // The cryptor that handleRequest installed on the serializer and deserializer
                // stays in effect for all later traffic on this connection.
                this.setState(State.DONE, requestResult);
                log.debug("Successful INTERNAL negotiation for connection '{}'", this.getConnectionId());
                return true;
            }
            default:
                // Only reachable if a State constant is added without a case here.
                throw new IllegalStateException("Unexpected state: " + this.state);
        }
    }

    /**
     * Copies the request fields into the builder first so they survive a later failure. It then
     * checks, in order, protocol acceptance, access key lookup, decryption of the core's
     * validation string and its comparison with the key's own string. Any rejection returns false,
     * while null fields surface as a NullPointerException to the caller. On success the serializer
     * and deserializer receive the cryptor; both must be ServerJsonSerializer instances, or the
     * casts throw ClassCastException.
     */
    private boolean handleRequest(@NonNull final InitialNegotiationRequest request, @NonNull final RequestResult.Builder requestResultBuilder) {
        log.debug("Received initial negotiation request for connection '{}'", this.getConnectionId());
        // Fetch core data
        final String id = request.getId();
        final ProtocolType protocol = request.getProtocol();
        final String coreId = request.getCoreId();
        final String remoteCoreVersion = request.getCoreVersion();
        final String remoteCoreApiVersion = request.getCoreApiVersion();
        final boolean isDeviceCliDisabled = request.isDeviceCliDisabled();
        requestResultBuilder.id(id);
        requestResultBuilder.protocol(protocol);
        requestResultBuilder.coreId(coreId);
        requestResultBuilder.coreVersion(remoteCoreVersion);
        requestResultBuilder.coreApiVersion(remoteCoreApiVersion);
        requestResultBuilder.deviceCliDisabled(isDeviceCliDisabled);
        // Check protocol version exchange acceptance
        if (!this.versionExchangeValidator.shouldAcceptClient(protocol, id, coreId, remoteCoreVersion, remoteCoreApiVersion)) {
            log.debug("INTERNAL negotiation failed on connection '{}', version exchange validator denied client", this.getConnectionId());
            return false;
        }
        // Get access key
        final AccessKeyHolder accessKeyHolder;
        try {
            accessKeyHolder = this.accessKeyProvider.provideAccessKey(coreId);
        } catch (AccessKeyProviderException e) {
            log.warn("INTERNAL negotiation failed on connection '{}', could not get access key from access key provider: '{}'",
                this.getConnectionId(), e.getMessage()
            );
            return false;
        }
        // Recorded before the remaining checks; sendResponse later reads this holder and the
        // cryptor back from the built result.
        requestResultBuilder.accessKeyHolder(accessKeyHolder);
        // Create string cryptor
        final String communicationEncryptionKey = accessKeyHolder.getCommunicationEncryptionKey();
        final String validationString = request.getValidationString();
        log.debug("Creating string cryptor using communication encryption key len: '{}'", communicationEncryptionKey.length());
        final StringCryptor cryptor = StringCryptorFactory.of(communicationEncryptionKey);
        requestResultBuilder.stringCryptor(cryptor);
        // Decrypt received validation string
        log.debug("Decrypting validation string from request, len: '{}'", validationString.length());
        final String decryptedCoreValidationString;
        try {
            // Any exception from decryption counts as a failed check, returning false rather than
            // marking an illegal message.
            decryptedCoreValidationString = cryptor.decrypt(request.getValidationString());
        } catch (Exception e) {
            log.warn("INTERNAL negotiation failed on connection '{}', decryption of validation string failed", this.getConnectionId());
            return false;
        }
        log.debug("Removing suffix");
        // Mirrors sendResponse, which appends a suffix before encrypting. The suffix is stripped
        // so that only the bare validation string is compared with the key's.
        final String coreValidationString = ValidationStringUtils.removeSuffix(decryptedCoreValidationString);
        // Compare decrypted validation string with one from access key
        log.debug("Comparing validation strings, local len: '{}', remote len: '{}'", accessKeyHolder.getValidationString().length(),
            coreValidationString.length()
        );
        if (!Objects.equals(accessKeyHolder.getValidationString(), coreValidationString)) {
            log.warn("INTERNAL negotiation failed on connection '{}', validation strings are not equal", this.getConnectionId());
            return false;
        }
        // Set encryption key
        log.debug("Configuring serializer / deserializer");
        ((ServerJsonSerializer) this.getSerializer()).setStringCryptor(cryptor);
        ((ServerJsonSerializer) this.getDeserializer()).setStringCryptor(cryptor);
        log.debug("Request successfully handled on connection '{}'", this.getConnectionId());
        return true;
    }

    /**
     * Answers with the request's ID and the local validation string, with a suffix appended and
     * encrypted by the same cryptor that decrypted the core's string. Returns false on an
     * encryption or send failure, which stateFunction turns into ERROR.
     */
    private boolean sendResponse(final RequestResult requestResult) {
        // Get encryptor
        log.debug("Preparing core connection initial negotiation response");
        // Neither value is null here, because handleRequest set both on the builder before
        // returning true.
        final AccessKeyHolder accessKeyHolder = requestResult.getAccessKeyHolder();
        final StringCryptor cryptor = requestResult.getStringCryptor();
        // Append suffix to local validation string
        final String zoneValidationString = accessKeyHolder.getValidationString();
        log.debug("Appending suffix");
        final String zoneEnhancedValidationString = ValidationStringUtils.appendSuffix(zoneValidationString);
        // Encrypt local validation string
        log.debug("Encrypting local (zone) validation string");
        final String encryptedZoneValidationString;
        try {
            encryptedZoneValidationString = cryptor.encrypt(zoneEnhancedValidationString);
        } catch (Exception e) {
            log.warn("INTERNAL negotiation failed on connection '{}', encryption failed: ", this.getConnectionId(), e);
            return false;
        }
        log.debug("Local (zone) validation string len: '{}'", encryptedZoneValidationString.length());
        // Prepare response
        final InitialNegotiationResponse response = new InitialNegotiationResponse();
        response.setId(requestResult.getId());
        response.setValidationString(encryptedZoneValidationString);
        // Send response
        if (!this.send(response)) {
            log.warn("INTERNAL negotiation failed on connection '{}', could not send response", this.getConnectionId());
            return false;
        }
        log.debug("Response successfully sent on connection '{}'", this.getConnectionId());
        return true;
    }

    /**
     * Ignores a transition to the current state. Entering any failure state cancels the timeout
     * task and closes the connection; DONE and CLOSED only record the state.
     */
    void setState(@NonNull final State nextState) {
        if (this.getState() == nextState) {
            return;
        }
        log.debug("Transiting to state: '{}'", nextState);
        this.state.set(nextState);
        switch (nextState) {
            case INITIAL_MESSAGE_ERROR:
            case ERROR:
            case TIMED_OUT:
                this.negotiationTimeoutMonitor.cancel();
                // The true argument marks the close as caused by an error.
                this.closeConnection(true);
                break;
        }
    }

    /**
     * Stores the result before the state change, so a reader that sees ERROR or DONE also finds
     * the matching result.
     */
    void setState(@NonNull final State nextState, @NonNull final RequestResult result) {
        this.requestResultRef.set(result);
        this.setState(nextState);
    }

    State getState() {
        return state.get();
    }

    /**
     * Wraps the payload in a Message for the inherited send and turns any exception into false for
     * sendResponse.
     */
    boolean send(final JsonObject data) {
        log.debug("INTERNAL negotiation - sending data '{}'", data.getClass().getSimpleName());
        try {
            this.send(MessageBuilder.withPayload(data).build());
            return true;
        } catch (Exception e) {
            log.warn("Exception raised when sending data '{}': ", data.getClass().getSimpleName(), e);
            return false;
        }
    }

    @Override
    public void close() {
        // Cancelling first keeps the timeout task from firing once the connection is closing.
        this.negotiationTimeoutMonitor.cancel();
        switch (this.state.get()) {
            // A failure state already records why negotiation ended, so it is kept instead of
            // being replaced by CLOSED.
            case INITIAL_MESSAGE_ERROR:
            case ERROR:
            case TIMED_OUT:
                // remain in state
                break;
            default:
                // Also replaces DONE; after that, incoming messages are dropped rather than
                // forwarded.
                this.setState(State.CLOSED);
                break;
        }
        super.close();
    }

    private void publishNegotiationFailureEventByIllegalInitialMessage() {
        this.publishEvent(ServerProtocolFailedEvent.initialMessageError(this, this.getConnectionFactoryName()));
    }

    /**
     * Uses the request ID and protocol, which the builder received before any check could fail.
     */
    private void publishNegotiationFailureEventByProtocolError(@NonNull final RequestResult result) {
        this.publishEvent(ServerProtocolFailedEvent.exchangeError(this, this.getConnectionFactoryName(), result.getId(), result.getProtocol()));
    }

    private void publishNegotiationFailureEventByTimeout() {
        this.publishEvent(ServerProtocolFailedEvent.timeout(this, this.getConnectionFactoryName()));
    }

    /**
     * Carries the negotiated core details, including the device CLI flag taken from the request.
     */
    private void publishNegotiationSuccessfulEvent(@NonNull final RequestResult requestResult) {
        this.publishEvent(new ServerProtocolNegotiatedEvent(this, this.getConnectionFactoryName(),
            requestResult.getId(),
            requestResult.getProtocol(),
            requestResult.getCoreId(),
            requestResult.getCoreVersion(),
            requestResult.getCoreApiVersion(),
            requestResult.isDeviceCliDisabled()
        ));
    }

    /**
     * Only EXCEPTING_INIT_REQUEST processes a request. DONE forwards messages and the other four
     * swallow them. No code path leaves TIMED_OUT, INITIAL_MESSAGE_ERROR, ERROR or CLOSED, because
     * stateFunction returns without changing them, the timeout task acts only on
     * EXCEPTING_INIT_REQUEST, and close() keeps them.
     */
    enum State {

        EXCEPTING_INIT_REQUEST, DONE, TIMED_OUT, INITIAL_MESSAGE_ERROR, ERROR, CLOSED
    }

    /**
     * Immutable record of one handled request, built even when handling fails. The access key
     * holder and cryptor may be null, because failure can come before they are obtained.
     */
    @Getter
    private static class RequestResult {

        private final AccessKeyHolder accessKeyHolder;
        private final StringCryptor stringCryptor;
        @NonNull
        private final String id;
        @NonNull
        private final ProtocolType protocol;
        @NonNull
        private final String coreId;
        @NonNull
        private final String coreVersion;
        @NonNull
        private final String coreApiVersion;
        private final boolean deviceCliDisabled;

        /**
         * Lombok generates the nested Builder that stateFunction and handleRequest use from this
         * constructor's parameters.
         */
        @lombok.Builder(builderClassName = "Builder")
        public RequestResult(@NonNull final String id, @NonNull final ProtocolType protocol, @NonNull final String coreId, @NonNull final String coreVersion, @NonNull final String coreApiVersion, final boolean deviceCliDisabled, final AccessKeyHolder accessKeyHolder, final StringCryptor stringCryptor) {
            this.id = id;
            this.protocol = protocol;
            this.coreId = coreId;
            this.coreVersion = coreVersion;
            this.coreApiVersion = coreApiVersion;
            this.deviceCliDisabled = deviceCliDisabled;
            this.accessKeyHolder = accessKeyHolder;
            this.stringCryptor = stringCryptor;
        }
    }
}
