/*
 * Callbacks a ResponseHandler passes itself to. onSuccess and onFail are posted to the main
 * thread.
 */
package mate.steel.com.http.signed;

public abstract class ResultCallback<T> {
    public abstract void onStart(ResponseHandler<T> r);

    public abstract void onFail(ResponseHandler<T> r);

    public abstract void onSuccess(ResponseHandler<T> r);
}
