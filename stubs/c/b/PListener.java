/*
 * Stand-in for the Bmob Pay SDK's payment listener (c.b.PListener; the SDK is not served).
 */
package c.b;

public interface PListener {
    void orderId(String orderId);

    void succeed();

    void fail(int code, String reason);

    void unknow();
}
