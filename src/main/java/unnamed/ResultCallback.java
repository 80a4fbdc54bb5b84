/*
 * Receives either a ByteArrayReader result or an error with type, output and detail.
 */
package unnamed;

public interface ResultCallback {
    void onResult(ByteArrayReader data);
    void onError(ErrorType type, ExtractorOutput output, ErrorDetail detail);
}
