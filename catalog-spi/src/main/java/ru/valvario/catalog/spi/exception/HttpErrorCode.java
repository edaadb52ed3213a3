package ru.valvario.catalog.spi.exception;

/**
 * HTTP status codes that the server answers errors with.
 */
public enum HttpErrorCode {
    CODE_400(400),
    CODE_401(401),
    CODE_403(403),
    CODE_404(404),
    CODE_406(406),
    CODE_409(409),
    CODE_422(422),
    CODE_500(500),
    CODE_503(503);

    private final int code;

    HttpErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
