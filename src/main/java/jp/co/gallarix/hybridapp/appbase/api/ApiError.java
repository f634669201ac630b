package jp.co.gallarix.hybridapp.appbase.api;

/**
 * What a page's error function receives: {"code": code, "message": message}.
 */
public final class ApiError {

    public final String message;
    public final int code;

    public ApiError(String message, int code) {
        this.message = message;
        this.code = code;
    }
}
