package app.tasks;

/**
 * Receives a web-service outcome: a request code with the method name or payload, or code 0 with a
 * message to show.
 */
public interface ResultListener {
    void onResult(int code, String message);
}
