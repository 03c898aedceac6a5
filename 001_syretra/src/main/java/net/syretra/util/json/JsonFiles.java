/*
 * Holds one shared Jackson mapper, set up once at class load, and uses it to read any type from a
 * JSON file and to write a GameConfig as indented JSON. Both methods open the file, stream through
 * the mapper and close it with try-with-resources.
 */
package net.syretra.util.json;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;
import net.syretra.game.serflings.config.GameConfig;

@UtilityClass
public class JsonFiles {

	private static final ObjectMapper MAPPER;

	static {
		JsonMapper.Builder jsonMapperBuilder;
		(jsonMapperBuilder = JsonMapper.builder()).addModule(new JavaTimeModule());
		jsonMapperBuilder.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		// Null fields are left out of the output entirely.
		jsonMapperBuilder.serializationInclusion(JsonInclude.Include.NON_NULL);
		// Unknown properties are skipped and unknown enum names are read as null, so older or
		// newer files still load.
		jsonMapperBuilder.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		jsonMapperBuilder.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
		// Auto-detection is turned off for getters, setters and creators and turned on for fields
		// of any visibility, so JSON maps straight onto fields, private ones included.
		jsonMapperBuilder.visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
		jsonMapperBuilder.visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		DefaultPrettyPrinter prettyPrinter;
		(prettyPrinter = new DefaultPrettyPrinter()).indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
		jsonMapperBuilder.defaultPrettyPrinter(prettyPrinter);
		MAPPER = jsonMapperBuilder.build();
	}

	@SneakyThrows
	public static <T> T readJson(final Path file, final Class<T> type) {
		// The buffered stream is closed when reading ends, and IOExceptions propagate unchecked
		// through SneakyThrows.
		try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(file));) {
			return MAPPER.readValue(inputStream, type);
		}
	}

	public static void writeJson(final Path output, final GameConfig object) throws IOException {
		// Files.newOutputStream with no options creates the file or truncates an existing one
		// before the pretty-printed JSON is written.
		try (OutputStream outputStream = Files.newOutputStream(output);) {
			MAPPER.writerWithDefaultPrettyPrinter().writeValue(outputStream, object);
		}
	}

}
