/*
 * Stand-in for the outside client library de.braretix.pushnotification.client (not served by any
 * registry): written from its callers (002_chat mobile/util/JunoUtils.kt,
 * mobile/service/PerformLoginErrorResponseType.kt).
 */
package de.braretix.pushnotification.client.model.error;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a refusal of the Juno push gateway: {@code {"code": "LICENSE_INVALID"}}.
 */
@ParametersAreNonnullByDefault
public final class ErrorResponse {

    private final ErrorCode _code;

    @JsonCreator
    public ErrorResponse(@JsonProperty("code") ErrorCode code) {
        _code = Objects.requireNonNull(code, "code");
    }

    @Nonnull
    public ErrorCode getCode() {
        return _code;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ErrorResponse && _code == ((ErrorResponse) other)._code;
    }

    @Override
    public int hashCode() {
        return _code.hashCode();
    }

    @Override
    public String toString() {
        return "ErrorResponse[code=" + _code + "]";
    }

}
