/*
 * Tests the data mapper service end to end over real files. A FileResourceProvider rooted at a
 * temporary folder feeds a resource service and the default mapper, which is bound into
 * DataMapperServiceImpl. Values are looked up by signatures of the form "map@mapper". The tests
 * check trimming and defaults, the exceptions for a missing mapper, map or key, writes persisted
 * back to the JSON files, and the Camel processor driven by exchange properties.
 */
package ru.alrevia.platform.modules.datamapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.alrevia.esb.resources.impl.AlreviaResourceServiceImpl;
import ru.alrevia.esb.resources.impl.FileResourceProvider;
import ru.alrevia.platform.modules.datamapper.camel.DataMapperCamelProcessor;
import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperNotFoundException;
import ru.alrevia.platform.modules.datamapper.exceptions.KeyNotFoundException;
import ru.alrevia.platform.modules.datamapper.exceptions.MapNotFoundException;
import ru.alrevia.platform.modules.datamapper.impl.DataMapperServiceImpl;
import ru.alrevia.platform.modules.datamapper.resource.DefaultAlreviaDataMapper;
import ru.alrevia.platform.modules.datamapper.resource.ResourceBasedDataMapper;

class DataMapperTest {

    @TempDir
    Path root;
    Path maps;
    FileResourceProvider provider = new FileResourceProvider();
    AlreviaResourceServiceImpl resources = new AlreviaResourceServiceImpl();
    DefaultAlreviaDataMapper mapper = new DefaultAlreviaDataMapper();
    DataMapperServiceImpl service = new DataMapperServiceImpl();

    @BeforeEach
    void defaultMapperOverFiles() throws Exception {
        // The default mapper's maps are expected in this folder, one JSON object per file, each
        // named after its map.
        maps = Files.createDirectories(root.resolve(".data-mapper/alrevia-default"));
        Files.writeString(maps.resolve("countries"), "{\"RU\": \"Russia\", \"7\": \"seven\"}");
        Files.writeString(maps.resolve("default"), "{\"a\": \"A\"}");
        // Points the provider at the temporary root instead of the Karaf data folder.
        provider.activate(Map.of("root", root.toString()));
        resources.addProvider(provider);
        mapper.setResourceService(resources);
        mapper.setResourceProvider(provider);
        // Activated only after its resource service and provider are set.
        mapper.activate();
        service.addDataMapper(mapper);
    }

    @Test
    void valueBySignatureWithItsDefaults() {
        assertEquals("Russia", service.getValue("countries@alrevia-default", " RU ", true));
        // An empty map part falls back to the map named "default", and a null signature falls back
        // to the default mapper as well.
        assertEquals("A", service.getValue("@alrevia-default", "a", true));
        assertEquals("A", service.getValue((String) null, "a", true));
        // A non-string key matches by its text, so 7 finds the "7" entry.
        assertEquals("seven", service.getValue("countries@alrevia-default", 7, true));
        assertNull(service.getValue("countries@alrevia-default", " RU ", false));
        // A signature without the "@mapper" part finds nothing here.
        assertNull(service.getValue("countries", "RU", true));
        assertEquals(List.of("alrevia-default"), service.getDataMapperIds());
        // Sorted because the order of map names is not asserted; an unknown mapper id gives an
        // empty list rather than an error.
        assertEquals(List.of("countries", "default"), service.getMaps("alrevia-default").stream().sorted().toList());
        assertTrue(service.getMaps("none").isEmpty());
    }

    @Test
    void signaturesSortByMapperThenMap() throws Exception {
        ResourceBasedDataMapper other = new ResourceBasedDataMapper();
        other.id = "aaa";
        // With path ".data-mapper" and id "aaa", this mapper reads its maps from .data-mapper/aaa.
        other.setPath(".data-mapper");
        other.setResourceService(resources);
        other.setResourceProvider(provider);
        Files.writeString(Files.createDirectories(root.resolve(".data-mapper/aaa")).resolve("zeta"), "{}");
        service.addDataMapper(other);
        // Mapper ids sort first, so "zeta@aaa" precedes both alrevia-default maps even though its
        // map name sorts last.
        assertEquals(List.of("zeta@aaa", "countries@alrevia-default", "default@alrevia-default"), service.getMapSignaturesSorted());
    }

