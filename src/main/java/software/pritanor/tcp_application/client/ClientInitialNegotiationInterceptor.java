/*
 * Runs a client-side handshake on a new TCP connection before any other traffic passes through.
 * Shortly after construction, a synthetic Start message moves the state machine from INIT to
 * sending an InitialNegotiationRequest that carries the encrypted, suffixed validation string. The
 * next inbound message must then be an InitialNegotiationResponse whose decrypted string, once its
 * suffix is removed, equals the holder's validation string. A scheduled timeout task races that
 * response, and both paths take the same lock. Every message before DONE is consumed here; from
 * DONE on, messages go to the superclass. The outcome is published as a negotiated or failed
 * event, and ERROR or TIMED_OUT closes the connection.
 */
package software.pritanor.tcp_application.client;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.ip.tcp.connection.TcpConnectionInterceptorSupport;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

import software.pritanor.crypto.StringCryptor;
import software.pritanor.crypto.StringCryptorFactory;
import software.pritanor.tcp.JsonObject;
import software.pritanor.tcp.security.AccessKeyHolder;
import software.pritanor.tcp.security.ValidationStringUtils;
import software.pritanor.tcp_application.CancellableScheduledTask;
import software.pritanor.tcp_application.client.event.ClientProtocolFailedEvent;
import software.pritanor.tcp_application.client.event.ClientProtocolNegotiatedEvent;
import software.pritanor.tcp_application.data.InitialNegotiationRequest;
import software.pritanor.tcp_application.data.InitialNegotiationResponse;

@Slf4j
final class ClientInitialNegotiationInterceptor extends TcpConnectionInterceptorSupport {

    /**
     * Set by the factory straight after construction, so it is in place before the delayed start
     * reads it in sendRequest.
     */
    @Nullable
    private String requestID = null;

    /**
     * The validation string with its suffix as the request carried it; a response that decrypts
     * to it only reflects the request.
     */
    private String sentValidationString;

    @NonNull
    private final StringCryptor stringCryptor;

    @NonNull
    private final AccessKeyHolder accessKeyHolder;

    @NonNull
    private final ProtocolExchangeProvider protocolExchangeProvider;

    private final CancellableScheduledTask negotiationTimeoutMonitor;

    /**
     * Read without the lock in onMessage, startNegotiation and close. State changes that react to
     * messages or to the timeout happen under the lock.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.INIT);
    /**
     * Guards stateFunction and the timeout task, so a late response and the timeout cannot both
     * act on the same state.
     */
    private final Object lock = new Object();

    public ClientInitialNegotiationInterceptor(int negotiationTimeout,
                                               @NonNull ApplicationEventPublisher applicationEventPublisher,
                                               @NonNull AccessKeyHolder accessKeyHolder,
                                               @NonNull ProtocolExchangeProvider protocolExchangeProvider
    ) {
        // Uses a default start delay of 100 ms.
        this(100, negotiationTimeout, applicationEventPublisher, accessKeyHolder, protocolExchangeProvider);
    }

    public ClientInitialNegotiationInterceptor(int delayedStart, int negotiationTimeout,
                                               @NonNull ApplicationEventPublisher applicationEventPublisher,
                                               @NonNull AccessKeyHolder accessKeyHolder,
                                               @NonNull ProtocolExchangeProvider protocolExchangeProvider
    ) {
        super(applicationEventPublisher);

        this.accessKeyHolder = accessKeyHolder;
        this.protocolExchangeProvider = protocolExchangeProvider;
        this.stringCryptor = StringCryptorFactory.of(accessKeyHolder.getCommunicationEncryptionKey());

        log.debug("Scheduling INTERNAL negotiation timeout which fires after '{}'ms", negotiationTimeout);
        // The deadline counts from construction and includes the start delay. For example, with
        // the default 100 ms and a timeout of 3000, it fires after 3100 ms. It fails the
        // negotiation only while the handshake is unfinished, so a connection that is DONE, closed
        // or already failed is left alone.
        this.negotiationTimeoutMonitor = new CancellableScheduledTask(() -> {
            synchronized (lock) {
                var currentState = getState();
                if (currentState == State.INIT || currentState == State.EXPECTING_INIT_RESPONSE) {
                    log.warn("INTERNAL negotiation failed on connection '{}', timed out after '{}'ms", getConnectionId(), negotiationTimeout);
                    setState(State.TIMED_OUT);
                    publishFailedNegotiationEvent();
                }
            }
        }, (long) negotiationTimeout + delayedStart, TimeUnit.MILLISECONDS);

        log.debug("Scheduling INTERNAL negotiation start after which fires after '{}'ms", delayedStart);
        // The start task is not stored, so nothing cancels it. startNegotiation checks the state
        // itself, for example CLOSED when close() ran first.
        new CancellableScheduledTask(this::startNegotiation, delayedStart, TimeUnit.MILLISECONDS);

    }

