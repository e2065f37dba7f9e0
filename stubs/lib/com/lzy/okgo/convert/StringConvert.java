// Stands in for OkGo's string converter (OkGo is not served by any registry); a plain stand-in:
// the body as text in the charset the response names (UTF-8 by default).
package com.lzy.okgo.convert;

import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class StringConvert implements Converter<String> {

    /**
     * Null for a response without a body; a failed read is thrown unchecked.
     */
    @Override
    public String convertResponse(Response response) {
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        try {
            return body.string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
