/*
 * A callback that receives one result value, typed as Object, through onResult.
 */
package unnamed;

public interface ResultCallback2 {
    void onResult(Object obj);
}
