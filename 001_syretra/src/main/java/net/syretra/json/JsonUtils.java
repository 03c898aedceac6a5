/*
 * Reads and writes JSON files through one shared Jackson mapper, which the static initializer
 * builds once. The mapper works on fields of any visibility and ignores getters and setters. It
 * leaves out null values and writes java.time values as strings rather than numeric timestamps. On
 * input it skips unknown properties and maps unrecognized enum constants to null. readJson turns a
 * whole file into an object of the given class, and writeJson writes a JsonData object with pretty
 * printing. Both rethrow checked IO exceptions unchecked through SneakyThrows.
 */
package net.syretra.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;
import net.syretra.game.serflings.data.JsonData;

/**
 * Utility class to handle JSON IO using the Jackson parser.
 */
public final class JsonUtils {

    /**
     * Configured once and then shared by both methods; a Jackson ObjectMapper can be used from
     * several threads once it is configured.
     */
    private static final ObjectMapper MAPPER;

    static {
        JsonMapper.Builder builder = JsonMapper.builder();
        builder.addModule(new JavaTimeModule());
        // Without this, JavaTimeModule would write dates as numeric timestamps.
        builder.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        builder.serializationInclusion(JsonInclude.Include.NON_NULL);
        builder.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // An enum name unknown to the Java enum becomes null instead of failing the whole read.
        builder.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);


        // Disable Getter detection (only serialize fields)
        builder.visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        // Must follow the ALL=NONE line so that only fields are switched back on; in the reverse
        // order the ALL setting would also hide fields.
        builder.visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        DefaultPrettyPrinter prettyPrinter = new DefaultPrettyPrinter();
        // Puts each array element on its own line; the default printer keeps arrays on one line.
        prettyPrinter.indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
        builder.defaultPrettyPrinter(prettyPrinter);

        MAPPER = builder.build();
    }

    @SneakyThrows
    public static Object readJson(Path file, Class type) {
        // try-with-resources closes the file even when parsing throws.
        try(InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
            return MAPPER.readValue(in, type);
        }
    }

    @SneakyThrows
    public static void writeJson(Path file, JsonData obj) {
        // With no open options this creates the file or truncates it, so the previous content is
        // replaced.
        try(OutputStream out = Files.newOutputStream(file)) {
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(out, obj);
        }
    }
}
