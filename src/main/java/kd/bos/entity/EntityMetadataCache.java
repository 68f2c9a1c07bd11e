package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

/**
 * The deployed entity types, each read once from the resource metadata/NUMBER.json.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> types = new ConcurrentHashMap<>();

    /**
     * @return the deployed type, or null when none is deployed under that number
     */
    public static MainEntityType getDataEntityType(String number) {
        return types.computeIfAbsent(number, EntityMetadataCache::read);
    }

    private static MainEntityType read(String number) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + number + ".json")) {
            return in == null ? null : EntityItemTypes.fromJsonString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDException("metadata of " + number + " unreadable", e);
        }
    }
}
