package network;

import okhttp3.MediaType;

public final class ApiConstants {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    // Connect and read timeout of the backend calls, in milliseconds
    public static final long TIMEOUT = 15000;
}
