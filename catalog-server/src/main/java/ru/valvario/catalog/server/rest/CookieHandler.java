package ru.valvario.catalog.server.rest;

import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.NewCookie;

import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import static java.util.Objects.requireNonNull;

/**
 * One named cookie: subclasses give its attributes (path, secure, httpOnly, SameSite).
 */
public abstract class CookieHandler
{
    private final String name;

    protected CookieHandler(String name)
    {
        this.name = requireNonNull(name, "name is null");
    }

    protected abstract NewCookie.AbstractNewCookieBuilder<NewCookie.Builder> cookieBuilder(String name);

    public NewCookie create(String value, Optional<Instant> expiry)
    {
        NewCookie.AbstractNewCookieBuilder<NewCookie.Builder> builder = cookieBuilder(name).value(value);
        expiry.ifPresent(instant -> builder.expiry(Date.from(instant)));
        return builder.build();
    }

    public NewCookie delete(Map<String, Cookie> cookies)
    {
        return cookieBuilder(name)
                .value(getValue(cookies).orElse(""))
                .maxAge(0)
                .expiry(Date.from(Instant.EPOCH))
                .build();
    }

    public Optional<String> getValue(Map<String, Cookie> cookies)
    {
        return Optional.ofNullable(cookies.get(name)).map(Cookie::getValue);
    }
}
