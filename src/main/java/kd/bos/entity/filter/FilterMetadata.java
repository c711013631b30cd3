/*
 * Loads the compare-type groups from the FilterMetadata.json classpath resource on the first call
 * to get and keeps them in one shared instance. getCompareTypes then resolves a comma-separated
 * list of group ids against that map and concatenates the matching groups.
 */
package kd.bos.entity.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.utils.StringUtils;

/**
 * The filter metadata shipped as FilterMetadata.json: the compare types of each compare group.
 */
public class FilterMetadata {

    /**
     * Stays null until the first successful get, so a failed read is tried again on the next call.
     */
    private static FilterMetadata instance;
    private final Map<String, List<CompareType>> groups;

    private FilterMetadata(Map<String, List<CompareType>> groups) {
        this.groups = groups;
    }

    /**
     * Synchronized so that concurrent first calls parse the resource once and all share the same
     * instance.
     */
    public static synchronized FilterMetadata get() {
        if (instance == null) {
            try (InputStream in = FilterMetadata.class.getClassLoader().getResourceAsStream("FilterMetadata.json")) {
                // A LinkedHashMap keeps the groups in the order the file lists them.
                instance = new FilterMetadata(new ObjectMapper().readValue(in,
                        new TypeReference<LinkedHashMap<String, List<CompareType>>>() {
                        }));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    /**
     * The compare types of the comma-separated groups, in that order. Unknown groups add none.
     */
    public List<CompareType> getCompareTypes(String groupIds) {
        // A new list on each call, so a caller may change the result without touching the shared
        // groups.
        List<CompareType> compareTypes = new ArrayList<>();
        if (StringUtils.isBlank(groupIds)) {
            return compareTypes;
        }
        // For "a, b,a" the pieces "a", " b" and "a" are trimmed and looked up in turn, so a
        // repeated id adds its group twice.
        for (String groupId : groupIds.split(",")) {
            List<CompareType> group = groups.get(groupId.trim());
            if (group != null) {
                compareTypes.addAll(group);
            }
        }
        return compareTypes;
    }
}
