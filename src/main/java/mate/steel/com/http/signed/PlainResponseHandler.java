/*
 * Response handler whose data field is already the JSON text to parse. It uses that text as it is
 * and takes its message from msg.
 */
package mate.steel.com.http.signed;

import mate.steel.com.http.ResponseParser;

public class PlainResponseHandler<T> extends ResponseHandler<T> {
    public PlainResponseHandler(ResponseParser<T> parser) {
        this.parser = parser;
    }

    @Override
    protected String getRawData() {
        return (String) rawData;
    }

    @Override
    protected void parseData() {
        // msg must be a JSON string, or this cast throws.
        message = (String) rawMessage;
        super.parseData();
    }
}