    @Test
    void unknownMapperMapOrKeyThrows() {
        // The unsafe variant throws a distinct exception type for each missing level: mapper, then
        // map, then key.
        assertInstanceOf(DataMapperNotFoundException.class, assertThrows(Exception.class, () -> service.getValueUnsafe("countries@none", "RU", true)));
        assertInstanceOf(MapNotFoundException.class, assertThrows(Exception.class, () -> service.getValueUnsafe("none@alrevia-default", "RU", true)));
        assertInstanceOf(KeyNotFoundException.class, assertThrows(Exception.class, () -> service.getValueUnsafe("countries@alrevia-default", "XX", true)));
    }

    @Test
    void putAndRemovePersistAndMapsAddedOnDiskAreFound() throws Exception {
        mapper.putMapValue("countries", "DE", "Germany");
        mapper.removeMapValue("countries", "RU");
        // The file is rewritten as compact JSON without spaces, with "7" before "DE".
        assertEquals("{\"7\":\"seven\",\"DE\":\"Germany\"}", Files.readString(maps.resolve("countries")));
        // Putting a value into an unknown map creates its file.
        mapper.putMapValue("fresh", "k", "v");
        assertEquals("{\"k\":\"v\"}", Files.readString(maps.resolve("fresh")));

        // A map file written after activation is found without reactivating the mapper.
        Files.writeString(maps.resolve("later"), "{\"x\": \"y\"}");
        assertTrue(mapper.getMaps().contains("later"));
        assertEquals("y", mapper.getMapValue("later", "x", true));
        // Removing a value from a missing map creates no file.
        mapper.removeMapValue("absent", "x");
        assertFalse(Files.exists(maps.resolve("absent")));
    }

    @Test
    void camelProcessorAppliesNoDataActionsReturnPropertyAndTrim() throws Exception {
        DataMapperCamelProcessor processor = new DataMapperCamelProcessor();
        processor.setDataMapperService(service);
        try (CamelContext camel = new DefaultCamelContext()) {
            camel.addRoutes(new RouteBuilder() {
                @Override
                public void configure() {
                    from("direct:map").process(processor);
                }
            });
            camel.start();
            // With no id the default mapper is used and the key is trimmed; with no
            // return_property the result goes to NTX_DATA_MAPPER_RESULT.
            assertEquals("Russia", map(camel, " RU ", "map_name", "countries").getProperty("NTX_DATA_MAPPER_RESULT"));
            assertEquals("Russia", map(camel, "RU", "map_name", "countries", "return_property", "out").getProperty("out"));
            // With trimming off, " RU " misses and the input comes back unchanged, just as it does
            // for the unknown action "bogus" below.
            assertEquals(" RU ", map(camel, " RU ", "map_name", "countries", "trim_for_string", "false").getProperty("NTX_DATA_MAPPER_RESULT"));
            assertEquals("XX", map(camel, "XX", "map_name", "countries", "no_data_action", "bogus").getProperty("NTX_DATA_MAPPER_RESULT"));
            // Action names are accepted in lowercase too.
            assertNull(map(camel, "XX", "map_name", "countries", "no_data_action", "return_null").getProperty("NTX_DATA_MAPPER_RESULT"));
            // "id" picks the mapper; with no map_name its "default" map is searched, which lacks
            // XX, so no_data_value is returned.
            assertEquals("none", map(camel, "XX", "id", "alrevia-default", "no_data_action", "RETURN_VALUE", "no_data_value", "none").getProperty("NTX_DATA_MAPPER_RESULT"));
            // THROW_EXCEPTION leaves the KeyNotFoundException on the exchange instead of a result.
            assertInstanceOf(KeyNotFoundException.class, map(camel, "XX", "no_data_action", "THROW_EXCEPTION").getException());
            assertNull(map(camel, null, "return_property", "out").getProperty("out"));
        }
    }

    /**
     * Sends one exchange to the route: the input goes into PROPERTY_DATA_MAPPER_INPUT, and each
     * name/value pair becomes a property prefixed "NTX_data_mapper_", so the strings must come in
     * pairs.
     */
    static Exchange map(CamelContext camel, Object input, String... properties) {
        return camel.createProducerTemplate().send("direct:map", exchange -> {
            exchange.setProperty(DataMapperCamelProcessor.PROPERTY_DATA_MAPPER_INPUT, input);
            for (int i = 0; i < properties.length; i += 2) {
                exchange.setProperty("NTX_data_mapper_" + properties[i], properties[i + 1]);
            }
        });
    }
}
