// Stand-in for the SpatiaLite Java binding (jsqlite), which can't be had: the checked exception
// its calls throw.
package jsqlite;

public class Exception extends java.lang.Exception {

    public Exception(String message) {
        super(message);
    }
}
