/*
 * Base for signed POST requests. Its constructor runs fixed steps in order: make a SignBuilder,
 * let the subclass fill it, create a ParamsBuilder, let the subclass fill that, then add pid,
 * type, the encrypted word and an empty return as form fields.
 */
package mate.steel.com.http.signed;

import mate.steel.com.http.RequestBuilder;
import mate.steel.com.t620.utils.AppPrefs;

public abstract class SignedRequest extends RequestBuilder {
    /**
     * Holds the fields that go into the encrypted word. Form fields go through addParam into
     * RequestBuilder's own map.
     */
    protected ParamsBuilder params;

    protected abstract void fillSignParams(SignBuilder signBuilder);

    protected abstract void fillParams(SignBuilder signBuilder, ParamsBuilder paramsBuilder);

    private SignBuilder signer;

    protected String type;

    public SignedRequest(String type) {
        this.type = type;
        signer = new SignBuilder();
        // Both fill methods run inside this constructor, before the subclass's field initializers
        // and constructor body, so they can use only these arguments and static state.
        fillSignParams(signer);
        params = createParams();
        fillParams(signer, params);
        addCommonParams();
    }

    private void addCommonParams() {
        addParam("pid", "YOUR_PID")
                .addParam("type", type)
                .addParam("word", getWord())
                .addParam("return", "");
    }

    @Override
    public String getUrl() {
        // Example: getBaseUrl() returning B/ and type T gives B/v1/T.
        return getBaseUrl() + "v" + getVersion() + "/" + type;
    }

    public String getSignKey() {
        return signer.getKey();
    }

    protected String getBaseUrl() {
        return AppPrefs.getBaseUrl();
    }

    protected String getWord() {
        return params.buildWord();
    }

    protected ParamsBuilder createParams() {
        return new ParamsBuilder();
    }

    protected String getVersion() {
        return "1";
    }
}
