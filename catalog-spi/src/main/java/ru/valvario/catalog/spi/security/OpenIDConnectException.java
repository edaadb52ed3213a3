package ru.valvario.catalog.spi.security;

/**
 * Unchecked failure of an OpenID Connect flow: starting or finishing the code flow, validating or
 * refreshing tokens. Its message is shown to the user on the login page.
 */
public class OpenIDConnectException extends RuntimeException {
    public OpenIDConnectException(String message) {
        super(message);
    }

    public OpenIDConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
