/*
 * Parses a response body into a value using the Gson adapter chosen by GsonConverterFactory, and
 * requires the whole body to be one JSON document.
 */
package telnoro;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

final class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    ResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override public T convert(ResponseBody value) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(value.charStream());
        T result = null;
        try {
            result = adapter.read(jsonReader);
            // Content left after the first value, for example two objects back to back, fails here
            // instead of being ignored; the finally closes the body on success and on any
            // exception.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonIOException("JSON document was not fully consumed.");
            }
        } finally {
            value.close();
        }
        return result;
    }
}