    @Override
    public boolean onMessage(@NonNull Message<?> message) {
        // The state before the call is read outside the lock. Events are published outside the
        // lock, and only for a transition into ERROR or DONE; a late response publishes its
        // TIMED_OUT failure in stateFunction.
        var stateBefore = getState();
        final boolean processed;

        synchronized (lock) {
            processed = stateFunction(message);
        }

        // True means the interceptor consumed the message, so it is not forwarded to the
        // superclass.
        if (processed) {
            var stateAfter = getState();
            if (stateBefore != stateAfter) {
                // TIMED_OUT and CLOSED have no case here because those paths publish their own
                // failure event.
                switch (stateAfter) {
                    case ERROR: {
                        publishFailedNegotiationEvent();
                        break;
                    }

                    case DONE: {
                        publishSuccessfulNegotiationEvent();
                        break;
                    }
                }
            }

            return true;
        }

        // Reached only in DONE, once negotiation has succeeded.
        return super.onMessage(message);
    }

    /**
     * Called only under the lock. It returns whether the message was consumed, which is false only
     * in DONE.
     */
    private boolean stateFunction(@NonNull Message<?> message) {
        var state = getState();
        switch (state) {
            case DONE: {
                return false;
            }

            case ERROR:
            case TIMED_OUT:
            case CLOSED: {
                // absorb message and STAY IN CLOSING/CLOSED/TIMEOUT/ERROR STATE
                return true;
            }

            case INIT: {

                // Only the Start that startNegotiation injects moves INIT forward. Real data
                // arriving first counts as a protocol violation.
                if (!(message.getPayload() instanceof Start)) {
                    // TCP data in init state initiated by the server, not specified, failing
                    log.debug(
                            "INTERNAL negotiation failed on connection '{}', received data before sending request",
                            getConnectionId()
                    );

                    setState(State.ERROR);
                    return true;
                }

                // Both a failed encryption and a failed send lead to ERROR, and setState then
                // closes the connection.
                if (!sendRequest()) {
                    setState(State.ERROR);
                    return true;
                }

                setState(State.EXPECTING_INIT_RESPONSE);
                return true;
            }

            case EXPECTING_INIT_RESPONSE: {
                if (!(message.getPayload() instanceof InitialNegotiationResponse)) {
                    log.warn(
                            "INTERNAL negotiation failed on connection '{}', expected '{}' but received '{}'",
                            getConnectionId(), InitialNegotiationResponse.class.getSimpleName(), message.getPayload()
                    );
                    setState(State.ERROR);
                    return true;
                }

                if (!handleResponse((InitialNegotiationResponse) message.getPayload())) {
                    setState(State.ERROR);
                    return true;
                }

                // The outcome of cancel decides the race. False means the timeout task has already
                // started, so a response that is valid but late is still treated as a timeout.
                if (!negotiationTimeoutMonitor.cancel()) {
                    log.debug("Tried to cancel timeout monitor in moment when it was running (negotiation timeout passed)");
                    setState(State.TIMED_OUT);
                    // The timeout task then finds TIMED_OUT and publishes nothing.
                    publishFailedNegotiationEvent();
                    return true;
                }

                setState(State.DONE);
                log.debug("Successful INTERNAL negotiation for connection '{}'", getConnectionId());
                return true;
            }

            default: {
                throw new IllegalStateException("Unexpected state: " + this.state);
            }
        }
    }

    /**
     * Runs on the scheduler thread. It feeds Start through onMessage so that the start gets the
     * same locking and event publishing as network data.
     */
    private void startNegotiation() {
        switch (getState()) {
            case INIT: {
                log.debug("Starting INTERNAL negotiation for connection '{}'", getConnectionId());
                onMessage(MessageBuilder.withPayload(new Start()).build());

                break;
            }

            case CLOSED: {
                log.warn("Could not start INTERNAL negotiation, connection is closed.");
                break;
            }

            default: {
               log.warn("Could not start INTERNAL negotiation.");
            }
        }
    }

    /**
     * Returns false on a failure to encrypt or to send, with the cause logged. The caller turns
     * false into ERROR.
     */
    private boolean sendRequest() {
        log.debug("Creating init request");

        String encryptedValidationString;
        try {
            // The suffix is added before encryption. handleResponse strips it after decryption and
            // compares the result with the same plain validation string, after refusing this
            // request's own string sent back.
            sentValidationString = ValidationStringUtils.appendSuffix(accessKeyHolder.getValidationString());
            encryptedValidationString = stringCryptor.encrypt(sentValidationString);

        } catch (Exception e) {
            log.warn(
                    "INTERNAL negotiation failed on connection '{}', failed to encrypt validation string: ",
                    getConnectionId(), e
            );
            return false;
        }

        InitialNegotiationRequest request = new InitialNegotiationRequest();
        // An ID is set only when the factory supplied one. Otherwise the request keeps whatever ID
        // it was built with.
        if (requestID != null) {
            request.setId(requestID);
        }

        request.setProtocol(protocolExchangeProvider.getProtocol());
        request.setCoreId(accessKeyHolder.getCoreId());
        request.setCoreVersion(protocolExchangeProvider.getCoreVersion());
        request.setCoreApiVersion(protocolExchangeProvider.getCoreApiVersion());
        request.setDeviceCliDisabled(protocolExchangeProvider.isDeviceCliDisabled());
        request.setValidationString(encryptedValidationString);

        if (!send(request)) {
            log.debug("INTERNAL negotiation failed on connection '{}', could not send request", getConnectionId());
            return false;
        }

        return true;
    }

