/*
 * Registers and unregisters push notification device tokens per platform for the authenticated
 * caller, delegating storage to PushService. On registration the token arrives as a raw JSON
 * string body, which Controllers.parseJsonString unquotes. On unregistration it comes from the
 * path. In both handlers a blank token short-circuits before the platform is parsed, and the
 * service's boolean result selects between a changed status and 304 NOT_MODIFIED.
 */
package de.braretix.chat.api.controller;

import de.braretix.chat.api.model.PushPlatform;
import de.braretix.chat.api.service.PushService;
import de.braretix.onx.authorization.business.AuthorizationContext;
import de.braretix.onx.authorization.common.AuthorizedContext;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Authorization;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring MVC REST controller handling operations for push notification tokens.
 */
@RestController(value = "chatPushNotificationController")
@ParametersAreNonnullByDefault
@RequestMapping(path = Controllers.PATH)
public class PushNotificationController {
    private final PushService _pushService;

    @Autowired
    public PushNotificationController(PushService pushService) {
        _pushService = pushService;
    }

    /**
     * The body is read as a raw string, so a JSON string token arrives with its quotes. The quotes
     * are stripped before the blank check, which means "\"  \"" is rejected as blank.
     */
    @PostMapping(path = "/push/{platform}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Register a new push notification device token.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ResponseEntity<String> register(@AuthorizedContext AuthorizationContext authCtx,
                                           @PathVariable("platform") String platformString,
                                           @RequestBody @Nullable String jsonToken) {
        String token = Controllers.parseJsonString(jsonToken);
        // A null, empty or whitespace-only token returns 400 and echoes the unquoted value,
        // without the platform being parsed or the service being called.
        if (StringUtils.isBlank(token)) {
            return new ResponseEntity<>(token, HttpStatus.BAD_REQUEST);
        }

        PushPlatform platform = PushPlatform.parse(platformString);
        // true from the service means the token was newly stored, giving 201; false gives 304.
        // Both responses echo the token.
        HttpStatus status = _pushService.register(authCtx, platform, token) ? HttpStatus.CREATED : HttpStatus.NOT_MODIFIED;
        return new ResponseEntity<>(token, status);
    }

    /**
     * The token is taken from the URL path here rather than from a JSON body, so no unquoting is
     * applied.
     */
    @DeleteMapping(path = "/push/{platform}/{token}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "Unregister a push notification device token.", authorizations = {@Authorization(value = "oauth2")})
    @Nonnull
    public ResponseEntity<String> unregister(@AuthorizedContext AuthorizationContext authCtx,
                                             @PathVariable("platform") String platformString,
                                             @PathVariable("token") String token) {
        // A blank token answers 404 rather than 400, unlike in register.
        if (StringUtils.isBlank(token)) {
            return new ResponseEntity<>(token, HttpStatus.NOT_FOUND);
        }

        PushPlatform platform = PushPlatform.parse(platformString);
        HttpStatus status = _pushService.unregister(authCtx, platform, token) ? HttpStatus.NO_CONTENT : HttpStatus.NOT_MODIFIED;
        // The token is echoed only on the blank-token path. The normal path returns just a status:
        // 204 when the service removed the token, otherwise 304.
        return new ResponseEntity<>(status);
    }
}
