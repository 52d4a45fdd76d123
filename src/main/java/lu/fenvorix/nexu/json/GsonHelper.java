/*
 * Sets up one shared Gson instance that writes byte arrays and DSS CertificateToken values as
 * base64 strings, and offers it through two static helpers. fromJson turns Gson's parse errors
 * into a logged warning and a null result, so callers check for null instead of catching. toJson
 * writes with the same adapters, so certificates and byte arrays come out in the form that read()
 * expects.
 */
package lu.fenvorix.nexu.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import eu.europa.esig.dss.model.x509.CertificateToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON of the REST service and the backends. Byte arrays and certificates (DER) travel as base64.
 */
public final class GsonHelper {

    private static final Logger logger = LoggerFactory.getLogger(GsonHelper.class.getName());

    /**
     * nullSafe lets a JSON null become a Java null and back without either adapter seeing it.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(byte[].class, new Base64Adapter().nullSafe())
            .registerTypeAdapter(CertificateToken.class, new CertificateTokenAdapter().nullSafe())
            .create();

    private GsonHelper() {
    }

    /**
     * Null for null or empty input and for input that does not parse.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        // Empty input is treated like null and never reaches Gson.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException | IllegalStateException e) {
            logger.warn("Unable to parse JSON as " + type.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    private static class Base64Adapter extends TypeAdapter<byte[]> {
        @Override
        public void write(JsonWriter out, byte[] value) throws IOException {
            // The basic encoder writes one unbroken line, with no line separators.
            out.value(Base64.getEncoder().encodeToString(value));
        }

        @Override
        public byte[] read(JsonReader in) throws IOException {
            // The MIME decoder skips characters outside the base64 alphabet, so line-wrapped
            // base64 such as PEM-style bodies with "\r\n" also decodes.
            return Base64.getMimeDecoder().decode(in.nextString());
        }
    }

    private static class CertificateTokenAdapter extends TypeAdapter<CertificateToken> {
        @Override
        public void write(JsonWriter out, CertificateToken value) throws IOException {
            // The DER bytes of the certificate, the form that read() decodes back.
            out.value(Base64.getEncoder().encodeToString(value.getEncoded()));
        }

        @Override
        public CertificateToken read(JsonReader in) throws IOException {
            // Only a JSON string is accepted here, because nextString would also accept a number
            // and return its digits as text.
            if (in.peek() != JsonToken.STRING) {
                throw new JsonParseException("A certificate is a base64 DER string");
            }
            try {
                final byte[] der = Base64.getMimeDecoder().decode(in.nextString());
                // The cast holds because an "X.509" factory produces X509Certificate objects.
                return new CertificateToken((X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der)));
            } catch (CertificateException | IllegalArgumentException e) {
                // Bad base64 (IllegalArgumentException) and undecodable DER both become a
                // JsonParseException, which fromJson catches and turns into null.
                throw new JsonParseException(e);
            }
        }
    }
}