    /**
     * Accepts the response only if it decrypts, is not the request's own string echoed back, and
     * matches the expected string after suffix removal. The checks run in that order.
     */
    private boolean handleResponse(InitialNegotiationResponse response) {
        String decryptedValidationString;
        try {
            decryptedValidationString = stringCryptor.decrypt(response.getValidationString());
        } catch (Exception e) {
            log.warn(
                    "INTERNAL negotiation failed on connection '{}', failed to decrypt validation string",
                    getConnectionId(), e
            );
            return false;
        }

        // This check must come before suffix removal. Removing the suffix from an echoed request
        // would otherwise produce a matching string.
        if (decryptedValidationString.equals(sentValidationString)) {
            log.warn("INTERNAL negotiation failed on connection '{}', response reflects the request's validation string", getConnectionId());
            return false;
        }

        var validationStringFromResponse = ValidationStringUtils.removeSuffix(decryptedValidationString);
        // The comparison is against a freshly read plain validation string, not against
        // sentValidationString.
        if (!accessKeyHolder.getValidationString().equals(validationStringFromResponse)) {
            log.warn("INTERNAL negotiation failed on connection '{}', validation string  does NOT match", getConnectionId());
            return false;
        }

        return true;
    }

    /**
     * Turns any exception from the superclass send into false, so the callers can map it to ERROR.
     */
    private boolean send(JsonObject data) {
        log.debug("INTERNAL negotiation - sending data '{}'", data.getClass().getSimpleName());
        try {
            send(MessageBuilder.withPayload(data).build());
            return true;

        } catch (Exception e) {
            log.warn("Exception raised when sending data '{}': ", data.getClass().getSimpleName(), e);
            return false;
        }
    }

    /**
     * Does nothing when the state is unchanged, so repeated ERROR transitions do not cancel or
     * close twice. Entering ERROR or TIMED_OUT also stops the timeout and closes the connection.
     */
    void setState(State nextState) {
        if (getState() == nextState)
            return;

        log.debug("Transiting to state: '{}'", nextState);
        this.state.set(nextState);

        switch (nextState) {
            case ERROR:
            case TIMED_OUT: {
                negotiationTimeoutMonitor.cancel();
                closeConnection(false);
                break;
            }
        }
    }

    State getState() {
        return this.state.get();
    }

    void publishSuccessfulNegotiationEvent() {
        publishEvent(new ClientProtocolNegotiatedEvent(
                this, getConnectionFactoryName(), accessKeyHolder.getCoreId(),
                protocolExchangeProvider.getCoreVersion(), protocolExchangeProvider.getCoreApiVersion()
        ));
    }

    void publishFailedNegotiationEvent() {
        publishEvent(new ClientProtocolFailedEvent(
                this, getConnectionFactoryName(), accessKeyHolder.getCoreId(),
                protocolExchangeProvider.getCoreVersion(), protocolExchangeProvider.getCoreApiVersion()
        ));
    }

    @Override
    public void close() {
        // Cancelling first keeps the timeout task from publishing a second failure after close has
        // handled the state.
        negotiationTimeoutMonitor.cancel();

        // ERROR and TIMED_OUT are kept so the cause stays visible. Every other state, including
        // DONE, becomes CLOSED; a close before DONE fails the negotiation.
        switch (getState()) {
            case ERROR:
            case TIMED_OUT: {
                // keep state the way it was
                break;
            }

            case INIT:
            case EXPECTING_INIT_RESPONSE: {
                setState(State.CLOSED);
                publishFailedNegotiationEvent();
                break;
            }

            default: {
                setState(State.CLOSED);
                break;
            }
        }

        // The superclass close runs after the state change, so any message still arriving finds
        // CLOSED and is consumed.
        super.close();
    }

    public void setRequestID(@Nullable final String requestID) {
        this.requestID = requestID;
    }

    /**
     * Marker payload that exists only to be passed into onMessage by startNegotiation.
     */
    static class Start implements JsonObject {}

    enum State {
        INIT,
        EXPECTING_INIT_RESPONSE,
        DONE,
        TIMED_OUT,
        ERROR,
        CLOSED
    }


}
