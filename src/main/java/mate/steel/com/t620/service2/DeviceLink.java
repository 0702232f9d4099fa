/*
 * Binds a RequestQueue connection to two packet paths. The parser registered as data listener
 * forwards its frames to TyreService. sendPacket attaches a fresh parser to each write request, so
 * that request's frames, filtered by the given validator, reach its own callback. Raw data is also
 * logged through logCallback.
 */
package mate.steel.com.t620.service2;

import android.content.Context;

import mate.steel.com.t620.presenter.Callback;
import mate.steel.com.t620.packet.PacketCallback;
import mate.steel.com.t620.packet.PacketParser;
import mate.steel.com.t620.packet.PacketValidator;
import mate.steel.com.t620.queue.OpenResultListener;
import mate.steel.com.t620.queue.RequestQueue;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.queue.WriteRequest;
import mate.steel.com.t620.utils.LogUtils2;

public class DeviceLink extends RequestQueue {

    /**
     * Field initializers run after super(...) returns, so parser and logCallback are already set
     * when they are registered here.
     */
    public DeviceLink(Context context, String mac, Callback callback, OpenResultListener openResultListener, boolean autoReconnect) {
        super(context, mac, callback, openResultListener, autoReconnect);
        setDataListener(parser);
        setDataCallback(logCallback);
    }

    /**
     * This parser has no validator, so every frame that passes the checksum reaches TyreService.
     */
    private  PacketParser parser = new PacketParser() {
        @Override
        protected void onPacketReceived(byte[] value) {
            TyreService.getInstance().onResponse(value);
        }
    };

    /**
     * Returns null when createCommandRequest does, and then no parser is attached.
     */
    public WriteRequest sendPacket(byte[] packet, PacketValidator validator, final PacketCallback callback) {
        WriteRequest request = super.createCommandRequest(packet);
        if (request != null) {
            // A new parser per request keeps its buffer and validator separate from the shared
            // parser and from other requests.
            PacketParser requestParser = new PacketParser(validator) {
                @Override
                protected void onPacketReceived(byte[] value) {
                    if (callback != null)
                        callback.onResponse(value);
                }
            };

            request.setConnection(requestParser);
        }
        return request;
    }

    private ResultCallback<byte[]> logCallback = new ResultCallback<byte[]>() {
        @Override
        public void accept(byte[] bytes) {
            LogUtils2.logPacket(true, bytes);
        }
    };
}
