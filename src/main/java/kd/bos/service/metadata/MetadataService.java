package kd.bos.service.metadata;

import java.util.Map;
import java.util.Set;

/**
 * The platform's store of runtime entity metadata, handed in by the caller.
 */
public interface MetadataService {
    /**
     * The stored version of each named entity; unknown names are left out.
     */
    Map<String, String> batchLoadRuntimeMetadataVersion(Set<String> numbers);

    /**
     * The entity's runtime metadata in the EntityItemTypes XML form, or null when there is none.
     */
    String loadRuntimeMetadata(String number);
}
